package com.jalnenix.egeng.script;

/**
 * A record of the phone store: the slot it was written to and its message.
 */
final class StoreRecord
{
    final int idx;
    final StoreMessage message;

    StoreRecord(int idx, StoreMessage message)
    {
        this.idx = idx;
        this.message = message;
    }
}
