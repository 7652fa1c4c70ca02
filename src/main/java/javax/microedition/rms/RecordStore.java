/*
 * Keeps each named store in memory as a sorted map from id to bytes, loaded from its file on first
 * open and rewritten whole after every change. openStores maps each name to its single live
 * instance; open, close and delete lock that table, and the record methods lock the instance. The
 * file holds nextId, the record count, then each record's id, length and bytes, written as
 * big-endian ints by DataOutputStream. Every record method checks that the store is still open
 * first.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

import com.game.LannetraApp;

/**
 * Record store kept as one file in the app's files directory (rms/&lt;name&gt;.rs), so it
 * survives a restart. Record ids start at 1 and are never reused. Every change is written
 * through. Opening an open store returns the same instance; it closes with its last close.
 */
public final class RecordStore {

	/**
	 * Name to open store; an entry exists exactly while that store's openCount is above zero.
	 */
	private static final Hashtable openStores = new Hashtable();

	private final String name;

	private final File file;

	/**
	 * Saved in the file, so ids stay unique after deletes and restarts.
	 */
	private int nextId = 1;

	/**
	 * Integer id to byte array; the sorted keys give id order for saving and enumeration.
	 */
	private final TreeMap records = new TreeMap();

	private int openCount;

	private RecordStore(String name, File file) {
		this.name = name;
		this.file = file;
	}

	private static File fileOf(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters, digits, '_' and '-' are kept and anything else becomes '%' plus its hex
			// code, so "a.b" is stored as a%2eb.rs.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append('%').append(Integer.toHexString(c));
			}
		}
		File dir = new File(LannetraApp.getInstance().getFilesDirPath(), "rms");
		return new File(dir, sb.append(".rs").toString());
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary)
			throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		synchronized (openStores) {
			RecordStore rs = (RecordStore) openStores.get(name);
			if (rs == null) {
				File file = fileOf(name);
				rs = new RecordStore(name, file);
				if (file.exists()) {
					// load throws before the put below, so a store that failed to read is never
					// registered.
					rs.load();
				} else if (!createIfNecessary) {
					throw new RecordStoreNotFoundException(name);
				} else {
					// Creating writes an empty store at once, so a later open finds the file.
					rs.save();
				}
				openStores.put(name, rs);
			}
			rs.openCount++;
			return rs;
		}
	}

	public static void deleteRecordStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
		synchronized (openStores) {
			// Only stores opened through this class are known here.
			if (openStores.containsKey(name)) {
				throw new RecordStoreException("Record store is open: " + name);
			}
			File file = fileOf(name);
			if (!file.exists()) {
				throw new RecordStoreNotFoundException(name);
			}
			if (!file.delete()) {
				throw new RecordStoreException("Cannot delete " + name);
			}
		}
	}

	public final void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
		synchronized (openStores) {
			checkOpen();
			// After the last close the instance's record methods throw, and a later open builds a
			// fresh instance from the file.
			if (--openCount == 0) {
				openStores.remove(name);
			}
		}
	}

	public final synchronized int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		checkOpen();
		int id = nextId++;
		// The caller's bytes are copied, so changing the array later does not change the record.
		records.put(Integer.valueOf(id), copy(data, offset, numBytes));
		save();
		return id;
	}

	public final synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
		checkOpen();
		checkId(recordId);
		records.put(Integer.valueOf(recordId), copy(newData, offset, numBytes));
		save();
	}

	public final synchronized void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		checkOpen();
		checkId(recordId);
		records.remove(Integer.valueOf(recordId));
		save();
	}

	public final synchronized byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		checkOpen();
		checkId(recordId);
		byte[] data = (byte[]) records.get(Integer.valueOf(recordId));
		// A copy is returned, so callers cannot alter the stored bytes.
		return copy(data, 0, data.length);
	}

	/**
	 * Enumerates the records present now, filtered and ordered if asked, else in id order.
	 * Later changes do not show in it.
	 */
	public final synchronized RecordEnumeration enumerateRecords(RecordFilter filter,
			final RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
		checkOpen();
		Integer[] keys = (Integer[]) records.keySet().toArray(new Integer[0]);
		int n = 0;
		for (int i = 0; i < keys.length; i++) {
			// The filter and the comparator see the stored arrays themselves, not copies.
			if (filter == null || filter.matches((byte[]) records.get(keys[i]))) {
				// Matches are packed to the front in place; n never passes i, so no unread key is
				// overwritten.
				keys[n++] = keys[i];
			}
		}
		keys = Arrays.copyOf(keys, n);
		if (comparator != null) {
			Arrays.sort(keys, new java.util.Comparator() {
				public int compare(Object a, Object b) {
					return comparator.compare((byte[]) records.get(a), (byte[]) records.get(b));
				}
			});
		}
		int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = keys[i].intValue();
		}
		return new RecordEnumeration(this, ids);
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		if (openCount <= 0) {
			throw new RecordStoreNotOpenException("Record store is closed: " + name);
		}
	}

	private void checkId(int recordId) throws InvalidRecordIDException {
		if (!records.containsKey(Integer.valueOf(recordId))) {
			throw new InvalidRecordIDException("No record " + recordId + " in " + name);
		}
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		// A count of 0 gives an empty array without touching data; a negative count throws
		// NegativeArraySizeException.
		byte[] b = new byte[numBytes];
		if (numBytes > 0) {
			System.arraycopy(data, offset, b, 0, numBytes);
		}
		return b;
	}

	private void load() throws RecordStoreException {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				// Reads in the order save writes: nextId, count, then id, length and bytes for
				// each record.
				nextId = in.readInt();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					int id = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					records.put(Integer.valueOf(id), data);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException("Cannot read " + name + ": " + e.getMessage());
		}
	}

	/**
	 * Writes a temporary file and renames it over the store, so a failed write leaves the old one.
	 */
	private void save() throws RecordStoreException, RecordStoreFullException {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			// Creates the rms directory on the first write.
			file.getParentFile().mkdirs();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
			try {
				out.writeInt(nextId);
				out.writeInt(records.size());
				for (java.util.Iterator it = records.keySet().iterator(); it.hasNext();) {
					Integer id = (Integer) it.next();
					byte[] data = (byte[]) records.get(id);
					out.writeInt(id.intValue());
					out.writeInt(data.length);
					out.write(data);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			tmp.delete();
			String msg = e.getMessage();
			// A full disk is recognised only by these texts in the message; any other failure
			// becomes a RecordStoreException.
			if (msg != null && (msg.indexOf("ENOSPC") != -1 || msg.indexOf("No space") != -1)) {
				throw new RecordStoreFullException(name);
			}
			throw new RecordStoreException("Cannot write " + name + ": " + msg);
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new RecordStoreException("Cannot write " + name);
		}
	}
}
