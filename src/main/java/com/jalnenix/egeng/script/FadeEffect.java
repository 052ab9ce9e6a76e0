package com.jalnenix.egeng.script;

/** SKELETON */
final class FadeEffect extends Effect {
    FadeEffect(int flags, Object[] node) { super(flags, node); }
}
