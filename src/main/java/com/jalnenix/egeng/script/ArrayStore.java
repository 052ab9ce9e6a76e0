package com.jalnenix.egeng.script;

/**
 * A basic {@link com.jalnenix.egeng.script.ArrayAccess} backed by a flat {@code String[]} internal store.
 */
class ArrayStore implements ArrayAccess {

    /**
     * Null until the first setValue, which creates exactly three slots that never grow.
     */
    private String[] values;

    //~ Methods define ------------------------------
    public final boolean isReady(Object[] aa) {
        return false;
    }

    public final void merge(Object[] aa, Object[] aa2) {
        return;
    }

    public final void clear(Object[] aa) {
        return;
    }

    public final boolean acceptFlags(Object[] aa, boolean flag, boolean flag2) {
        return false;
    }

    public boolean accept(Object[] aa, boolean flag) {
        return false;
    }

    public int size(Object[] aa) {
        return 0;
    }

    public final boolean isInRange(Object[] aa, int i, int j) {
        return false;
    }

    public final boolean checkRange(Object[] aa, int i, int j) {
        return false;
    }

    public void fill(Object[] aa, int i, int j, int k, int l) {
        return;
    }

    /**
     * A null callback does nothing. Otherwise the item's box is drawn first, then
     * each piece returned by ArrayOps.piecesOf is dispatched in order.
     */
    public void dispatch(Object[] item, ArrayCallback callback) {
        if (callback == null) {
            return;
        }

        Object pieces[][] = ArrayOps.piecesOf(item);

        ArrayStore.drawBox(item, callback);

        for (int i = 0; i < pieces.length; i++) {
            ArrayOps.drawPiece(pieces[i], callback);
        }
    }

    //~ Methods define ------------------------------
    public final void setTag(Object[] aa, String s) {
        return;
    }

    public final String describe(Object[] aa) {
        return "";
    }

    //~ Methods define ------------------------------
    public final String getValue(int i) {
        if (values == null) {
            return null;
        }
        return values[i];
    }

    public final void setValue(int i, String value) {
        if (values == null) {
            values = new String[3];
        }
        values[i] = value;
    }

    public static void drawBox(Object[] item, ArrayCallback callback) {
        // marked is true whenever markedIndex finds anything, that is, returns other than -1.
        boolean marked = ArrayOps.markedIndex(item) != -1;

        int height = ArrayOps.itemHeight(item);
        // A height of zero or less skips dispatch entirely.
        if (height > 0) {
            ArrayOps.drawBox(height, marked, ArrayOps.itemStyle(item), ArrayOps.itemFont(item), ArrayOps.itemBorder(item), ArrayOps.itemFocus(item), callback);
        }
    }
}
