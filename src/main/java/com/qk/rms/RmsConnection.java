/*
 * Opens a record named by an "rms:/" URL. The path between the prefix and the last slash chooses
 * the record store, and the last segment names the record. Each record starts with a UTF name, and
 * the first record whose name matches has its remaining bytes buffered into an in-memory stream. A
 * missing store is reported as ConnectionNotFoundException, other store errors as IOException
 * after close, and close releases the stream and the store.
 */
package com.qk.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.lannetra.log.Logger;

public final class RmsConnection implements Connection {
	private String storeName;
	private String recordName;
	private RecordStore store;
	private int recordId;
	private ByteArrayInputStream dataStream;

	/**
	 * 
	 * Create new blank connection
	 */
	public RmsConnection() {
		Logger.getLogger("RMSConnection");
		store = null;
		dataStream = null;
	}

	public final Connection open(String name, int mode) throws IOException {
		if(!name.startsWith("rms:/")) throw new ConnectionNotFoundException("Illegal protocol");
		// Example "rms:/a/b.c/rec": offset is 11, so the record name is "rec" and the prefix is
		// "a/b.c/".
		int offset = name.lastIndexOf('/')+1;
		recordName = name.substring(offset);
		// With no folder, as in "rms:/rec", the offset equals the prefix length and the store is
		// "_".
		if(("rms:/").length() == offset) {
			storeName = "_";
		} else {
			String prefix = name.substring(("rms:/").length(), offset);
			// "a/b.c/" becomes "a_b_c_". Because the prefix always ends with the slash turned into
			// '_', indexOf never returns -1. The store name is then "a", the prefix's hash and its
			// length 6.
			prefix = prefix.replace('/', '_').replace('.', '_').replace(':', '_');
			prefix = prefix.substring(0, prefix.indexOf('_'))+Integer.toString(prefix.hashCode())+Integer.toString(prefix.length());
			storeName = prefix;
		}
		try
		{
			// mode 1 opens the store without creating it
			store = RecordStore.openRecordStore(storeName, mode != 1);
			// The records are read without a filter or comparator. Each one holds a UTF name
			// followed by its data.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while(records.hasNextElement()) {
				recordId = records.nextRecordId();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
				String entryName = dis.readUTF();
				if(entryName.equals(recordName)) {
					byte b[] = new byte[256];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int n;
					while((n = dis.read(b)) >= 0) bos.write(b, 0, n);
					byte data[] = bos.toByteArray();
					dataStream = new ByteArrayInputStream(data);
					break;
				}
			}
		} catch(RecordStoreFullException e) {
			close();
			throw new IOException(e.getMessage());
		} catch(RecordStoreNotFoundException e) {
			throw new ConnectionNotFoundException(e.getMessage());
		} catch(RecordStoreNotOpenException e) {
			close();
			throw new IOException(e.getMessage());
		} catch(InvalidRecordIDException e) {
			close();
			throw new IOException(e.getMessage());
		} catch(RecordStoreException e) {
			close();
			throw new IOException(e.getMessage());
		} catch(Exception e) {
			close();
			throw new IOException(e.getMessage());
		}
		return this;
	}

	@Override
	public final void close() throws IOException {
		// dataStream stays null when no record matched, so both releases are guarded.
		if(dataStream != null) dataStream.close();
		if(store != null)
			try {
				store.closeRecordStore();
			} catch(Exception e) {
				throw new IOException(e.getMessage());
			}		
	}

}
