package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stands in for the phone's radio: MicroEmulator's Connector opens "sms://" URLs through the class
 * org.microemu.cldc.&lt;scheme&gt;.Connection. It sends text messages to one number by printing each
 * one with its address.
 */
public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // The number is digits with an optional leading '+'.
        String number = name.substring(name.indexOf("//") + 2);
        int i = number.startsWith("+") ? 1 : 0;
        if (i == number.length())
            throw new IllegalArgumentException("No number in " + name);
        for (; i < number.length(); i++)
            if (!Character.isDigit(number.charAt(i)))
                throw new IllegalArgumentException("Invalid number in " + name);
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (address == null)
            throw new IOException("Connection closed");
        System.out.println("SMS to " + address + ": " + ((Text) msg).text);
    }

    public void close() {
        address = null;
    }

    /** A text message, sent to the connection's address. */
    static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
