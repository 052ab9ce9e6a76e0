package com.sonyericsson.ams;

/**
 * Stand-in for the phone application manager's exception:
 * The suite's JAR is no JAR or does not match its descriptor.
 */
public class InvalidResourceException extends Exception {
    public InvalidResourceException(String message) {
        super(message);
    }
}
