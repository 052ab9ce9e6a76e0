package com.jalnenix.egeng.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The launcher's own store, one RMS record store. Record 1 holds the slots: ints ("i3"),
 * strings ("s3"), price texts and values by rank ("pt2", "pv2") and the payment modes of
 * games ("g7.5": game 7 under key 5). Every further record holds one {@link StoreRecord};
 * its record id is the key of its message. The records of slot 54 are the messages.
 */
final class PhoneStore
{
    private static RecordStore store;
    private static Hashtable slots;

    /**
     * Opens the store and reads its slots, once.
     */
    private static Hashtable slots() throws StoreException
    {
        if (slots == null)
        {
            Hashtable t = new Hashtable();
            try
            {
                store = RecordStore.openRecordStore("phone", true);
                if (store.getNumRecords() == 0)
                    store.addRecord(new byte[4], 0, 4); // record 1: no slots yet
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--)
                    t.put(in.readUTF(), in.readUTF());
            }
            catch (Exception e)
            {
                throw new StoreException(e.toString());
            }
            slots = t;
        }
        return slots;
    }

    /**
     * Writes record key (0: a new record) from the slots (key 1) or from the given record.
     */
    private static void write(int key, StoreRecord r) throws StoreException
    {
        Hashtable t = slots();
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            if (key == 1)
            {
                out.writeInt(t.size());
                for (Enumeration e = t.keys(); e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    out.writeUTF(name);
                    out.writeUTF((String) t.get(name));
                }
            }
            else
            {
                out.writeInt(r.idx);
                out.writeUTF(r.message.sender);
                out.writeUTF(r.message.text);
                out.writeBoolean(r.message.isNew);
                out.writeBoolean(r.message.saved);
            }
            byte[] d = b.toByteArray();
            if (key == 0)
                store.addRecord(d, 0, d.length);
            else
                store.setRecord(key, d, 0, d.length);
        }
        catch (Exception e)
        {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Reads the records: record id (Integer) to StoreRecord.
     */
    private static Hashtable records() throws StoreException
    {
        slots();
        Hashtable t = new Hashtable();
        try
        {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement())
            {
                int id = e.nextRecordId();
                if (id == 1)
                    continue;
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(id)));
                StoreRecord r = new StoreRecord(in.readInt(),
                    new StoreMessage(in.readUTF(), in.readUTF()));
                r.message.isNew = in.readBoolean();
                r.message.saved = in.readBoolean();
                t.put(new Integer(id), r);
            }
        }
        catch (Exception ex)
        {
            throw new StoreException(ex.toString());
        }
        return t;
    }

    private static String get(String name) throws StoreException
    {
        String value = (String) slots().get(name);
        return value == null ? "" : value;
    }

    private static void put(String name, String value) throws StoreException
    {
        slots().put(name, value);
        write(1, null);
    }

    static void setPriceText(int rank, String text) throws StoreException
    {
        put("pt" + rank, text);
    }

    static void setPriceValue(int rank, String value) throws StoreException
    {
        put("pv" + rank, value);
    }

    static String priceOf(int rank) throws StoreException
    {
        return get("pt" + rank);
    }

    /**
     * The value set for the rank whose price text is priceText; "" if none.
     */
    static String modeOf(String priceText) throws StoreException
    {
        for (Enumeration e = slots().keys(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            if (name.startsWith("pt") && priceText.equals(slots.get(name)))
                return get("pv" + name.substring(2));
        }
        return "";
    }

    /**
     * The int in slot idx; 0 if none was set.
     */
    static int intOf(int idx) throws StoreException
    {
        String value = get("i" + idx);
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    static void setInt(int idx, int value) throws StoreException
    {
        put("i" + idx, Integer.toString(value));
    }

    static String stringOf(int idx) throws StoreException
    {
        return get("s" + idx);
    }

    static void setString(int idx, String value) throws StoreException
    {
        put("s" + idx, value);
    }

    /**
     * "true" if a record was written to slot idx, else "false".
     */
    static String boolOf(int idx) throws StoreException
    {
        for (Enumeration e = records().elements(); e.hasMoreElements();)
        {
            if (((StoreRecord) e.nextElement()).idx == idx)
                return "true";
        }
        return "false";
    }

    static void addRecord(StoreRecord record) throws StoreException
    {
        write(0, record);
    }

    /**
     * The messages, the records of slot 54: key (Integer) to StoreMessage.
     */
    static Hashtable messages() throws StoreException
    {
        Hashtable all = records();
        Hashtable t = new Hashtable();
        for (Enumeration e = all.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            StoreRecord r = (StoreRecord) all.get(key);
            if (r.idx == 54)
                t.put(key, r.message);
        }
        return t;
    }

    /**
     * Sets whether the message with the given key is saved.
     */
    static void saveMessage(Integer key, boolean keep) throws StoreException
    {
        StoreRecord r = (StoreRecord) records().get(key);
        r.message.saved = keep;
        write(key.intValue(), r);
    }

    /**
     * Marks the message with the given key as no longer new.
     */
    static void markOld(Integer key) throws StoreException
    {
        StoreRecord r = (StoreRecord) records().get(key);
        r.message.isNew = false;
        write(key.intValue(), r);
    }

    static void deleteMessage(Integer key) throws StoreException
    {
        slots();
        try
        {
            store.deleteRecord(key.intValue());
        }
        catch (Exception e)
        {
            throw new StoreException(e.toString());
        }
    }

    /**
     * The sender of the message with key n; "" if there is none.
     */
    static String tpoaOf(int n) throws StoreException
    {
        StoreMessage m = (StoreMessage) messages().get(new Integer(n));
        return m == null ? "" : m.sender;
    }

    /**
     * Records the payment mode of a game under the key in int slot 12.
     */
    static void setPidName(int gameId, String mode) throws StoreException
    {
        put("g" + gameId + "." + intOf(12), mode);
    }

    /**
     * The payment mode recorded for a game under key; "unknown" where none is.
     */
    static String pidName(int gameId, int key)
    {
        try
        {
            String mode = get("g" + gameId + "." + key);
            if (mode.length() > 0)
                return mode;
        }
        catch (StoreException e)
        {
        }
        return "unknown";
    }

    /**
     * Closes the store, which makes the phone write it out; the next use reads it back.
     */
    static void close() throws StoreException
    {
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception e)
        {
            throw new StoreException(e.toString());
        }
        store = null;
        slots = null;
    }
}
