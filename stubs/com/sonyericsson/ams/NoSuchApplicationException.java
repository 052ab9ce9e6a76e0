package com.sonyericsson.ams;

/** SKELETON stand-in */
public class NoSuchApplicationException extends Exception {
    public NoSuchApplicationException(String message) { super(message); }
}
