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
     * A null callback does nothing. Otherwise the batch pass over the whole array runs first, then
     * each piece returned by ArrayOps.split is dispatched in order.
     */
    public void dispatch(Object[] aa, ArrayCallback e) {
        if (e == null) {
            return;
        }

        Object aa2[][] = ArrayOps.split(aa);

        ArrayStore.dispatchBatch(aa, e);

        for (int i = 0; i < aa2.length; i++) {
            ArrayOps.dispatchItem(aa2[i], e);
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

    public static void dispatchBatch(Object[] aa, ArrayCallback e) {
        // The flag is true whenever indexOfMark finds anything, that is, returns other than -1.
        boolean flag = ArrayOps.indexOfMark(aa) != -1;

        int i = ArrayOps.count(aa);
        // A count of zero or less skips dispatch entirely.
        if (i > 0) {
            ArrayOps.dispatchRange(i, flag, ArrayOps.flagsOne(aa), ArrayOps.flagsTwo(aa), ArrayOps.flagsThree(aa), ArrayOps.flagsFour(aa), e);
        }
    }
}
