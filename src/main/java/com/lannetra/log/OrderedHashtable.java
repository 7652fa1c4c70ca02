/*
 * A Hashtable that keeps its keys in a Vector in the order they were last put, and keys()
 * enumerates that order. put, remove and clear update both stores. size counts the Vector, and
 * containsKey needs the key in both stores.
 */
package com.lannetra.log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedHashtable extends Hashtable{


  private Vector keys = new Vector();

  public OrderedHashtable() {
  }

  public synchronized void clear() {
    this.keys.removeAllElements();
    super.clear();
  }


  public synchronized boolean containsKey(Object key) {
    return keys.contains(key) & super.containsKey(key);
  }



  public synchronized Enumeration keys() {
    return keys.elements();
  }

  public synchronized Object put(Object key, Object element) {
    if (keys.contains(key)) {
      keys.removeElement(key);
    }
    keys.addElement(key);

    return super.put(key, element);
  }

  public synchronized Object remove(Object key) {

    if (keys.contains(key)) {
      keys.removeElement(key);
    }
    return super.remove(key);
  }

  public int size() {
    return keys.size();
  }
}
