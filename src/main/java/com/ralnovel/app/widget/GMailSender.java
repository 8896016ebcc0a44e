/*
 * Builds one authenticated SMTP session in the constructor and sends plain UTF-8 text messages
 * through it. Without a configured host it uses the built-in host over SSL on port 465. With a
 * host it uses plain SMTP, on port 25 unless a port is given.
 */
package com.ralnovel.app.widget;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 通过SMTP发送邮件。默认走Gmail的SMTP(SSL 465)；
 * 系统属性gmailsender.host/gmailsender.port可改指其他服务器，此时用不加密的SMTP。
 */
public class GMailSender {
	private String user;
	private String password;
	private Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;

		String host = System.getProperty("gmailsender.host");
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.auth", "true");
		if (host == null) {
			props.setProperty("mail.smtp.host", "smtp.gmail.com");
			props.setProperty("mail.smtp.port", System.getProperty("gmailsender.port", "465"));
			props.setProperty("mail.smtp.ssl.enable", "true");
		} else {
			props.setProperty("mail.smtp.host", host);
			props.setProperty("mail.smtp.port", System.getProperty("gmailsender.port", "25"));
		}
		// The authenticator hands over the stored user and password whenever the server asks, so
		// credentials are not passed at send time.
		session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(GMailSender.this.user, GMailSender.this.password);
			}
		});
	}

	/**
	 * 发送纯文本邮件，recipients可为逗号分隔的多个地址
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		// parse splits comma-separated addresses and throws AddressException on a malformed one
		// before anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		Transport.send(message);
	}
}
