package com.jalnenix.egeng.script;

/** SKELETON */
final class StoreRecord {
    StoreRecord(int idx, StoreMessage message) { }
}
