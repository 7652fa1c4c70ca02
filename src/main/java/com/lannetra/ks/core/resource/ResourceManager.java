/*
 * Loads script packages and single resource files from an application asset, the RmsCache record
 * store or HTTP, and serves their bytes by name. fetch picks the source, retries on some failures,
 * saves network downloads to RmsCache, then either stores one file or passes the stream to
 * loadPackage, which unpacks every PackageFile into entries. getBytes and openStream look names up
 * in entries, trying other name forms and fetching baseUrl or the path itself when bytes are
 * missing. loadImage and cache keep decoded objects behind weak references in cachedObjects and
 * mark the name in entries with placeholder. The data field carries bytes between the steps of one
 * fetch attempt and is cleared after every attempt, leaving a copy in lastData.
 */
package com.lannetra.ks.core.resource;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.io.LannetraException;
import com.lannetra.log.Logger;
import com.lannetra.log.StringUtils;
import com.lannetra.net.http.util.ArchiveReader;
import com.lannetra.net.http.util.HttpRequest;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.net.http.util.UrlDecoder;
import com.game.LannetraApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.graphics.Image;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceManager implements ResourceProvider {

    static {
        // Only requests the logger named "Package" when the class loads; the returned instance is
        // not kept.
        Logger.getLogger("Package");
    }

    /**
     * Header of the most recently unpacked package; getBytes searches its files array, so it stays
     * null until loadPackage has run.
     */
    private ScriptPackage index;
    private String baseUrl;
    /**
     * Set while a fetch attempt reads from RMS or the network, and set back to null in the finally
     * block after every attempt.
     */
    private byte[] data; // 当前执行的脚本
    /**
     * Starts as an empty array so getData never returns null before the first load.
     */
    private byte[] lastData = new byte[0]; // 最后读到的数据, 出错时显示
    private ProgressListener progressListener;
    private String lastError;
    /**
     * 代表执行完脚本后加载的资源文件
     */
    private Hashtable entries; // 内存中缓存的文件
    /**
     * Values are WeakReference wrappers made by cache(), so cached images can be reclaimed and
     * getCache then returns null.
     */
    private Hashtable cachedObjects; // Cache Objects
    /**
     * Failed attempts in the current fetch loop; reset to 0 on success or when fetch gives up.
     */
    private int retryCount = 0;
    /**
     * Sentinel stored in entries; compared by identity only.
     */
    private Object placeholder = new Object();

    public ResourceManager(String baseUrl) {
        this.baseUrl = baseUrl;
        this.entries = new Hashtable();
        this.cachedObjects = new Hashtable();
        this.lastError = "";
    }

    /**
     * @param is 包数据流
     * @param length 数据长度, 用于计算进度
     * @throws IOException
     * @throws RecordStoreFullException
     */
    private void loadPackage(InputStream is, int length) throws IOException, RecordStoreFullException {
        // 先解码:
        byte[] decData = new XorStreamDecoder((byte) 0).decode(is);
        // The decoded bytes are opened as an archive; when it holds exactly one name, that
        // member's bytes replace the package bytes, otherwise the decoded bytes are parsed as they
        // are.
        ArchiveReader archive = new ArchiveReader(decData);

        InputStream dis = new ByteArrayInputStream(decData);
        Vector nameSet = archive.getNames();
        if (nameSet.size() == 1) {
            decData = archive.getData((String) nameSet.firstElement());
            dis = new ByteArrayInputStream(decData);
        }

        index = new ScriptPackage();
        DataInputStream stream = new DataInputStream(dis);

        // The header is read first and the files are then unpacked one after another from the same
        // stream, so unpack must run in header order.
        index.read(stream);
        // Scales unpacked byte counts to the stream length used for progress. Example: 2000
        // decoded bytes from a 1000-byte stream give 100/2000*1000/100 = 0.5, so a 400-byte file
        // adds 200.
        double dataRateRatio = 100d / decData.length * length / 100d; // 读取data比率
        for (int i = 0; i < index.files.length; i++) {
            PackageFile scriptFile = index.files[i];
            scriptFile.unpack(stream);
            if (progressListener != null) {
                progressListener.setProgress(progressListener.getProgress() + (int) (scriptFile.length * dataRateRatio));
            }
            // A later file with the same name replaces the earlier one.
            entries.put(scriptFile.name, scriptFile);
        }

        // Setting the maximum here covers what the int casts above lose to rounding.
        if (progressListener != null) {
            progressListener.setProgress(progressListener.getMaxProgress());
        }
    }

    /**
     * 通过URL抓取脚本
     *
     * @param packageURL
     * @return
     * @throws IOException
     */
    private boolean fetch(String packageURL) throws IOException {
        // 如果存在该地址的对象, 则直接返回
        while (packageURL != null) {
            // Each loop pass is one attempt; a name that already holds a PackageFile returns true
            // with no reading, while a placeholder entry is fetched again.
            if (entries.get(packageURL) != null && entries.get(packageURL) != placeholder) {
                return true;
            }

            InputStream is = null;
            HttpRequest conn = null;
            int length = -1;
            // A URL without "://" is tried first as an application asset; openAppStream returns
            // null on failure, which lets the RMS and HTTP branches below run.
            if (packageURL.indexOf("://") == -1) {
                is = openAppStream(packageURL);
            }
            boolean isFromNetwork = false;
            boolean retry = false; // 出错后是否重新尝试

            String contentType = null;
            RmsCache rms = RmsCache.getInstance();
            try {
                String scriptVersion = "0";
                if (data != null) {
                    is = new ByteArrayInputStream(data);
                }
                if (is == null) {
                    // >> 尝试从Rms读取
                    if (rms.isCached(packageURL)) {
                        // The cached copy's version is kept so it can be reused if this attempt
                        // saves again.
                        data = rms.readData(packageURL);
                    }
                    if (data != null && data.length > 0) {
                        // RMS中已有
                        is = new ByteArrayInputStream(data);
                        length = data.length;
                        scriptVersion = rms.getEntry(packageURL).getVersion();
                    }
                }
                // << RMS 读取结束.
                // 如果通过RMS尝试读取仍然没成功
                if (is == null) {
                    if (packageURL.indexOf("://") == -1) {
                        // Relative names are resolved against the "Lannetra-Host-Url" parameter
                        // before the request.
                        packageURL = HttpStreams.resolveUrl(PlatformApp.getParam("Lannetra-Host-Url"), packageURL);
                    }
                    conn = new HttpRequest();

                    Hashtable requestHeaders = new Hashtable();
                    // 读取HTTP头
                    Hashtable responsHeaders = new Hashtable();

                    // 自动加一个Qeekoo ID 头.
                    if (packageURL.startsWith(HttpRequest.getGamePrefix())) {
                        // A URL that is only the game prefix has no id; the exception reaches the
                        // generic handler, where contentType is still null, so fetch returns
                        // false.
                        if (packageURL.length() <= HttpRequest.getGamePrefix().length()) {
                            throw new IllegalArgumentException("Missing GAME-ID in URL:" + packageURL);
                        }
                        // The id starts one character after the prefix, so prefix + "/abc" yields
                        // "abc".
                        String lannetraId = packageURL.substring(HttpRequest.getGamePrefix().length() + 1);

                        if (!requestHeaders.containsKey("qk-gameid")) {
                            requestHeaders.put("qk-gameid", lannetraId);
                        }
                    }
                    // Codes 1 and 200 carry content; 2 or Integer.MIN_VALUE store the decoded
                    // "qk-error" header in lastError; every other code returns false without
                    // retrying.
                    int httpCode = conn.request(packageURL, requestHeaders, responsHeaders);
                    // 只有在获取的HTTP Code是1或200时才读取内容
                    if (httpCode == 1 || httpCode == 200) {
                        length = (int) conn.getContentLength();
                        // 读取HTTP
                        conn.getHeader("qk-length");
                        contentType = conn.getHeader("Content-Type");
                        is = conn.openInputStream();
                        // Read from the map filled by request(), defaulting to "0" when the server
                        // sends none.
                        scriptVersion = (String) responsHeaders.get("qk-version");
                        if (scriptVersion == null) {
                            scriptVersion = "0";
                        }
                    } else if (httpCode == 2 || httpCode == Integer.MIN_VALUE) {
                        lastError = UrlDecoder.decode(conn.getHeader("qk-error"));
                        return false;
                    } else {
                        return false;
                    }
                    if (is != null) {
                        isFromNetwork = true; // 是从网络载入
                    }
                }

                if (progressListener != null) {
                    // Network loads reserve one share for the download, a tenth for the RMS save
                    // and one for unpacking: 1000 bytes give 1000 + 100 + 1000 = 2100.
                    progressListener.setMaxProgress(isFromNetwork ? ((length) + (length / 10) + length) : length);
                }

                // 读取完成,
                if (is != null) {
                    if (isFromNetwork) {
                        // Any older cached copy is dropped before the new download is stored.
                        rms.removeData(packageURL);
                        // 尝试出错3次
                        if (retryCount > 3) {
                            // After more than three failed attempts the counter resets and fetch
                            // returns false.
                            retryCount = 0;
                            return false;
                        }
                        // 第3次重试时直接使用网络流, 不保存到RMS
                        if (retryCount <= 2) {
                            // 出错2次以上网络重新下载
                            if (retryCount > 1) {
                                // Runs only when retryCount is exactly 2; at 3 this whole block is
                                // skipped and the raw network stream is parsed without saving to
                                // RMS.
                                rms.clearTemporary();
                            }
                            if (data == null) {
                                data = HttpStreams.readFully(is, length, progressListener);
                            }
                            // 关闭HTTP流
                            is.close();
                            // A short read is raised as RecordStoreFullException so the handler
                            // below counts a retry; for example 4200 bytes read of a declared
                            // 5000.
                            if (data == null || data.length != length) {
                                throw new RecordStoreFullException("Content Length is Not matches ! readed:" + (data == null ? 0 : data.length) + "//"
                                        + length);
                            } else {
                                // After saving with its version, progress gains the length/10
                                // share reserved in the maximum.
                                rms.saveData(packageURL, data, scriptVersion);
                                if (progressListener != null) {
                                    progressListener.setProgress(progressListener.getProgress() + (length / 10));
                                }
                            }
                            if (data == null) {
                                throw new RecordStoreFullException("RMS Full!");
                            }
                            is = new ByteArrayInputStream(data);
                        }
                    } // END FROM
                    // 网络
                    if (is != null) {
                        // The text after the last '/' decides the handling: "img/a.png" is stored
                        // as one file, while "main.ksp" or "main" is unpacked as a package.
                        String name = packageURL.substring(packageURL.lastIndexOf('/') + 1);
                        if (name.indexOf(".") != -1 && !name.endsWith(".ksp")) {
                            String key = packageURL;
                            // Stripping the host prefix keys the file by the relative name that
                            // getBytes is later asked for.
                            if (packageURL.startsWith(PlatformApp.getParam("Lannetra-Host-Url"))) {
                                key = packageURL.substring(PlatformApp.getParam("Lannetra-Host-Url").length());
                            }
                            PackageFile scriptFile = new PackageFile(key);
                            scriptFile.data = HttpStreams.readFully(is, length, progressListener);
                            entries.put(key, scriptFile);
                        } else {
                            loadPackage(is, length);
                        }
                    } else {
                        throw new LannetraException("InputStream is Nil");
                    }
                }
            } catch (RecordStoreFullException e) {
                // A full record store, a length mismatch and an EOFException all count one attempt
                // and loop again.
                retryCount++;
                retry = true;
            } catch (EOFException e) {
                retryCount++;
                retry = true;
            } catch (Exception e) {
                lastError += e.toString();
                // WAP 1.0 Portal 时重新尝试, 其它错误直接返回
                if (contentType == null || contentType.indexOf("text/vnd.wap.wml") == -1) {
                    RmsCache.getInstance().clearTemporary();
                    return false;
                }
                retry = true;
            } catch (OutOfMemoryError e) {
                // 内存不足时按成功处理
            } finally {
                // 释放资源
                if (is != null) {
                    // Streams are closed quietly on every path, including the return statements
                    // inside the try.
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                    }
                }
                if (data != null) {
                    // Kept in lastData so getData can show the bytes even after a failed attempt.
                    lastData = data;
                }
                data = null;
            }
            if (!retry) {
                // 处理成功
                retryCount = 0;
                return true;
            }
            RmsCache.getInstance().clearTemporary();
            // 缓存或应用目录中的数据每次读到的都相同, 同样只尝试出错3次
            if (!isFromNetwork && retryCount > 3) {
                // Asset and RMS sources give the same bytes each time, so their retries stop here;
                // network retries stop at the check inside the try.
                retryCount = 0;
                return false;
            }
        }
        return false;
    }

    /**
     * 通过路径获取字节数组
     *
     * @param url
     * @return
     */
    private synchronized byte[] getBytes(String url) {
        try {
            // Lookup order is the exact url, then the url without its first "/", then that name
            // with ".ks" appended: "/title" tries "/title", "title", "title.ks".
            Object entry = entries.get(url);
            String name = null;
            if (entry == null) {
                if (url.startsWith("/")) {
                    name = StringUtils.replaceFirst(url, "/", "");
                } else {
                    name = url;
                }
                synchronized (entries) {
                    entry = entries.get(name);
                }
            } else {
                name = url;
            }
            // A PackageFile's bytes are returned as stored and may be null.
            if (entry instanceof PackageFile) {
                return ((PackageFile) entry).data;
            }
            if (entry == null) {
                // 若找不到该文件
                // 则在末尾加上脚本扩展名:
                if (!name.endsWith(".ks")) {
                    name += ".ks";
                }
                synchronized (entries) {
                    entry = entries.get(name);
                }
                if (entry instanceof PackageFile) {
                    return ((PackageFile) entry).data;
                }
            }

            // Reached when the entry is placeholder; the package header is searched by
            // case-insensitive name.
            if (entry != null) {
                // 从分包中找具体的文件偏移
                PackageFile pf = null;
                for (int i = 0; i < index.files.length; i++) {
                    if (index.files[i].name.equalsIgnoreCase(name)) {
                        pf = index.files[i];
                        break;
                    }
                }
                if (pf != null) {
                    byte[] dat = pf.data;
                    // Missing bytes trigger a reload of baseUrl and one recursive lookup by the
                    // same name.
                    if (dat == null && fetch(baseUrl)) {
                        dat = this.getBytes(name);
                    }
                    return dat;
                }

            }
        } catch (Exception e) {
            // Any exception, such as index still being null, yields null.
            return null;
        }
        return null;
    }

    /**
     * 从应用程序目录读取
     *
     * @param packageURL
     * @return
     */
    private static InputStream openAppStream(String packageURL) {
        // Failures are printed and give null, sending fetch on to RMS and HTTP.
        InputStream is = null;
        try {
            is = LannetraApp.openAsset(packageURL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return is;
    }

    public final void setListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public final void cache(String name, Object obj) {
        WeakReference ref;
        synchronized (cachedObjects) {
            // 如果已存在, 则不替换
            ref = (WeakReference) cachedObjects.get(name);
            // A live reference is kept, so a second object under the same name is ignored while
            // the first is reachable.
            if (ref == null || ref.get() == null) {
                ref = new WeakReference(obj);
                cachedObjects.put(name, ref);
            }
        }
        synchronized (entries) {
            // Only names already in entries are replaced; fetch then reloads them and getBytes
            // searches the package header.
            if (entries.containsKey(name)) {
                entries.put(name, placeholder);
            }
        }
    }

    public final boolean load(String url) throws IOException {
        // True when the resource was already present or an attempt succeeded.
        return fetch(url);
    }

    public final byte[] getData() {
        // Bytes from the last fetch attempt, successful or not.
        return lastData;
    }

    @Override
    public final Object getCache(String name) {
        synchronized (cachedObjects) {
            Object obj = cachedObjects.get(name);
            // Returns null when the name was never cached or the object has been collected.
            if (obj instanceof WeakReference) {
                return ((WeakReference) obj).get();
            } else {
                return obj;
            }
        }

    }

    public final String getLastError() {
        return lastError;
    }

    /*
     * 加载图片
     */
    @Override
    public final Image loadImage(String path) {
        // The cache is checked first; a miss decodes from openStream and caches the result, while
        // an IOException is printed and null returned.
        Image image = (Image) getCache(path);

        if (image == null) {
            InputStream is = openStream(path);
            if (is != null) {
                try {
                    image = Image.createFromStream(is);
                    is.close();
                    // 缓存
                    cache(path, image);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return image;
    }

    /**
     * 打开指定的文件
     */
    @Override
    public final synchronized InputStream openStream(String path) {
        InputStream is = null;
        // On a miss, a path not ending in ".ks" is fetched as a URL and looked up again, so
        // "bg.png" may trigger a network load; exceptions are swallowed and null returned.
        byte[] data = getBytes(path);
        if (data != null) {
            is = new ByteArrayInputStream(data);
        } else {
            // 如果不是脚本, 此处有可能执行网络
            // 加载... > 地址
            String script = path;
            if (script != null && !script.endsWith(".ks")) {
                try {
                    if (fetch(script)) {
                        data = getBytes(script);
                    }
                    if (data != null) {
                        is = new ByteArrayInputStream(data);
                    }
                } catch (Exception ex) {
                }
            }
        }
        return is;
    }
}
