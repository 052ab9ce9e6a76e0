package com.jalnenix.egeng.script;

/** SKELETON */
final class HideEffect extends Effect {
    HideEffect(Object[] node) { super(32, node); }
}
