package com.sonyericsson.ams;

/**
 * Stand-in for the phone application manager's exception:
 * The suite's descriptor (JAD) cannot be read or lacks a required attribute.
 */
public class InvalidDescriptorException extends Exception {
    public InvalidDescriptorException(String message) {
        super(message);
    }
}
