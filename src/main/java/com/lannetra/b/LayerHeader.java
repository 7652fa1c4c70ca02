package com.lannetra.b;

import com.lannetra.launcher.PropertyMap;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 层头信息，从数据流中读取。
 *
 */
public final class LayerHeader {
    /**
     * Stream order is name, kind, path, source, then the property map. The trailing byte and
     * string are read only to move past this header to the next one.
     */
    public LayerHeader(DataInputStream in) throws IOException {
        name = in.readUTF();
        kind = in.readUTF();
        path = in.readUTF();
        source = in.readUTF();
        data.readFrom(in);
        in.readByte();
        in.readUTF();
    }
    
    /**
     * Returns the field itself, so changes made by the caller show up in this header.
     */
    public final PropertyMap getData() { return data;   }
    /** 层名 */
    String name;
    /** The name of this layer. */
    public final String getName() { return name;   }
    /** The kind of this layer. */
    private String kind;
    /** The raw data associated with this layer. */
    private PropertyMap data = new PropertyMap();
    /** The kind of this layer. */
    public final String getKind() { return kind;   }
    private String path;
    private String source;
    public final String getPath() { return path;   }
    public final String getSource() { return source;   }
}
