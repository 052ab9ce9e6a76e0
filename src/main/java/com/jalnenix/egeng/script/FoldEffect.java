package com.jalnenix.egeng.script;

/** SKELETON */
final class FoldEffect extends Effect {
    FoldEffect(int mode, int flags, Object[] node) { super(flags, node); }
}
