package com.sonyericsson.ams;

/**
 * Stand-in for the phone application manager's exception:
 * No installed suite of that name and vendor, or no such MIDlet in it.
 */
public class NoSuchApplicationException extends Exception {
    public NoSuchApplicationException(String message) {
        super(message);
    }
}
