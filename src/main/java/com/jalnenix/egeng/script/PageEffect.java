package com.jalnenix.egeng.script;

/** SKELETON */
final class PageEffect extends Effect {
    PageEffect(int flags, Object[] node) { super(flags, node); }
}
