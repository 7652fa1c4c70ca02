/*
 * Reads one trigger index entry from a data stream: a UTF layer name, then an int count and that
 * many int trigger ids, in that order.
 */
package com.lannetra.b;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 触发器索引项：层名及其触发器编号，从数据流中读取。
 *
 */
final class IndexEntry {
    /**
     * Stream order is the layer name, the id count, then the ids.
     */
    IndexEntry(DataInputStream in) throws IOException {
        layerName = in.readUTF();
        triggerIds = new int[in.readInt()];
        for (int i = 0; i < triggerIds.length; i++) {
            triggerIds[i] = in.readInt();
        }
    }

    /** 层名 */
    String layerName;
    /** 触发器编号 */
    int[] triggerIds;
}
