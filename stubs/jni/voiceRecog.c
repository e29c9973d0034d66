void voiceRecog_placeholder(void) {}
