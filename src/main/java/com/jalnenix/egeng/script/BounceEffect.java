package com.jalnenix.egeng.script;

/**
 * Slides the node from the top (or the edge the direction bits name), bouncing twice on its place.
 */
final class BounceEffect extends SlideEffect {

    BounceEffect(int flags, Object[] node) {
        super((flags & 15) == 0 ? flags | 1 : flags, node);
    }

    int distance(int v) {
        // two and a half half-turns: at its place at 1/5, 3/5 and the end
        return (int) ((long) (0x10000 - v) * Math.abs(FixedMath.cos(v * 2560 >> 16)) >> 16);
    }
}
