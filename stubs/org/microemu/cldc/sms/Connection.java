/*
 * Stand-in for the phone's SMS device: MicroEmulator's Connector opens "sms://..." as this class.
 * send() prints the message instead of sending it, and refuses an address that is no phone number.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	static class Text implements TextMessage {
		String address;
		String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	/**
	 * type is ignored and a text message always comes back, whereas in JSR 120 newMessage throws
	 * IllegalArgumentException for an unknown type.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		Text sms = (Text) message;
		String number = sms.address.substring("sms://".length());
		if (!number.matches("\\+?[0-9]+"))
			throw new IOException("not a phone number: " + number);
		System.out.println("SMS to " + number + ": " + sms.text);
	}

	public void close() {
	}
}
