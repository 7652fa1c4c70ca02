/*
 * Holds two resource names read from a stream and opens either one through the ResourceProvider.
 * read must run before openPrimary or openSecondary, which pass the stored names to the provider
 * unchanged.
 */
package com.lannetra.b;

import com.lannetra.ks.core.resource.ResourceProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用来进行指向二级资源的资源定位
 *
 */
public class ResourceRef {
    /** The name of the primary resource */
    private String primaryName;
    private String secondaryName;
    private ResourceProvider loader;
    public ResourceRef(ResourceProvider loader) {
        this.loader = loader;
    }
    
    public final InputStream openSecondary() throws IOException {
        return loader.openStream(secondaryName);
    }

    public void read(DataInputStream dis) throws IOException {
        primaryName = dis.readUTF();
        secondaryName = dis.readUTF();
    	// Each name is cut to its last path segment, first after any backslash and then after any
    	// slash. For example, "maps\a/b.bin" becomes "a/b.bin" and then "b.bin".
    	if (primaryName.indexOf("\\") != -1) {
    		this.primaryName = primaryName.substring(
    				primaryName.lastIndexOf('\\') + 1);
    	}
    	if (secondaryName.indexOf("\\") != -1) {
    		this.secondaryName = secondaryName.substring(
    				secondaryName.lastIndexOf('\\') + 1);
    	}
    	if (primaryName.indexOf("/") != -1) {
    		this.primaryName = primaryName.substring(
    				primaryName.lastIndexOf('/') + 1);
    	}
    	if (secondaryName.indexOf("/") != -1) {
    		this.secondaryName = secondaryName.substring(
    				secondaryName.lastIndexOf('/') + 1);
    	}
    }

    public final InputStream openPrimary() throws IOException {
        return loader.openStream(primaryName);
    }
}
