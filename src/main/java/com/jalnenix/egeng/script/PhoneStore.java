package com.jalnenix.egeng.script;

import java.util.Hashtable;

/** SKELETON: replaced by the phone store issue. */
final class PhoneStore {
    static void setPriceText(int rank, String text) { }
    static void setPriceValue(int rank, String value) { }
    static String priceOf(int rank) { return ""; }
    static String modeOf(String priceText) { return ""; }
    static int intOf(int idx) throws StoreException { return 0; }
    static void setInt(int idx, int value) { }
    static String stringOf(int idx) { return ""; }
    static void setString(int idx, String value) { }
    static String boolOf(int idx) { return "false"; }
    static void addRecord(StoreRecord record) { }
    static Hashtable messages() throws StoreException { return new Hashtable(); }
    static void saveMessage(Integer key, boolean keep) { }
    static String tpoaOf(int n) { return ""; }
    static String pidName(int gameId, int key) { return "unknown"; }
}
