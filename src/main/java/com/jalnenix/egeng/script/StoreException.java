package com.jalnenix.egeng.script;

/**
 * Thrown when the phone store cannot be read or written.
 */
class StoreException extends Exception
{
    StoreException(String message)
    {
        super(message);
    }
}
