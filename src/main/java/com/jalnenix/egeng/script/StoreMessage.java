package com.jalnenix.egeng.script;

/**
 * A message of the phone store: sender, text and whether it is new and saved.
 */
final class StoreMessage
{
    String sender;
    String text;
    boolean isNew = true;
    boolean saved;

    StoreMessage(String sender, String text)
    {
        this.sender = sender;
        this.text = text;
    }

    /**
     * Reads a new message from the text a script writes: "sender|text", or the text alone.
     */
    static StoreMessage fromString(String s)
    {
        int i = s.indexOf('|');
        return new StoreMessage(i < 0 ? "" : s.substring(0, i), s.substring(i + 1));
    }
}
