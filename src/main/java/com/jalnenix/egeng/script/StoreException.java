package com.jalnenix.egeng.script;

/** SKELETON */
class StoreException extends Exception {
    StoreException(String message) { super(message); }
}
