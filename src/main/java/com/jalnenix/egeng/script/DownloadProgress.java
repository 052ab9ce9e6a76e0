package com.jalnenix.egeng.script;

/** SKELETON */
final class DownloadProgress {
    DownloadProgress(String name, int total) { }
}
