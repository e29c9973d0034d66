/* Stand-in for the voice-recognition library libvoiceRecog.so: empty, built by the pom into target/jni,
 * so that System.loadLibrary("voiceRecog") in the Wi-Fi and voice setup screens succeeds. */
void voiceRecog_placeholder(void) {}
