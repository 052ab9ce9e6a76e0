package com.jalnenix.egeng.script;

/** SKELETON */
final class SlideEffect extends Effect {
    SlideEffect(int flags, Object[] node) { super(flags, node); }
}
