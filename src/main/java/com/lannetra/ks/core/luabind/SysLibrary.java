/*
 * Implements the script library published as the table "sys". createLibrary builds that table from
 * functionNames, and every script call lands in invoke, which switches on the called function's
 * index. Most cases read arguments from the CallContext, call a platform, task or codec service,
 * push results, and return how many values go back to the script. Event listeners, SMS results and
 * postEvent connect to EventListener, SmsCallback and AsyncDispatcher, which re-enter the state
 * from other threads. The task functions share the TaskScheduler queue, and the parent-task
 * functions share the parent data held by the LuaState.
 */
package com.lannetra.ks.core.luabind;

import com.lannetra.api.PlatformApp;
import com.lannetra.io.ResultListener;
import com.lannetra.io.SmsSender;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.lib.InputStreamLib;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.resource.AsyncDispatcher;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.launcher.TaskDataRegistry;
import com.lannetra.launcher.TaskDescriptor;
import com.lannetra.launcher.TaskScheduler;
import com.lannetra.launcher.PropertyMap;
import com.lannetra.log.StringUtils;
import com.lannetra.net.event.BerDecoder;
import com.lannetra.net.event.NamedVector;
import com.lannetra.net.http.util.Base64Decoder;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.net.http.util.UrlDecoder;
import com.lannetra.net.http.util.UrlEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class SysLibrary extends LibBase {

  /**
   * Each name's position is its function index, and invoke's cases and toString use the same
   * numbers, so inserting or reordering a name shifts every binding after it.
   */
  private static String[] functionNames;

  static {
    functionNames = new String[37];
    functionNames[0] = "sleep";
    functionNames[1] = "exit";
    functionNames[2] = "getProperty";
    functionNames[3] = "getSystemProperty";
    functionNames[4] = "systemRequest";
    functionNames[5] = "getTimeMillis";
    functionNames[6] = "addEventListener";
    functionNames[7] = "URLEncode";
    functionNames[8] = "URLDecode";
    functionNames[9] = "BERDecoder";
    functionNames[10] = "strToByteTable";
    functionNames[11] = "numToByteTable";
    functionNames[12] = "byteTableToStr";
    functionNames[13] = "byteTableToNum";
    functionNames[14] = "splitString";
    functionNames[15] = "sendSMS";
    functionNames[16] = "loadJarFile";
    functionNames[17] = "execTask";
    functionNames[18] = "getTaskClass";
    functionNames[19] = "getParam";
    functionNames[20] = "asynCall";
    functionNames[21] = "asynPcall";
    functionNames[22] = "createPathFinder";
    functionNames[23] = "freeData";
    functionNames[24] = "freeArray";
    functionNames[25] = "setParentTask";
    functionNames[26] = "getParentTask";
    functionNames[27] = "setGlobalAttribute";
    functionNames[28] = "quit";
    functionNames[29] = "strEncode";
    functionNames[30] = "strDecrypt";
    functionNames[31] = "replaceString";
    functionNames[32] = "replaceAllString";
    functionNames[33] = "removeEventListener";
    functionNames[34] = "postEvent";
    functionNames[35] = "createPlayer";
    functionNames[36] = "getFPS";
  }

  /**
   * A SysLibrary is created only to obtain its Class, which is passed with the names to build the
   * table.
   */
  public static ScriptValue createLibrary(LuaState luaState) {
    return newNamedStringTable(luaState, "sys", functionNames,
        new SysLibrary().getClass());
  }

  /**
   * The first argument goes to PlatformApp.openUrlOrDial; any failure is swallowed, and the script
   * gets no results either way.
   */
  private static int handleSystemRequest(CallContext ctx) {
    String url = getString(ctx, 0);
    try {
      PlatformApp.openUrlOrDial(url);
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Walks the table with next, starting from a null key and stopping when next returns null, and
   * releases each value through the state's objectCache. The counts are summed, so values
   * releasing 1, 0 and 2 push 3.
   */
  private static int freeArray(CallContext ctx) {
    int freed = 0;
    ScriptValue table = getTable(ctx, 0);
    Object key = null;

    while ((key = table.next(key)) != null) {
      freed += ValueConverter.release(null,
          ctx.state.objectCache, table.get(key), 0);
    }

    return pushLong(ctx, freed);
  }

  /**
   * Takes exactly one argument, read with getLong(ctx) as milliseconds; an interrupt or any other
   * exception becomes a LuaException.
   */
  private static int sleep(CallContext ctx, int paras) {
    checkArgument(paras == 1, "[sleep]Number of Arguments Error.");
    long mills = getLong(ctx);
    try {
      Thread.sleep(mills);
    } catch (Exception e) {
      throw new LuaException("An error occured when call [sleep]");
    }
    return 0;
  }

  /**
   * URLDecode(content, charset)
   * URLDecode(content)
   *
   * @param ctx   CallContext
   * @param paras paras size
   * @return result
   */
  private static int urlDecode(CallContext ctx, int paras) {
    checkArgument(paras == 1 || paras == 2,
        "BERDecoder call parameters set: content, charset");

    String content = getString(ctx, 0);

    // One argument decodes with UrlDecoder's default charset, and two use the named charset. An
    // unknown charset prints a stack trace and falls through to return no results.
    switch (paras) {
      case 1:
        return pushObject(ctx, UrlDecoder.decode(content));

      case 2:
        String charsetName = getString(ctx, 1);
        try {
          return pushObject(ctx,
              UrlDecoder.decode(content, charsetName));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        break;
    }

    return 0;
  }

  /**
   * BERDecoder(stream)
   * BERDecoder(stream, length)
   *
   * @param ctx   CallContext
   * @param paras int
   * @return int
   */
  private static int berDecodeStream(CallContext ctx, int paras) {
    checkArgument(paras > 0,
        "BERDecoder call parameters set: DataInputStream");

    ScriptValue table = getTable(ctx, 0);

    // The script's stream object keeps its Java stream under "__native_instance", and that entry
    // must be an InputStream for the cast to hold.
    InputStream inputStream =
        (InputStream) table.get("__native_instance");

    BerDecoder decoder = new BerDecoder();

    // With a length, HttpStreams.readFully fills a buffer first. The table's stream is replaced by
    // a DataInputStream over that buffer, while the decoder reads its own ByteArrayInputStream
    // over the same bytes, so decoding does not move the position the script sees. If reading
    // fails, the original stream is decoded.
    if (paras > 1) {
      int length = getInt(ctx, 1);
      try {
        byte[] buffer = HttpStreams.readFully(inputStream, length, null);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);
        table.put("__native_instance", dis);
        inputStream = new ByteArrayInputStream(buffer);
      } catch (Exception e) {
      }
    }

    // A failed parse pushes nothing; a successful one converts the decoder's entries with
    // vectorToTable.
    boolean parseOk = decoder.parse(inputStream);
    if (parseOk) {
      return pushObject(ctx, vectorToTable(decoder.getEntries(), true));
    }

    return 0;
  }

  private static int execTask(CallContext ctx, int paras) {
    //execTask(taskId, intent, taskType, execMode, params...)
    checkArgument(paras >= 3,
        "execTask requires at lease 3 arguments: taskId, taskType, execMode, arguments1, arguments2, ...");

    String taskId = getString(ctx, 0);
    String intent = getString(ctx, 1);
    String taskType = getString(ctx, 2);
    String taskMode = getString(ctx, 3);

    // Mode strings compare case-insensitively: overlay is 1, compatible is 2, subexclusive is 3,
    // and any other value stays 0.
    byte taskExecMode = 0;

    if ("overlay".equalsIgnoreCase(taskMode)) {
      taskExecMode = 1;
    } else if ("compatible".equalsIgnoreCase(taskMode)) {
      taskExecMode = 2;
    } else if ("subexclusive".equalsIgnoreCase(taskMode)) {
      taskExecMode = 3;
    }

    // intent must name a loadable class; if Class.forName fails, the script gets a LuaException.
    Class taskClass = null;
    try {
      taskClass = Class.forName(intent);
    } catch (ClassNotFoundException e) {
      throw new LuaException(
          "Execution dose not defined yet:" + intent);
    }
    TaskDescriptor todo =
        new TaskDescriptor(taskId, taskClass, taskExecMode);
    if (taskType != null) {
      todo.getProperties().putString("taskType", taskType);
    }

    // Arguments from index 4 on are key/value pairs. The bound paras - 1 keeps i + 1 in range, so
    // with paras 7 the pair at 4 and 5 is stored and the lone argument at 6 is ignored.
    if (paras > 4) {
      for (int i = 4; i < paras - 1; i += 2) {
        String key = getString(ctx, i);
        String value = getString(ctx, i + 1);
        todo.getProperties().putString(key, value);
      }
    }

    // Enqueueing only schedules the task, so the pushed true does not reflect how the task ends.
    TaskScheduler.getInstance().enqueue(todo);
    return pushBoolean(ctx, true);
  }

  private static int numToBytes(CallContext ctx, int paras) {
    //numToByteTable(number)
    checkArgument(paras > 0, "numToByte requires at least 1 parameter");
    double doubleValue = getDouble(ctx, 0);

    // DataOutputStream writes the double as 8 big-endian IEEE 754 bytes, the layout byteTableToNum
    // reads back.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeDouble(doubleValue);
      byte[] bytes = baos.toByteArray();
      dos.close();
      return pushBytes(ctx, bytes);
    } catch (IOException e) {
      throw new LuaException(
          "numToByte operation failed:" + e.getMessage());
    }
  }

  private static int bytesToNum(CallContext ctx, int paras) {
    //byteTableToNum(byteTable)
    checkArgument(paras > 0, "byteToNum requires at least 1 parameter");
    ScriptValue byteTable = getTable(ctx, 0);
    // Only the first 8 bytes are read; a table shorter than that raises EOFException, which is
    // reported as a LuaException.
    byte[] bytes = toBytes(byteTable);
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    DataInputStream dis = new DataInputStream(bais);
    try {
      double dValue = dis.readDouble();
      dis.close();
      return pushNumber(ctx, dValue);
    } catch (IOException e) {
      throw new LuaException(
          "byteToNum failed:" + e.getMessage());
    }
  }

  private static int splitStringToTable(CallContext ctx, int paras) {
    checkArgument(paras == 2,
        "splitString arguments should be:text, delimiter");
    String text = getString(ctx, 0);
    String delimiter = getString(ctx, 1);

    String[] parts = StringUtils.split(text, delimiter);
    ScriptValue table = new ScriptValue();
    for (int i = 0; i < parts.length; i++) {
      // Pieces are stored under keys 1 to n, so the result is a script sequence in split order.
      table.put(LuaState.toNumber((long) (i + 1)), parts[i]);
    }

    return pushObject(ctx, table);
  }

  private static int sendSms(CallContext ctx, int paras) {
    //sendSMS(phone_number, sms_body, sent_result_callback[option])
    checkArgument(paras >= 2,
        "sendSMS arguments should be:PHONE NUMBER, TEXT BODY, SENT_RESULT_CALLBACK");
    String number = getString(ctx, 0);
    String body = getString(ctx, 1);

    // The callback is optional, and with two arguments sendAsync gets a null listener. A third
    // argument is cast to ScriptFunction and wrapped in SmsCallback, which calls it when the
    // result arrives.
    ResultListener resultListener = null;
    if (paras > 2) {
      ScriptFunction closure = (ScriptFunction) getObject(ctx, 2);
      resultListener = new SmsCallback(ctx, closure);
    }

    try {
      SmsSender smsSender = new SmsSender(number);
      // Whatever sendAsync returns is pushed as the result, and any exception from building or
      // sending becomes a LuaException.
      return pushObject(ctx, smsSender.sendAsync(body, resultListener));
    } catch (Exception e) {
      throw new LuaException(
          "Sending SMS Error:" + e.toString());
    }
  }

  private static int asynCall(CallContext ctx, int paras) {
    checkArgument(paras > 0, "asynCall(filename/function)");

    // A string is queued as a file to run and a function as a function to call; any other type
    // sets neither key.
    Object parameter1 = getObject(ctx, 0);
    Hashtable t = new Hashtable();
    if (parameter1 instanceof String) {
      t.put("asynFile", parameter1);
    } else if (parameter1 instanceof ScriptFunction) {
      t.put("asynFunc", parameter1);
    }

    // Extra arguments are stored as asynArgu1, asynArgu2 and so on by position. Nil arguments are
    // skipped, which leaves gaps in the numbering.
    if (paras > 1) {
      //func(arg1, arg2)  
      for (int i = 1; i < paras; i++) {
        Object para = getObject(ctx, i);
        if (para != null) {
          t.put("asynArgu" + i, para);
        }
      }
    }

    //asyn call
    ctx.state.asyncCall(t);

    return 0;
  }

  private static int asynProtCall(CallContext ctx, int paras) {
    checkArgument(paras > 0, "asynCall(filename/function)");

    Object parameter1 = getObject(ctx, 0);
    Hashtable t = new Hashtable();
    if (parameter1 instanceof String) {
      t.put("asynFile", parameter1);
    } else if (parameter1 instanceof ScriptFunction) {
      t.put("asynFunc", parameter1);
    }

    // Marks the request as protected; otherwise the map has the same layout as asynCall's.
    t.put("asynProt", "true");

    if (paras > 1) {
      // the second argument is skipped; arguments are taken from the third on
      for (int i = 2; i < paras; i++) {
        Object para = getObject(ctx, i);
        if (para != null) {
          // Numbers shift down by one, so the third argument becomes asynArgu1, the key asynCall
          // uses for its second argument.
          t.put("asynArgu" + (i - 1), para);
        }
      }
    }

    //asyn call
    ctx.state.asyncCall(t);

    return 0;
  }

  private static int createPathFinder(CallContext ctx, int paras) {
    checkArgument(paras == 1,
        "createPathfinder(int[ROW][COL] mapArray)");
    ScriptValue table = getTable(ctx, 0);

    // Rows are read from keys 1 to length, and each must itself be a table because of the
    // ScriptValue cast. Each row is converted separately by toBytes, so rows may differ in length.
    int mapLength = table.length();
    byte[][] mapArray = new byte[mapLength][];

    for (int i = 0; i < mapLength; i++) {
      Object newTable = table.get(LuaState.toNumber((long) (i + 1)));
      mapArray[i] = toBytes((ScriptValue) newTable);
    }

    Object pathFinder = PathLib.create(
        ctx.state, mapArray);
    return pushObject(ctx, pathFinder);
  }

  private static int setParentTask(CallContext ctx, int paras) {
    String parentIntent = getString(ctx, 0);
    Hashtable parentParam = new Hashtable();

    // Arguments after the intent are key/value pairs. Hashtable rejects null keys and values, so
    // each must be non-nil.
    for (int i = 1; i < paras; i += 2) {
      Object key = getObject(ctx, i);
      Object value = getObject(ctx, i + 1);
      parentParam.put(key, value);
    }

    ctx.state.setParentTask(parentIntent, parentParam);
    return 0;
  }

  private static int strEncode(CallContext ctx, int paras) {
    checkArgument(paras == 2,
        "sys.strEncode(String text, String encode)");
    String text = getString(ctx, 0);
    String encode = getString(ctx, 1);
    try {
      // text.getBytes() uses the platform default charset, and those bytes are decoded as the
      // named encoding. An unsupported name is logged and pushes no result.
      String res = new String(text.getBytes(), encode);
      return pushObject(ctx, res);
    } catch (UnsupportedEncodingException e) {
      LOG.info("transfer encoding error:" + e.toString());
      return 0;
    }
  }

  private static int strDecrypt(CallContext ctx, int paras) {
    checkArgument(paras > 0, "sys.strDecrypt(String text)");
    String text = getString(ctx, 0);
    try {
      byte[] raw = Base64Decoder.decode(text);
      String sessionId = PlatformApp.getParam("qk-sessionid");
      // The key characters repeat by index, so with a 3-character parameter, decoded byte 4 is
      // XORed with character 1 (4 % 3 = 1). The result is decoded with the default charset.
      char[] temp = sessionId.toCharArray();

      // XOR the decoded bytes with the session id
      for (int i = 0; i < raw.length; i++) {
        raw[i] ^= temp[i % temp.length];
      }

      String ret = new String(raw);
      return pushObject(ctx, ret);
    } catch (IOException e) {
      // A Base64 decoding failure is logged and pushes no result.
      LOG.info("decrypt error:" + e.toString());
      return 0;
    }
  }

  @Override
  public final String toString() {
    // Uses the same index as invoke, so index 5, for example, prints as sys.getTimeMillis.
    return "sys." + functionNames[getFunctionIndex()];
  }

  @Override
  public final int invoke(CallContext ctx, int paras) {
    // The index says which sys function the script called and matches that function's position in
    // functionNames.
    int index = this.getFunctionIndex();
    String str = null;
    byte[] rets = null;
    Object obj = null;
    switch (index) {
      case 0:
        return sleep(ctx, paras);
      case 1:
        // Stops this state directly, whereas quit only queues a task for the scheduler.
        ctx.state.exit();
        return 0;
      case 2:
        checkArgument(paras == 1,
            "[getProperty]Number of Arguments Error.");
        str = this.getString(ctx, 0);
        // getProperty reads PlatformApp attributes, while getSystemProperty reads PlatformApp
        // parameters, the store that setGlobalAttribute writes.
        obj = PlatformApp.getAttribute(str);
        return this.pushObject(ctx, obj);
      case 3:
        checkArgument(paras == 1,
            "[getSystemProperty]Number of Arguments Error.");
        str = this.getString(ctx, 0);
        obj = PlatformApp.getParam(str);
        return this.pushObject(ctx, obj);
      case 4:
        return handleSystemRequest(ctx);
      case 5:
        // Wall-clock time in milliseconds, pushed as a script number.
        return pushNumber(ctx, System.currentTimeMillis());
      case 6:
        checkArgument(paras >= 2,
            "[addEventListener]Number of Arguments Error.");
        str = getString(ctx, 0);
        Object closure = getObject(ctx, 1);
        // The callback's type is checked before registration, so a non-function fails here and not
        // when the event fires.
        checkArgument(closure instanceof ScriptFunction,
            "Callback parameter must be a Closure");
        EventListener listener = new EventListener(
            ctx.state, (ScriptFunction) closure);
        // Registration is keyed by event name, and removeEventListener takes only that name.
        ctx.state.addEventListener(str, listener);
        return 0;
      case 7:
        checkArgument(paras == 1 || paras == 2,
            "URLEncoder call parameters set: content, charset");
        str = getString(ctx, 0);
        // With two arguments the second is the encoding name; with one, UrlEncoder's default
        // applies.
        if (paras >= 2) {
          String encoding = getString(ctx, 1);
          return pushObject(ctx, UrlEncoder.encode(str, encoding));
        } else {
          return pushObject(ctx, UrlEncoder.encode(str));
        }
      case 8:
        return urlDecode(ctx, paras);
      case 9:
        return berDecodeStream(ctx, paras);
      case 10:
        checkArgument(paras > 0,
            "strToByte requires at least 1 parameter");
        str = getString(ctx, 0);
        // getBytes uses the platform default charset, the same charset byteTableToStr decodes
        // with.
        rets = str.getBytes();
        return pushBytes(ctx, rets);
      case 11:
        return numToBytes(ctx, paras);
      case 12:
        //byteTableToStr(byte[])
        checkArgument(paras > 0,
            "byteToStr requires at least 1 parameter");
        ScriptValue atable = getTable(ctx, 0);
        byte[] abytes = toBytes(atable);
        str = new String(abytes);
        return pushObject(ctx, str);
      case 13:
        return bytesToNum(ctx, paras);
      case 14:
        return splitStringToTable(ctx, paras);
      case 15:
        return sendSms(ctx, paras);
      case 16: {
        //sys.loadJarFile(uri)
        checkArgument(paras > 0, "loadFile arguments should specify the file uri");
        String uri = getString(ctx, 0);
        // openResource may return null, and then no result is pushed; otherwise the stream is
        // wrapped as a script input stream object.
        InputStream is = ctx.state.openResource(uri);
        if (is != null) {
          return pushObject(ctx, InputStreamLib.createInputStream(ctx.state, is));
        }
        return 0;
      }
      case 17:
        return execTask(ctx, paras);
      case 18:
        //getTaskClass
        checkArgument(paras == 1,
            "getTaskClass requires at taskname");
        String taskId = getString(ctx, 0);
        // Looks up the class name registered for the task id, and pushes whatever the registry
        // returns, null included.
        String taskClass = TaskDataRegistry.getInstance()
            .getClassName(taskId);
        return pushObject(ctx, taskClass);
      case 19:
        checkArgument(paras == 1,
            "Key is mandatory for [getParam]");
        str = getString(ctx, 0);
        // Reads a parameter of this state, not the PlatformApp parameter that getSystemProperty
        // reads.
        obj = ctx.state.getParam(str);
        return pushObject(ctx, obj);
      case 20:
        return asynCall(ctx, paras);
      case 21:
        return asynProtCall(ctx, paras);
      case 22:
        return createPathFinder(ctx, paras);
      case 23:
        // freeData releases one value through the objectCache and pushes the count release
        // returns; freeArray makes the same call for each value in a table.
        Object data = getObject(ctx, 0);
        int freed = ValueConverter.release(null,
            ctx.state.objectCache, data, 0);
        return pushLong(ctx, freed);
      case 24:
        return freeArray(ctx);
      case 25:
        return setParentTask(ctx, paras);
      case 26:
        // getParentTask fills the map. The intent and the parameter table are pushed as two
        // separate results, which is why 2 is returned.
        Hashtable parentTask = new Hashtable();
        ctx.state.getParentTask(parentTask);
        String parentIntent = (String) parentTask.get("parentIntent");
        Hashtable parentParam = (Hashtable) parentTask.get("parentParam");
        pushObject(ctx, parentIntent);
        pushObject(ctx, LibBase.hashtableToTable(parentParam));
        return 2;
      case 27:
        checkArgument(paras == 2,
            "sys.setProperty(String key, String value)");
        str = getString(ctx, 0);
        // Writes a PlatformApp parameter that getSystemProperty can read back.
        PlatformApp.putParam(str, getString(ctx, 1));
        return 0;
      case 28:
        // Only queues a task named quit; the scheduler decides when it runs.
        TaskDescriptor quitTask = new TaskDescriptor("quit");
        TaskScheduler.getInstance().enqueue(quitTask);
        return 0;
      case 29:
        //sys.strEncode(String text, String encode)
        return strEncode(ctx, paras);
      case 30:
        //sys.strDecrypt(String text)
        return strDecrypt(ctx, paras);
      case 31: {
        checkArgument(paras == 3,
            "splitString arguments should be:text, target, replacement");
        String text = getString(ctx, 0);
        String target = getString(ctx, 1);
        String replacement = getString(ctx, 2);
        // replaceString changes only the first match of target, while replaceAllString below
        // changes every match.
        String res = StringUtils.replaceFirst(text, target, replacement);
        return pushObject(ctx, res);
      }
      case 32: {
        checkArgument(paras == 3,
            "splitString arguments should be:text, target, replacement");
        String text = getString(ctx, 0);
        String target = getString(ctx, 1);
        String replacement = getString(ctx, 2);
        String res = StringUtils.replaceAll(text, target, replacement);
        return pushObject(ctx, res);
      }
      case 33: {
        checkArgument(paras > 0, "Number of Arguments Error.");
        String eventName = getString(ctx, 0);
        // Removal goes by event name alone, so the callback given to addEventListener is not
        // needed here.
        ctx.state.removeEventListener(eventName);
        return 0;
      }

      case 34:
        checkArgument(paras >= 2, "Number of Arguments Error.");
        String eventName = getString(ctx, 0);
        // The table becomes a PropertyMap and is the vector's only element, the shape
        // EventListener.handle reads, so handle converts it with ValueConverter.fromMap.
        PropertyMap properties = ValueConverter.toMap(getTable(ctx, 1));
        NamedVector vector = new NamedVector();
        vector.addElement(properties);
        AsyncDispatcher.getInstance()
            .enqueue(eventName, vector);
        return 0;
      case 35:
        //createPlayer
        return pushNil(ctx);
      case 36:
        // getFPS always reports 0.
        return pushLong(ctx, 0);
    }
    // An index with no matching case returns no results.
    return 0;
  }
}
