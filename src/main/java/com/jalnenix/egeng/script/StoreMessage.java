package com.jalnenix.egeng.script;

/** SKELETON */
final class StoreMessage {
    static StoreMessage fromString(String text) { return new StoreMessage(); }
}
