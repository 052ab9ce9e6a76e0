package com.jalnenix.egeng.script;

/** SKELETON */
final class MessageList {
    static void set(int i, StoreMessage message) { }
}
