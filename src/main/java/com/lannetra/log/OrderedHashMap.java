/*
 * A HashMap that also records its keys in a Vector, in the order put last touched them: putting a
 * key again moves it to the end, and remove and clear keep the Vector in step. Lookups go straight
 * to the HashMap. keySet and values return new TreeSets built from that Vector, so they come back
 * sorted by natural order rather than in insertion order, need mutually comparable elements, and
 * list equal values once.
 */
package com.lannetra.log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public final class OrderedHashMap extends HashMap
{
    private Vector keys = new Vector();

    public OrderedHashMap()
    {
    }

    public OrderedHashMap(byte ignored)
    {
        this();
    }

    /**
     * Compares values by reference with !=, so an equal but distinct object is not found. Returns
     * the first match in the HashMap's iteration order, or null.
     */
    public final Object findKey(Object value)
    {
        Object key = null;
        for (Iterator i = super.keySet().iterator(); i.hasNext();)
        {
            key = i.next();
            if (super.get(key) != value)
                continue;

            return key;
        }

        return null;
    }

    public final void clear()
    {
        keys.clear();

        super.clear();
    }

    public final Object clone()
    {
        return null;
    }

    public final boolean containsKey(Object key)
    {
        return super.containsKey(key);
    }

    public final boolean containsValue(Object value)
    {
        return super.containsValue(value);
    }

    public final Object get(Object key)
    {
        return super.get(key);
    }

    public final boolean isEmpty()
    {
        return super.isEmpty();
    }

    public final Set keySet()
    {
        TreeSet set = new TreeSet();
        set.addAll( keys );
        return set;
    }

    public final Object put(Object key, Object value)
    {
        if (keys.contains(key))
            keys.remove(key);

        keys.add(key);

        return super.put(key, value);
    }

    public final Object remove(Object key)
    {
        if (keys.contains(key))
            keys.remove(key);

        return super.remove(key);
    }

    public final int size()
    {
        return super.size();
    }

    public final Collection values()
    {
        TreeSet set = new TreeSet();

        for(Iterator i = keys.iterator(); i.hasNext();)
        {
            set.add(super.get( i.next() ));
        }

        return set;
    }
}
