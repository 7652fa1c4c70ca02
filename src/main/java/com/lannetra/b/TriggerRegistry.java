/*
 * Loads layer headers and a trigger-to-layer index from one stream, then fire hands each layer
 * registered under a trigger id to the listener. read expects a start marker, a count of
 * LayerHeaders keyed by name, a count of IndexEntry records, and an end marker. Repeated reads add
 * to both tables without clearing them.
 */
package com.lannetra.b;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps trigger indices to layers.
 */
public final class TriggerRegistry {
    private LayerListener listener;
    private Hashtable headers;
    private Hashtable indexByKey;
    /**
     * Constructor
     */
    public TriggerRegistry(LayerListener listener) {
        this.listener = listener;
        headers = new Hashtable();
        indexByKey = new Hashtable();
    }
    private void indexEntry(IndexEntry entry) {
    	// Each entry's layer name is filed under every one of its trigger ids. Because
    	// Vector.contains compares with equals, a name is listed at most once per id.
    	for (int i = 0; i < entry.triggerIds.length; i++) {
            Integer key = new Integer(entry.triggerIds[i]);
            Vector vec = (Vector)indexByKey.get(key);
            if (vec == null) vec = new Vector();
            if (!vec.contains(entry.layerName)) {
                vec.addElement(entry.layerName);
                indexByKey.put(key, vec);
            }
        }
    }
    
    /**
     * Reads from the given input stream.
     */
    public final void read(DataInputStream in) throws IOException {
		long startFlag = in.readLong();
		if (startFlag == 0xffffffffccccccccL) {
			;
		} else {
			throw new IOException(startFlag + " is not a start flag");
		}
        int headerCount = in.readInt();
        for (short i = 0; i < headerCount; i++) {
        	LayerHeader layer = new LayerHeader(in);
        	// A later header with the same name replaces the earlier one.
        	headers.put(layer.name, layer);
        }
    
        int entryCount = in.readInt();
        for (short i = 0; i < entryCount; i++) {
            IndexEntry entry = new IndexEntry(in);
            indexEntry(entry);
        }
        
        long endFlag = in.readLong();
        if (endFlag == 0xffffffffddddddddL) {
			;
		} else {
			throw new IOException(endFlag + " is not a end flag");
		}
        
    }

    /////////////
    // Gameplay methods
    ////////////
    private String[] noNames = new String[0];
    /**
     * Notifies the listener of all Layers associated with the given trigger index.
     */
    public final boolean fire(int triggerId) {
        String[] names = null;
        Vector vec = (Vector)indexByKey.get(new Integer(triggerId));
        if (vec != null) {
            names = new String[vec.size()];
            vec.copyInto(names);
        } else names = noNames;

        // fire returns false only when the trigger id has no names. It returns true even when none
        // of the names has a loaded header or the listener is null.
        if (names == null || names.length <= 0) {
            return false;
        }
        for (int j = 0; j < names.length; j++) {
            String layerName = names[j];
            // Index entries whose layer header was not read are skipped.
            if (layerName == null || !headers.containsKey(layerName))
               continue;
            LayerHeader layer = (LayerHeader)headers.get(layerName);
            if (layer != null && listener != null) {
            	listener.onTrigger(layer);
            }
        }
        return true;
    }

}
