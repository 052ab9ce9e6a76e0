package com.sonyericsson.ams;

/** SKELETON stand-in */
public class InvalidDescriptorException extends Exception {
    public InvalidDescriptorException(String message) { super(message); }
}
