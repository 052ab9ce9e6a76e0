package com.sonyericsson.ams;

/** SKELETON stand-in */
public class InvalidResourceException extends Exception {
    public InvalidResourceException(String message) { super(message); }
}
