package com.jalnenix.egeng.script;

/**
 * The peer of a list item: its text, value and icon key, and how it is painted.
 */
interface ArrayAccess {

    void dispatch(Object[] item, ArrayCallback callback);

    String getValue(int index);

    void setValue(int index, String value);
}
