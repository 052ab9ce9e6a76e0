package com.jalnenix.egeng.script;

import java.util.Hashtable;

/** SKELETON */
final class ByteCache extends Hashtable {
}
