package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.bridge.LayoutHolder;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.util.ByteStreamHolder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class HttpLib extends LibBase {

  /**
   * Position in this array is the case number in call, and the error message in call looks a name
   * up by that index, so the two must change together.
   */
  private static final String[] methodNames = { "open", "close", "setRequestMethod",
    "setRequestProperty", "getResponseCode", "getResponseMessage", "getHeaderField",
    "getHeaderFieldInt", "getHeaderFieldKey", "getLength", "openDataOutputStream",
    "openDataInputStream", "asynPost", "asynGet" };

  public static ScriptValue create(LuaState state) {
    return LibBase.newNamedStringTable(state, "http", methodNames, new HttpLib().getClass());
  }

  @Override
  public final int invoke(CallContext thread, int argCount) {
    int result = 0;
    try {
      // open, asynPost and asynGet need no connection. Every other case reads it from the
      // receiver's native instance, so they work only on a table returned by open and otherwise
      // fail in toHttpConnection.
      switch (getFunctionIndex()) {
        case 0:
          // function:open
          // param:url
          result = openConnection(thread, argCount, state);
          break;
        case 1:
          // function:close
          // param:
          result = close(thread, toHttpConnection(getNativeInstance()));
          break;
        case 2:
          // function:setRequestMethod
          // param:method
          // return
          result = setRequestMethod(thread, argCount, toHttpConnection(getNativeInstance()));
          break;
        case 3:
          result = setRequestProperty(thread, argCount, toHttpConnection(getNativeInstance()));
          break;
        case 4:
          // function:getResponseCode
          // param:
          // return
          result = getResponseCode(thread, toHttpConnection(getNativeInstance()));
          break;
        case 5:
          // function:getResponseMessage
          // param:
          // return
          result = getResponseMessage(thread, toHttpConnection(getNativeInstance()));
          break;
        case 6:
          result = getHeaderField(thread, argCount, toHttpConnection(getNativeInstance()));
          break;
        case 7:
          result = getHeaderFieldInt(thread, argCount, toHttpConnection(getNativeInstance()));
          break;
        case 8:
          result = getHeaderFieldKey(thread, argCount, toHttpConnection(getNativeInstance()));
          break;
        case 9:
          // function:getLength
          // Param:
          // return
          result = pushNumber(thread, toHttpConnection(getNativeInstance()).getContentLength());
          break;
        case 10:
          // function:openDataOutputStream
          // param:
          // return:streamLib or nil
          result = openDataOutputStream(thread, state, toHttpConnection(getNativeInstance()));
          break;
        case 11:
          // function:openDataInputStream
          // param:
          // return:streamLib or nil
          result = openDataInputStream(thread, state, toHttpConnection(getNativeInstance()));
          break;
        case 12:
          // function:asynPost
          // param:
          // 1: String: url
          // 2: header table
          // 3: callback function
          // 4: body (String or byte stream)
          // 5: charset
          // return:
          result = postAsync(thread, argCount);
          break;
        case 13:
          // function:asynGet
          // param:
          // 1: String: url
          // 2: header table
          // 3: callback function
          // return:
          {
            // Only the URL is required. Header entries are copied out of the script table into a
            // Hashtable, iterating with next until it returns null.
            checkArgument(argCount > 0, "AsynGet requires: URL, parameterTable, callbackfunction");
            String uri = getString(thread, 0);
            Hashtable param = new Hashtable();
            if (argCount > 1) {
              ScriptValue table = getTable(thread, 1);
              Object key = null;
              do {
                key = table.next(key);
                if (key != null) {
                  table.get(key);
                  param.put(key, table.get(key));
                }

              } while (key != null);
            }
            // The third argument must be a closure; any other value fails the cast and surfaces as
            // a LuaException.
            ScriptFunction callback = argCount > 2 ? (ScriptFunction) getObject(
                thread, 2) : null;

            // A GET carries no body. The request is queued on the state, and this function returns
            // no values.
            pushRequest(thread.state, uri, callback, param, true, null);
          }
          break;
      }

    } catch (Exception e) {
      // Whatever was thrown is replaced by a message naming only the function, so the original
      // cause text is lost here.
      throw new LuaException("Error at:" + methodNames[getFunctionIndex()]);
    }
    return result;
  }

  // ---- private steps
  // ---------------------------------------------------------------------------------------

  /**
   * <p/>
   * function:open <br>
   * param:url <br>
   * return: connection userData or nil
   * </p>
   * 
   * @param thread State Thread
   * @param argCount Numbers of argument
   * @return Result Count
   */
  private static int openConnection(CallContext thread, int argCount, LuaState state) {
    // One to three arguments: the URL, then two values passed straight to openHttpConnection,
    // which default to 3 and true when omitted. The default branch cannot be reached after this
    // check.
    checkArgument(argCount > 0 && argCount <= 3, "Incorrect number of parameters.");
    String url = getString(thread, 0);
    BaseHttpConnection hc;

    try {
      switch (argCount) {
        case 1:
          hc = (BaseHttpConnection) LayoutHolder.openHttpConnection(url,
              3, true);
          break;
        case 2:
          hc = (BaseHttpConnection) LayoutHolder.openHttpConnection(url,
              getInt(thread, 1), true);
          break;
        case 3:
          hc = (BaseHttpConnection) LayoutHolder.openHttpConnection(url,
              getInt(thread, 1), getBoolean(thread, 2));
          break;
        default:
          hc = null;
          break;
      }
    } catch (Exception e) {
      // Opening failures are not raised; the script receives nil instead.
      e.printStackTrace();
      return pushNil(thread);
    }
    // The connection becomes the native instance of a new table carrying the same method names,
    // which is what the connection functions read back.
    return hc != null ? pushObject(thread, newTable(state, hc, methodNames, new HttpLib().getClass()))
        : pushNil(thread);
  }

  /**
   * <p/>
   * function:setRequestMethod <br>
   * param:method <br>
   * return:true/false
   * </p>
   * 
   * @param thread State Thread
   * @param argCount Numbers of Argument
   * @param hc HttpConnection
   * @return Result Count
   */
  private static int setRequestMethod(CallContext thread, int argCount, BaseHttpConnection hc) {
    boolean rst = false;
    // The count check sits outside the try, so a wrong count still raises, while a failure from
    // the connection only makes the result false.
    checkArgument(argCount == 1, "setRequestMethod requires 1 parameter.");
    try {
      hc.setRequestMethod(getString(thread, 0));
      rst = true;
    } catch (Exception e) {
      rst = false;
      e.printStackTrace();
    }
    return pushBoolean(thread, rst);
  }

  /**
   * <p/>
   * function:setRequestProperty <br>
   * param: <br>
   * 1: String:Property Name <br>
   * 2: String:Value return:true/false
   * </p>
   * 
   * @param thread State Thread
   * @param argCount Numbers of parameters
   * @param hc HttpConnnection
   * @return Result Count
   */
  private static int setRequestProperty(CallContext thread, int argCount, BaseHttpConnection hc) {
    boolean rst = false;
    // As in setRequestMethod, a wrong count raises, but a connection failure only yields false.
    checkArgument(argCount == 2, "setRequestProperty requires 2 parameter.");
    try {
      hc.setHeader(getString(thread, 0), getString(thread, 1));
      rst = true;
    } catch (Exception e) {
      rst = false;
      e.printStackTrace();
    }
    return pushBoolean(thread, rst);
  }

  /**
   * <p/>
   * function:openDataInputStream <br>
   * param: <br>
   * return:streamLib or nil
   * </p>
   * 
   * @param thread StateThread
   * @param state Virtual State
   * @param hc HttpConnnecion
   * @return ResultCount
   */
  private static int openDataInputStream(CallContext thread, LuaState state, BaseHttpConnection hc) {
    ScriptValue stream = null;

    try {
      // nil is pushed both when opening the stream fails and when wrapping it fails.
      stream = InputStreamLib.createInputStream(state, hc.openInputStream());
    } catch (Exception e) {
      e.printStackTrace();
      return pushNil(thread);
    }
    return pushObject(thread, stream);
  }

  /**
   * <p/>
   * function:getResponseCode <br>
   * param: <br>
   * return:response code
   * </p>
   * 
   * @param thread State Thread
   * @param hc HttpConnection
   * @return Result Count
   */
  private static int getResponseCode(CallContext thread, BaseHttpConnection hc) {
    int result = 0;
    try {
      // The response code is the value returned by send; if send throws, 0 is pushed.
      result = hc.send();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pushLong(thread, result);
  }

  /**
   * <p/>
   * function:getHeaderField <br>
   * param: <br>
   * 1: String:key <br>
   * return:responseHeadField value
   * </p>
   * 
   * @param thread StateThread
   * @param argCount Number of arguments
   * @param hc HttpConnection
   * @return Result Count
   */
  private static int getHeaderField(CallContext thread, int argCount, BaseHttpConnection hc) {
    checkArgument(argCount == 1, "setRequestProperty requires 1 parameters.");
    String key = getString(thread, 0);
    String str = null;
    try {
      // str stays null when getHeader throws, and that null is pushed as the result.
      str = hc.getHeader(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pushObject(thread, str);
  }

  /**
   * <p/>
   * function:getHeaderFieldInt <br>
   * param: <br>
   * 1: String:key <br>
   * 2: int:integer return:responseHeadint or 0 on error
   * </p>
   * 
   * @param thread StateThread
   * @param argCount Numbers of Argouments
   * @param hc HttpConnection
   * @return Result Count
   */
  private static int getHeaderFieldInt(CallContext thread, int argCount, BaseHttpConnection hc) {
    checkArgument(argCount == 2, "getHeaderFieldInt requires 2 parameters.");
    String key = getString(thread, 0);
    // The second argument is the default given to getHeaderInt. An exception yields 0 rather than
    // that default, so getHeaderFieldInt(key, -1) can return 0 on failure.
    int i = getInt(thread, 1);
    int rst = 0;
    try {
      rst = hc.getHeaderInt(key, i);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pushLong(thread, rst);
  }

  /**
   * <p/>
   * function:getResponseMessage <br>
   * param: <br>
   * return:responseMessage
   * </p>
   * 
   * @param thread StateThread
   * @param hc HttpConnection
   * @return Result Count
   */
  private static int getResponseMessage(CallContext thread, BaseHttpConnection hc) {
    String rst = null;
    try {
      rst = hc.getResponseMessage();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pushObject(thread, rst);
  }

  /**
   * <p/>
   * function:getHeaderFieldKey <br>
   * param: <br>
   * 1: int:Integer return:HeaderField Key(nil on error)
   * </p>
   * 
   * @param thread State Thread
   * @param argCount Number of arguments
   * @param hc HttpConnectioon
   * @return Reuslt Counts
   */
  private static int getHeaderFieldKey(CallContext thread, int argCount, BaseHttpConnection hc) {
    checkArgument(argCount == 1, "getHeaderFieldInt requires 1 parameter.");
    int i = getInt(thread, 0);
    String rst = null;
    try {
      // i is passed unchanged as the index, and any exception leaves the result null.
      rst = hc.getHeaderFieldAt(i);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pushObject(thread, rst);
  }

  /**
   * <p/>
   * function:openDataOutputStream <br>
   * param: <br>
   * return:streamLib or nil
   * </p>
   * 
   * @param thread State Thread
   * @param state Vitural State
   * @param hc HttpConnection
   * @return Result Counts
   */
  private static int openDataOutputStream(CallContext thread, LuaState state, BaseHttpConnection hc) {
    ScriptValue stream = null;
    try {
      // As with the input stream, any failure gives nil.
      stream = OutputStreamLib.createOutputStream(state, hc.openOutputStream());
    } catch (Exception e) {
      e.printStackTrace();
      return pushNil(thread);
    }
    return pushObject(thread, stream);
  }

  /**
   * <p/>
   * function:asynPost <br>
   * param: <br>
   * 1: String: url <br>
   * 2: header table <br>
   * 3: callback function <br>
   * 4: body (String or byte stream) <br>
   * 5: charset of a String body <br>
   * return:void
   * </p>
   * 
   * @param thread StateThread
   * @param argCount numbers of arguments
   * @return Result Counts
   */
  private static int postAsync(CallContext thread, int argCount) {
    // Only the URL is required; later arguments are optional and read by position.
    checkArgument(argCount > 0, "AsynPost requires: URL, parameterTable, callbackfunction");
    String url = getString(thread, 0);
    Hashtable params = new Hashtable();
    Object key;
    if (argCount > 1) {
      ScriptValue table = getTable(thread, 1);
      key = null;
      do {
        key = table.next(key);
        if (key != null) {
          table.get(key);
          params.put(key, table.get(key));
        }

      } while (key != null);
    }
    // The third argument must be a closure; any other value fails the cast and surfaces as a
    // LuaException.
    ScriptFunction callback = argCount > 2 ? (ScriptFunction) getObject(
        thread, 2) : null;

    Object sv;
    byte[] postData;
    if (argCount > 3) {
      sv = getObject(thread, 3);
      String charset;
      if (argCount > 4) {
        charset = getString(thread, 4);
      } else {
        charset = null;
      }
      // A String body is encoded with the charset from the fifth argument when given. An
      // unsupported name falls back to the platform default encoding rather than failing.
      if (sv instanceof String) {
        if (charset != null) {
          try {
            postData = ((String) sv).getBytes(charset);
          } catch (UnsupportedEncodingException e) {
            // 编码不正确，使用默认编码
            postData = ((String) sv).getBytes();
          }
        } else {
          postData = ((String) sv).getBytes();
        }
      } else if (sv instanceof ScriptValue) {
        // A table body is accepted only when its native instance is a ByteArrayOutputStream,
        // directly or inside a ByteStreamHolder, and its current bytes are copied. The charset is
        // ignored for such bodies.
        Object ba = ((ScriptValue) sv).get("__native_instance");
        if (ba instanceof ByteStreamHolder) {
          ba = ((ByteStreamHolder) ba).getStream();
        }
        if (ba instanceof ByteArrayOutputStream) {
          postData = ((ByteArrayOutputStream) ba).toByteArray();
        } else {
          // No Data accepted.
          postData = null;
        }

      } else {
        // Any other body type is dropped, and the request is posted without a body.
        postData = null;
      }
    } else {
      postData = null;
    }

    // The request is queued as a POST, and nothing is returned to the script.
    pushRequest(thread.state, url, callback, params, false, postData);

    return 0;
  }

  /**
   * 转型HttpConnection
   * 
   * @param obj
   * @return HttpConnection
   */
  private static BaseHttpConnection toHttpConnection(Object obj) {
    // Rejects a receiver whose native instance is not an HttpConnection.
    checkArgument(obj instanceof BaseHttpConnection, "convert to HTTP ERROR");
    return ((BaseHttpConnection) obj);
  }

  /**
   * <p/>
   * 将形成的request发送给HTTP处理器
   * </p>
   * 
   * @param state Vitrual State
   * @param uri String
   * @param closure callback function
   * @param headers Hashtable
   * @param get is GetMethod
   * @param body byte array
   */
  private static void pushRequest(LuaState state, String uri, ScriptFunction closure, Hashtable headers, boolean get, byte[] body) {
    Hashtable params = new Hashtable();
    params.put("state", state);
    params.put("uri", uri);
    params.put("closure", closure);

    // Hashtable rejects null values, so optional headers and body are left out rather than stored,
    // and the handler sees a missing key.
    if (headers != null) {
      params.put("headers", headers);
    }
    // Hashtable stores objects only, so the flag is boxed.
    params.put("get", new Boolean(get));
    if (body != null) {
      params.put("body", body);
    }

    // The request is handed to the state rather than sent here, and this map is everything passed
    // along.
    state.postRequest(params);
  }

  /**
   * <p/>
   * function:close <br>
   * param: <br>
   * return:true/false
   * </p>
   * 
   * @param thread State Thread
   * @return Result Count
   */
  private static int close(CallContext thread, BaseHttpConnection hc) {
    boolean rst = false;
    try {
      // close reports failure as false rather than raising.
      hc.close();
      rst = true;
    } catch (Exception e) {
      rst = false;
      e.printStackTrace();
    }
    return pushBoolean(thread, rst);
  }

}
