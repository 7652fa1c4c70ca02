/*
 * Gives Lua scripts a "cache" table of functions over the RmsCache singleton for checking,
 * reading, writing and removing entries by key, with a version string and a timestamp per entry.
 * invoke dispatches on the function index and returns how many values it pushed. Reads come back
 * as bytes, as a string, or as an input stream paired with its length. Writes accept a string, a
 * table's bytes, a table holding an output stream, or a table holding an input stream.
 * openCacheList and closeCacheList call the cache's load and clear.
 */
package com.lannetra.ks.core.luabind;

import com.lannetra.cache.CacheEntry;
import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.lib.InputStreamLib;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.lib.OutputStreamLib;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.net.http.util.ByteStreamHolder;
import com.lannetra.net.http.util.HttpStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public final class CacheLib extends LibBase {
  /**
   * Positions here are the case numbers in invoke, for example saveData is 7 and createByteDataOS
   * is 13.
   */
  private static final String[] functionNames;

  static {
    functionNames = new String[] {
        "getVersion", 
        "openCacheList", 
        "closeCacheList", 
        "hasCache", 
        "loadData", 
        "loadStringData",
        "loadDataIO", 
        "saveData",
        "saveStringData", 
        "removeAll", 
        "removeData", 
        "removeOldest",
        "updateDate", 
        "createByteDataOS"
        };
  }

  public static ScriptValue create(LuaState luaState) {
    return newNamedStringTable(luaState, "cache", functionNames, (new CacheLib())
        .getClass());
  }

  /**
   * With three arguments (key, table, version) the bytes come from the table itself. With four
   * (key, stream table, size, version) they are read from the table's input stream. Either way one
   * boolean is pushed, the result of store.
   */
  private static int saveData(CallContext callContext, int nargs) {
    boolean store;
    checkArgument(nargs == 3 || nargs == 4,
    "[saveData]Number of Arguments Error.");

    String cacheKey = getString(callContext, 0);

    ScriptValue paramTab = getTable(callContext, 1);

    switch (nargs) {
      case 3: {
        // Starts empty, so a ByteStreamHolder whose stream is null stores zero bytes.
        byte[] data = new byte[0];

        Object nativeInst = paramTab
            .get("__native_instance");
        if (nativeInst instanceof ByteStreamHolder) {
          ByteArrayOutputStream os = (ByteArrayOutputStream) ((ByteStreamHolder) nativeInst)
              .getStream();
          if (os != null) {
            data = os.toByteArray();
          }
        } else {
          // Tables without a ByteStreamHolder native instance are turned into bytes by toBytes.
          data = toBytes(paramTab);
        }

        String cacheVersion = getString(callContext, 2);
        store = RmsCache.getInstance().store(cacheKey, data, cacheVersion);
        break;
      }
      case 4: {
        DataInputStream dis = (DataInputStream) paramTab
            .get("__native_instance");
        int size = getInt(callContext, 2);
        String cacheVersion = getString(callContext, 3);
        try {
          // Reads exactly size bytes from the script's stream before anything is stored.
          byte[] data = HttpStreams.readFully(dis, size, null);
          store = RmsCache.getInstance().store(cacheKey, data, cacheVersion);
          // the source stream is consumed, so hand the table a fresh one over the same bytes
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          dis = new DataInputStream(bais);
          paramTab.put("__native_instance", dis);
        } catch (Exception e) {
          // Any read or store failure is rethrown with the cache key in the message.
          throw new LuaException("caching data error:" + cacheKey + " -> "
              + e.toString());
        }
        break;
      }
      default: {
        store = false;
        break;
      }
    }
    return pushBoolean(callContext, store);
  }

  /**
   * With no arguments, temporary entries are cleared, as removeOldest does. Otherwise each
   * argument is passed to removeByPrefix in turn, so removeAll("img_", "map_") makes two calls.
   */
  private static int removeEntries(CallContext ctx, int nargs) {
    if (nargs == 0) {
      RmsCache.getInstance().clearTemporary();
    }else {
    for ( int i = 0; i < nargs; i++ ) {
      String prefix = getString(ctx, i);
      RmsCache.getInstance().removeByPrefix(prefix);
    }
    }
    return 0;
  }

  @Override
  public final int invoke(CallContext ctx, int nargs) {
    // Stays 0 for functions that push nothing, such as openCacheList, closeCacheList, removeOldest
    // and updateDate.
    int retCount = 0;
    switch (getFunctionIndex()) {
      case 0:
        checkArgument(nargs == 1, "[getVersion]Number of Arguments Error.");
        String cache = getString(ctx, 0);
        // Pushes the version string that was stored with the entry for this key.
        String version = RmsCache.getInstance().getEntry(cache).getVersion();
        retCount = pushObject(ctx, version);
        break;
      case 1:
        RmsCache.getInstance().load();
        break;
      case 2:
        RmsCache.getInstance().clear();
        break;
      case 3:
        checkArgument(nargs == 1, "[hasCache]Number of Arguments Error.");
        String cacheKey = getString(ctx, 0);
        retCount = pushBoolean(ctx, RmsCache.getInstance().isCached(cacheKey));
        break;
      case 4:
        checkArgument(nargs == 1, "[loadData]Number of Arguments Error.");
        String cacheName = getString(ctx, 0);
        byte[] data = RmsCache.getInstance().readData(cacheName);
        retCount = pushBytes(ctx, data);
        break;
      case 5:
        checkArgument(nargs == 1,
            "[loadStringData]Number of Arguments Error.");
        String name = getString(ctx, 0);
        byte[] bytes = RmsCache.getInstance().readData(name);
        // new String uses the platform default charset, the same one getBytes uses in
        // saveStringData, so text saved there reads back unchanged.
        retCount = pushObject(ctx, new String(bytes));
        break;
      case 6:
        checkArgument(nargs == 1, "[loadData]Number of Arguments Error.");
        String key = getString(ctx, 0);
        byte[] bs = RmsCache.getInstance().readData(key);
        // The cached bytes are wrapped in memory so the script can read them as a stream.
        ByteArrayInputStream ba = new ByteArrayInputStream(bs);
        // returns the stream and its length
        pushObject(ctx, InputStreamLib.createInputStream(ctx.state, ba));
        pushLong(ctx, bs.length);
        retCount = 2;
        break;
      case 7:
        retCount = saveData(ctx, nargs);
        break;
      case 8:
        checkArgument(nargs == 3,
            "[saveStringData]Number of Arguments Error.");
        String cacheName2 = getString(ctx, 0);
        String data2 = getString(ctx, 1);
        String cacheVersion = getString(ctx, 2);
        byte[] bytes2 = data2.getBytes();
        retCount = pushBoolean(ctx, RmsCache.getInstance().store(cacheName2, bytes2, cacheVersion));
        break;
      case 9:
        retCount = removeEntries(ctx, nargs);
        break;
      case 10:
        checkArgument(nargs == 1, "[hasCache]Number of Arguments Error.");
        String cacheKey2 = getString(ctx, 0);
        retCount = pushBoolean(ctx, RmsCache.getInstance().removeData(cacheKey2));
        break;
      case 11:
        RmsCache.getInstance().clearTemporary();
        break;
      case 12:
        checkArgument(nargs == 1, "[updateDate]Number of Arguments Error.");
        String cacheName_ = getString(ctx, 0);
        CacheEntry entry = RmsCache.getInstance().getEntry(cacheName_);
        // The entry's timestamp is set to the current time and the entry is then passed to save.
        entry.setTimestamp(System.currentTimeMillis());
        RmsCache.getInstance().save(entry);
        break;
      case 13:
        // createByteDataOS hands the script an empty in-memory output stream wrapped as a Lua
        // object.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        retCount = pushObject(ctx, OutputStreamLib.createOutputStream(ctx.state, baos));
      break;
    }
    return retCount;
  }

}
