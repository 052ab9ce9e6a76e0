package com.jalnenix.egeng.vmlayer;

/**
 * A MIDlet suite could not be read, installed, launched or removed.
 */
public class MidletSuiteException extends Exception {

    public MidletSuiteException(String message) {
        super(message);
    }
}
