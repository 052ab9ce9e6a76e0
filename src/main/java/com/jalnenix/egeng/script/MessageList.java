package com.jalnenix.egeng.script;

/**
 * Puts the messages of the phone store into the Message.N.* properties.
 */
final class MessageList
{
    /**
     * Puts Message.i.text, .sender and .new ("true" or "false") of a message.
     */
    static void set(int i, StoreMessage message)
    {
        String prefix = "Message." + i + ".";
        ScriptCommand.putProperty(prefix + "text", message.text);
        ScriptCommand.putProperty(prefix + "sender", message.sender);
        ScriptCommand.putProperty(prefix + "new", String.valueOf(message.isNew));
    }
}
