package com.jalnenix.egeng.script;

/** SKELETON */
final class ZoomEffect extends Effect {
    ZoomEffect(int flags, Object[] node) { super(flags, node); }
}
