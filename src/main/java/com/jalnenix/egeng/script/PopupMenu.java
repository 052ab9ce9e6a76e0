package com.jalnenix.egeng.script;

/** SKELETON */
final class PopupMenu {
    void setKey(int idx, String label, String action) { }
}
