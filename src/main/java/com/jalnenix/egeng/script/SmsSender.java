package com.jalnenix.egeng.script;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The "wma" handler: sends a text message through WMA.
 */
public class SmsSender extends ScriptCommand {

    String sendSms(String aDest, String aText) {
        MessageConnection con = null;
        try {
            con = (MessageConnection) Connector.open("sms://" + aDest);
            TextMessage msg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(aText);
            con.send(msg);
            return "";
        } catch (Exception e) {
            return e.toString();
        } finally {
            // The finally block runs after either return, so an opened connection is closed
            // whether sending worked or failed.
            ArrayOps.closeConnection(con);
        }
    }
}
