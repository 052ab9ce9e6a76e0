package com.jalnenix.egeng.script;

/** SKELETON */
final class BounceEffect extends Effect {
    BounceEffect(int flags, Object[] node) { super(flags, node); }
}
