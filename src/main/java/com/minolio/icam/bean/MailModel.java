/*
 * Plain holder for one device's outgoing mail settings: sender, SMTP server with its port and
 * login, the ssl mode and up to four receivers, each with a getter and setter and no checks. The
 * receivers are four separate fields rather than a list, so code that reads or writes them handles
 * each slot by name, and an unset slot stays null.
 */
package com.minolio.icam.bean;

/**
 * A device's mail (SMTP) settings; ssl: 0 none, 1 SSL, 2 TLS.
 */
public class MailModel {
	private String sender;
	private String smtpServer;
	/**
	 * An int with no range check; 0 until set.
	 */
	private int smtpPort;
	private String smtpUser;
	/**
	 * Held as plain text in memory, exactly as the caller set it.
	 */
	private String smtpPasswd;
	private int smtpUpload;
	/**
	 * The setter accepts any int, not only the three codes named above.
	 */
	private int ssl;
	private String receiver1;
	private String receiver2;
	private String receiver3;
	private String receiver4;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public String getSmtpPasswd() {
		return smtpPasswd;
	}

	public void setSmtpPasswd(String smtpPasswd) {
		this.smtpPasswd = smtpPasswd;
	}

	public int getSmtpUpload() {
		return smtpUpload;
	}

	public void setSmtpUpload(int smtpUpload) {
		this.smtpUpload = smtpUpload;
	}

	public int getSsl() {
		return ssl;
	}

	public void setSsl(int ssl) {
		this.ssl = ssl;
	}

	public String getReceiver1() {
		return receiver1;
	}

	public void setReceiver1(String receiver1) {
		this.receiver1 = receiver1;
	}

	public String getReceiver2() {
		return receiver2;
	}

	public void setReceiver2(String receiver2) {
		this.receiver2 = receiver2;
	}

	public String getReceiver3() {
		return receiver3;
	}

	public void setReceiver3(String receiver3) {
		this.receiver3 = receiver3;
	}

	public String getReceiver4() {
		return receiver4;
	}

	public void setReceiver4(String receiver4) {
		this.receiver4 = receiver4;
	}
}
