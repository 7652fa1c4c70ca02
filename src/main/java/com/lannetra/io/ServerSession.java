/*
 * Sends login, registration and guest-login requests to the host URL as HTTP POSTs and keeps the
 * connection open for later reads. Each public request calls sendRequest. It resets the previous
 * connection, adds device headers and a binary body that lists cached entries, then sends. On
 * result 1 it stores the session id and send time, applies the BER-encoded version reply to the
 * cache and parameters, and records a unique id once. getHeader, getContentLength and openStream
 * read whichever request ran last, so one must have run since reset.
 */
package com.lannetra.io;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.CacheEntry;
import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.bridge.LayoutHolder;
import com.lannetra.log.Logger;
import com.lannetra.menu.MenuScreen;
import com.lannetra.net.event.BerDecoder;
import com.lannetra.net.event.NamedVector;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.HttpCallback;
import com.lannetra.net.http.HttpConnectionFactory;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.d.geom.Fonts;
import com.lannetra.d.geom.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ServerSession {
	/**
	 * Connection of the latest request; null before any request and after reset.
	 */
	private BaseHttpConnection connection;

	static{
		Logger.getLogger("NC");
	}
	/**
	 * Kept so that each new connection receives it, not only the one open when it was set.
	 */
	private HttpCallback listener;

	/**
	 * Result of the last send; it is 0 after reset, or when a request fails before send returns.
	 */
	private int ret = 0;
	
	/**
	 * Every exception is swallowed, so the caller sees only the send result, or 0 if anything
	 * before the send throws.
	 */
	private int sendRequest(String name, String pwd, String url, boolean isGuest) {
		reset();
		String phoneModel = PlatformApp.getAttribute("qk-phonemodel");
		String agent = PlatformApp.getAttribute("qk-agent");
		// Concatenating with an empty string turns a missing property into the text null instead
		// of a null header value.
		String smsc = System.getProperty("wireless.messaging.sms.smsc")+"";
		String tpua = null;
		String platform=PlatformApp.getAttribute("qk-platformver");
		try {
			// The record holds one UTF string; an unreadable record is ignored and no tpua header
			// is sent.
			if (RmsCache.getInstance().isCached("qk/tpua")) {
				byte[] tpuaBytes = RmsCache.getInstance().readData("qk/tpua");
				ByteArrayInputStream bin = new ByteArrayInputStream(tpuaBytes);
				DataInputStream din = new DataInputStream(bin);
				try {
					tpua = din.readUTF();
					din.close();
				} catch (Exception e) {
				}
			}
	
			// 发送 http 请求到server
			connection = (BaseHttpConnection) LayoutHolder.openHttpConnection(url, 3, true);
			if (listener != null) {
				connection.setCallback(listener);
			}
			connection.setRequestMethod("POST");
			if (name != null) {
				connection.setHeader("qk-name", name);
			}
			connection.setHeader("qk-phonemodel", phoneModel);
			connection.setHeader("qk-platformver", platform);
			connection.setHeader("qk-smsc", smsc);
			
			// 发送用户帐号密码到服务器端
			if (pwd != null) {
				connection.setHeader("qk-pwd", pwd);
			}
	
			if (agent != null && agent.trim().length() > 0) {
				connection.setHeader("qk-agent", agent);
			}
			if (isGuest) {
				connection.setHeader("qk-guest", "1");
			}
	
			// 屏幕分辨率
			int width=PlatformApp.getGameLoop().getScreenWidth();
			int height=PlatformApp.getGameLoop().getScreenHeight();
			int barHeight=MenuScreen.frameHeight;
			connection.setHeader("qk-screen", width + "x" + height + "x" + barHeight);
			// Sent as the small font's glyph width x line height, e.g. 12x14, in the same form as
			// qk-screen, which reads like 240x320x30.
			connection.setHeader("qk-fontSize", Fonts.fontSmall.stringWidth("酷")+"x"+Fonts.fontSmall.getHeight());
			connection.setHeader("Content-Type", "application/octet-stream");
			connection.setHeader("Connection", "Keep-Alive");
			if (tpua != null) {
				connection.setHeader("qk-tpua", tpua);
			}
	
			// server端网络模式
			connection.setHeader("qk-netmode", HttpConnectionFactory.getInstance()
					.getNetworkType());
	
			// 手机uniqueid
			byte[] uniqueIdValue = null;
			String uniqueid = null;
			if (RmsCache.getInstance().isCached("qk/uniqueid")) {
				try {
					uniqueIdValue = RmsCache.getInstance().readData("qk/uniqueid");
					ByteArrayInputStream bais = new ByteArrayInputStream(
							uniqueIdValue);
					DataInputStream in = new DataInputStream(bais);
					uniqueid = in.readUTF();
					in.close();
				} catch (Exception e) {
					uniqueIdValue = null;
				}		
			}
			if (uniqueid != null) {
				connection.setHeader("qk-uniqueid", uniqueid);
			}
	
			// 发送缓存条目及 tpua
			try {
				// Groups are merged in the order game, ksp, down; a missing or empty group adds
				// nothing.
				CacheEntry[] entryList1 = RmsCache.getInstance().getEntries("game");
				CacheEntry[] entryList2 = RmsCache.getInstance().getEntries("ksp");
				CacheEntry[] entryList3 = RmsCache.getInstance().getEntries("down");
	
				Vector l=new Vector();
				if (entryList1 != null && entryList1.length > 0) {
					for (int i = 0; i < entryList1.length; i++) {
						l.addElement(entryList1[i]);
					}
				}
				if (entryList2 != null && entryList2.length > 0) {
					for (int i = 0; i < entryList2.length; i++) {
						l.addElement(entryList2[i]);
					}
				}
				if (entryList3 != null && entryList3.length > 0) {
					for (int i = 0; i < entryList3.length; i++) {
						l.addElement(entryList3[i]);
					}
				}
	
				DataOutputStream out = connection.openDataOutputStream();
				// Body layout: the entry count, then for each entry its UTF url, type byte 3 and
				// int version, written from the last entry to the first.
				out.writeInt(l.size());
				if (!l.isEmpty()) {
					for (int i = l.size() - 1; i >= 0; i--) {
						CacheEntry ce = (CacheEntry) l.elementAt(i);
						String urlcache = ce.getUrl();
						String urlVersion = ce.getVersion();
						out.writeUTF(urlcache);
						out.writeByte(3);
						// A version that is not a decimal integer throws here; the empty catch
						// swallows it, so the request still goes out with the body cut short.
						out.writeInt(Integer.parseInt(urlVersion));
					}
				}
				// The tpua bytes follow as one extra field (UTF name, type byte 10, int length,
				// raw bytes) and are not included in the leading count.
				byte[] bts = RmsCache.getInstance().readData("qk/tpua");
				if (bts != null) {
					out.writeUTF("qk-tpua");
					out.writeByte(10);
					out.writeInt(bts.length);
					out.write(bts);
				}
			} catch (Throwable t) {
	
			}
	
			// 发送以及读取
			ret = connection.send();
	
			// 1 表示请求成功
			if (ret == 1) {
				// If a header read throws, the remaining steps are skipped but 1 is still
				// returned.
				String sid = getHeader("qk-sessionid");
				String time = getHeader("qk-sendtime");
	
				PlatformApp.putParam("qk-sessionid", sid);
				PlatformApp.putParam("qk-sendtime", time);
	
				applyVersionInfo(connection);
	
				// The unique id is written only when none was cached or reading it failed: the
				// given name is stored, else the qk-name reply header, with version 1.
				if (uniqueIdValue == null) {
					String info = name;
					if (info == null) {
						info = connection.getHeader("qk-name");
					}
					if (info != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream out = new DataOutputStream(baos);
						out.writeUTF(info);
						uniqueIdValue = baos.toByteArray();
						RmsCache.getInstance().store("qk/uniqueid", uniqueIdValue,"1");
					}
				}
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Parses the body only when it was sent and has a positive length. In every node named
	 * version, url values from nested ksp lists and from plain tables remove cache entries by
	 * prefix, and Pair values become platform parameters.
	 */
	private static void applyVersionInfo(BaseHttpConnection connection)
			throws IOException {
		if (connection != null && connection.isSent() && connection.getContentLength() > 0) {
			BerDecoder dec = new BerDecoder();
			InputStream in = connection.openInputStream();
			if (dec.parse(in)) {
				for (int i = dec.size() - 1; i >= 0; i--) {
					NamedVector nv = dec.getNode(i);
					if ("version".equalsIgnoreCase(nv.getName())) {
						
						Enumeration list = nv.elements();
						while (list.hasMoreElements()) {
							Object e = list.nextElement();
							if (e instanceof Hashtable) {
								Hashtable htbl = (Hashtable) e;
								Enumeration list2 = htbl.elements();
								while (list2.hasMoreElements()) {
									Object e2 = list2.nextElement();
									if (e2 instanceof NamedVector) {
										NamedVector nvl = (NamedVector) e2;
										if ("ksp".equalsIgnoreCase(nvl.getName())) {
											for (int j = 0; j < nvl.size(); j++) {
												// A non-Hashtable element throws ClassCastException,
												// which reaches the catch in sendRequest.
												Hashtable hash = (Hashtable) nvl.elementAt(j);
												String url = (String) hash.get("url");

												RmsCache.getInstance().removeByPrefix(url);
											}
										}
									} else if (e2 instanceof Hashtable) {
										String url = (String) ((Hashtable) e2).get("url");

										RmsCache.getInstance().removeByPrefix(url);
									}
								}

							} else if (e instanceof Pair) {
								Pair p=(Pair) e;
								PlatformApp.putParam(p.first, p.second);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 注册用户
	 * 
	 * @param name
	 *            用户注册名
	 */
	public final int register(String name, String pwd) {
		String url = PlatformApp.getParam("Lannetra-Host-Url");
		url = HttpStreams.resolveUrl(url, "reg");
		return sendRequest(name, pwd, url, false);
	}

	/**
	 * 获取响应的内容长度
	 */
	public final long getContentLength() {
		return connection.getContentLength();
	}

	/**
	 * 返回Header
	 */
	public final String getHeader(String name) throws Exception {
		return connection.getHeader(name);
	}

	/**
	 * 注册http请求回调句柄
	 * 
	 * @param callback
	 */
	public final void setListener(HttpCallback callback) {
		this.listener = callback;
		if (connection != null) {
			connection.setCallback(listener);
		}
	}

	/**
	 * Close errors are ignored; clearing ret makes a request that fails before sending return 0.
	 */
	public final void reset() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ex) {
			}
			connection = null;
		}
		ret = 0;
	}

	/**
	 * 发送用户登陆信息
	 * 
	 * @param name
	 *            用户名
	 * @param pwd
	 *            密码
	 * @return 请求结果
	 */
	public final int login(String name, String pwd) {
		String url = PlatformApp.getParam("Lannetra-Host-Url");
		url = HttpStreams.resolveUrl(url, "login");
		return sendRequest(name, pwd, url, false);
	}

	/**
	 * 作为游客登陆。
	 */
	public final int loginAsGuest() {
		String url = PlatformApp.getParam("Lannetra-Host-Url");
		url = HttpStreams.resolveUrl(url, "login");
		// Guest login uses the login path with no name or password and with qk-guest set.
		return sendRequest(null, null, url, true);
	}

	public final InputStream openStream() throws IOException {
		// Throws NullPointerException if no request has run since reset.
		return connection.openInputStream();
	}

	/**
	 * 取得发送短信的电话号码
	 */
	public final int fetchSmsNumber() {
		reset();
		String url = PlatformApp.getParam("Lannetra-Host-Url");
		
		// The path is appended directly rather than resolved, so the host value needs a trailing
		// slash; no headers or body are sent.
		url += "down/smsnumber";
		
		try {
			connection = (BaseHttpConnection) LayoutHolder.openHttpConnection(url, 3, true);
			connection.setRequestMethod("POST");
			ret = connection.send();
		} catch (Exception e) {

		}
		return ret;
	}
}
