/*
 * Vector carrying a name, plus helpers reading typed values from decoded tables.
 */
package com.lannetra.net.event;

import java.util.Hashtable;
import java.util.Vector;

public final class NamedVector extends Vector {

    private String name;

    public NamedVector() {
    }

    public NamedVector(String name) {
        this.name = name;
    }

    /**
     * A missing key or other type gives 0; a String is parsed, so "12" gives 12, and non-numeric
     * text throws NumberFormatException.
     */
    public static int getIntValue(Hashtable table, String key) {
        int resultValue = 0;
        Object value = table.get(key);
        if (value instanceof Integer)
            resultValue = ((Integer) value).intValue();
        else if (value instanceof String)
            resultValue = Integer.parseInt((String) value);
        return resultValue;
    }

    /**
     * Null unless the value is a String, e.g. for a repeated key's NamedVector.
     */
    public static String getStringValue(Hashtable table, String key) {
        String str = null;
        Object obj = table.get(key);
        if (obj instanceof String)
            str = (String) obj;
        return str;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
