// STAND-IN GAME SERVER. This is not the product's server (which is not rebuilt); it is a plain
// stand-in that lets the app's code run locally. Protocol as the app's code sends and reads it:
// com.lannetra.io.ServerSession (login, reg, smsnumber), com.lannetra.net.event.EventPoller
// (keepalive), com.lannetra.launcher.TpuaUpdater (tpua), com.lannetra.ks.core.resource.ResourceManager
// and ScriptPackage (packages).
//
// Run with the JDK alone:  java stubs/GameServer.java [packagesDir]   (default stubs/packages)
// Listens on 127.0.0.1:8765, the JAD's Enable-HttpProxy: requests arrive as the path plus an
// X-Online-Host header. Every reply is computed from the request and the state held here:
// accounts, sessions, queued events, switches and the package folders.
//
// App paths: login (qk-guest: 1 = new guest account), reg, keepalive, down/smsnumber, tpua,
// packages ksp/down/<name>, down/ksp/<name>, game/<name> (or header qk-gameid), <name>.ksp, each
// zipped from <packagesDir>/<name>/ (the hall package also gets a generated list.txt), and any
// other file <packagesDir>/<path> or <packagesDir>/<any package>/<path>. The TPUA blob is a
// DataOutput UTF string, as ServerSession reads it. With the switch "invalidate" on, a login
// answers the client's cached package versions (its request body) with a BER "version" group.
// Admin paths (curl):
//   /admin/account?name=N&pwd=P                  add or change a registered account
//   /admin/set?KEY=VALUE...                      switches (empty value = off): upgrade upgradeinfo
//        upgradeurl prepay index smsnumber sendtime invalidate withdrawn (package names, comma-separated,
//        answered as missing although the hall still lists them) noguest (guest logins refused)
//   /admin/event?kind=ad&txt=T&color=0xRRGGBB&time=S               queue an ad (item/advertise)
//   /admin/event?kind=cache&url=U[&op=save|del][&ver=V](&pkg=NAME|&file=PATH|&data=TEXT)
//                                                                  queue a cache push (item/cachefile)
//   /admin/event?group=G&action=A&FIELD=VALUE...  queue event "G/A"; or group=G&name=K&FIELD=...
//        for "G/K". Values like 12 or 0x1F are sent as ints, others as strings.
//   /admin/state                                 show the state, with the requests served per app path
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {
    static final int PORT = 8765;
    static final int MAX_EVENTS = 127; // the BER root count is a signed byte
    static final SecureRandom random = new SecureRandom();

    static Path packages;
    static final Map<String, String> passwords = new TreeMap<>();
    static final Map<String, LocalDate> created = new TreeMap<>();
    static final Map<String, String> sessions = new TreeMap<>();   // session id -> account
    static final Map<String, Long> delivered = new TreeMap<>();    // session id -> last event id sent
    static final List<Event> events = new ArrayList<>();
    static long lastEventId = 0;
    static long sentUpTo = 0;  // the highest event id sent to any session; new sessions start here
    static int guests = 0;
    static final Map<String, String> switches = new TreeMap<>();
    static final Map<String, Integer> requests = new TreeMap<>();  // app path -> requests served

    /** A queued event: one root child of the keepalive BER body. */
    record Event(long id, String group, byte[] ber) {}

    public static void main(String[] args) throws IOException {
        packages = Paths.get(args.length > 0 ? args[0] : "stubs/packages").toAbsolutePath();
        switches.put("sendtime", "10");
        switches.put("smsnumber", "10658000");
        // A plain socket server rather than com.sun.net.httpserver, which would re-case the header
        // names; the app looks some of them up case-sensitively (e.g. qk-version).
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newCachedThreadPool();
        System.out.println("stand-in game server on 127.0.0.1:" + PORT + ", packages " + packages);
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> serve(socket));
        }
    }

    // ---------------------------------------------------------------- dispatch

    /** One request: header names are kept lower-case; the path has no leading "/". */
    record Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {}

    /** One request per connection, answered with Connection: close. */
    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
                if (h.indexOf(':') > 0)
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                    b.write(in.readNBytes(n));
                body = b.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            // through the gateway the target is a path; a direct request may name the whole URL
            String target = line[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int qm = target.indexOf('?');
            Request rq = new Request(line[0], (qm < 0 ? target : target.substring(0, qm)).replaceFirst("^/+", ""),
                    query(qm < 0 ? null : target.substring(qm + 1)), headers, body);
            Reply r;
            try {
                synchronized (GameServer.class) {
                    r = route(rq);
                }
            } catch (Exception e) {
                r = Reply.error("服务器错误: " + e);
            }
            System.out.println(rq.method + " /" + rq.path + " host=" + header(rq, "X-Online-Host") + " sid="
                    + header(rq, "qk-sessionid") + " -> " + r.describe());
            r.send(rq, socket.getOutputStream());
        } catch (Exception e) {
            System.out.println("bad request: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static Reply route(Request ex) throws IOException {
        String path = ex.path;
        byte[] body = ex.body;
        if (path.startsWith("admin/"))
            return admin(path.substring(6), ex.query);
        requests.merge(path, 1, Integer::sum);
        switch (path) {
            case "login": return login(ex, body, "1".equals(header(ex, "qk-guest")));
            case "reg": return register(ex, body);
            case "keepalive": return keepalive(ex);
            case "down/smsnumber": return Reply.ok().header("qk-smsnumber", smsNumber());
            case "tpua": return tpua(ex);
        }
        String name = packageName(ex, path);
        if (name != null) {
            if (!Files.isDirectory(packages.resolve(name)) || name.contains("..") || withdrawn(name))
                return Reply.error("没有这个程序包: " + name);
            byte[] pkg = packageStream(name);
            return Reply.ok().header("qk-version", version(pkg)).body(zip(name + ".ksp", pkg), "application/octet-stream");
        }
        Path file = findFile(path);
        if (file == null)
            return Reply.error("找不到文件: " + path);
        byte[] data = Files.readAllBytes(file);
        return Reply.ok().header("qk-version", version(data)).body(data, "application/octet-stream");
    }

    /** The package folder a path names, or null when the path names no package. */
    static String packageName(Request ex, String path) {
        if (path.startsWith("game/")) {
            String id = header(ex, "qk-gameid");
            return id != null && !id.isBlank() ? id : path.substring(5);
        }
        for (String prefix : new String[] { "ksp/down/", "down/ksp/" })
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0)
                return path.substring(prefix.length());
        if (path.endsWith(".ksp") && path.indexOf('/') < 0)
            return path.substring(0, path.length() - 4);
        return null;
    }

    static Path findFile(String path) throws IOException {
        if (path.isEmpty() || path.contains(".."))
            return null;
        Path direct = packages.resolve(path);
        if (Files.isRegularFile(direct))
            return direct;
        for (String name : packageNames()) {
            Path p = packages.resolve(name).resolve(path);
            if (Files.isRegularFile(p))
                return p;
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    static Reply register(Request ex, byte[] body) {
        String name = header(ex, "qk-name"), pwd = header(ex, "qk-pwd");
        if (name == null || pwd == null || name.isBlank() || pwd.isBlank())
            return Reply.error("请输入帐号和密码");
        if (passwords.containsKey(name))
            return Reply.error("帐号 " + name + " 已被注册");
        addAccount(name, pwd);
        return loggedIn(ex, body, name, false);
    }

    static Reply login(Request ex, byte[] body, boolean guest) {
        String name = header(ex, "qk-name"), pwd = header(ex, "qk-pwd");
        if (guest) {
            if (switches.containsKey("noguest"))
                return Reply.error("游客登录已关闭");
            do {
                name = "guest" + (++guests);
            } while (passwords.containsKey(name));
            addAccount(name, String.format("%06d", random.nextInt(1000000)));
            return loggedIn(ex, body, name, true);
        }
        if (name == null || pwd == null)
            return Reply.error("请输入帐号和密码");
        if (!passwords.containsKey(name))
            return Reply.error("帐号 " + name + " 不存在");
        if (!passwords.get(name).equals(pwd))
            return Reply.error("密码错误");
        return loggedIn(ex, body, name, false);
    }

    static void addAccount(String name, String pwd) {
        passwords.put(name, pwd);
        created.putIfAbsent(name, LocalDate.now());
    }

    /** The reply to a login or registration that succeeded. */
    static Reply loggedIn(Request ex, byte[] body, String name, boolean guest) {
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, name);
        delivered.put(sid, sentUpTo);
        Reply r = Reply.ok().header("qk-sessionid", sid)
                .header("qk-name", name)
                .header("qk-smsnumber", smsNumber())
                .header("qk-expiredate", created.get(name).plusYears(1).toString())
                .header("qk-tpuaurl", encode("http://" + serverHost(ex) + "/tpua"));
        if (guest)
            r.header("qk-pwd", passwords.get(name));
        String upgrade = switches.getOrDefault("upgrade", "0");
        r.header("qk-upgrade", upgrade);
        if (!"0".equals(upgrade)) {
            if (switches.containsKey("upgradeinfo"))
                r.header("qk-upgradeinfo", encode(switches.get("upgradeinfo")));
            if (switches.containsKey("upgradeurl"))
                r.header("qk-upgradeurl", switches.get("upgradeurl"));
        }
        if (switches.containsKey("prepay"))
            r.header("qk-prepay", switches.get("prepay"));
        if (switches.containsKey("index"))
            r.header("qk-index", switches.get("index"));
        if (switches.containsKey("invalidate"))
            r.body(staleEntries(body), "application/octet-stream");
        return r;
    }

    /**
     * The login body lists the client's cached entries (int n; n x (UTF key, byte 3, int version)).
     * Entries of packages whose version here differs are answered with a "version" group, which
     * makes the client drop them. Empty when nothing is stale.
     */
    static byte[] staleEntries(byte[] body) {
        List<byte[]> stale = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                in.readByte();
                String ver = String.valueOf(in.readInt());
                for (String name : packageNames())
                    for (String url : new String[] { "ksp/down/" + name, "down/ksp/" + name, "game/" + name, name + ".ksp" })
                        if (url.replace('.', '_').replace('/', '_').equals(key) && !ver.equals(version(packageStream(name))))
                            stale.add(Ber.table("ksp", Ber.str("url", url)));
            }
        } catch (IOException e) {
            // a short or empty body lists nothing more
        }
        if (stale.isEmpty())
            return new byte[0];
        return Ber.table("root", Ber.table("version", stale.toArray(new byte[0][])));
    }

    static Reply tpua(Request ex) throws IOException {
        String model = header(ex, "qk-phonemodel");
        if (model == null)
            return Reply.error("缺少 qk-phonemodel");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeUTF("Lannetra/1.0 (" + model + ")");
        return Reply.ok().body(out.toByteArray(), "application/octet-stream");
    }

    // ---------------------------------------------------------------- events

    static Reply keepalive(Request ex) {
        String sid = header(ex, "qk-sessionid");
        if (sid == null || !sessions.containsKey(sid))
            return Reply.error("未登录");
        long after = delivered.get(sid);
        String last = header(ex, "qk-lasteventid");
        if (last != null && last.matches("\\d+"))
            after = Long.parseLong(last);
        List<byte[]> out = new ArrayList<>();
        long lastId = after;
        for (Event e : events)
            if (e.id > after && out.size() < MAX_EVENTS) {
                out.add(e.ber);
                lastId = e.id;
            }
        delivered.put(sid, lastId);
        sentUpTo = Math.max(sentUpTo, lastId);
        Reply r = Reply.ok().header("qk-event", String.valueOf(out.size()));
        if (lastId > 0)
            r.header("qk-lasteventid", String.valueOf(lastId));
        if (!out.isEmpty())
            r.body(Ber.table("root", out.toArray(new byte[0][])), "application/octet-stream");
        return r;
    }

    // ---------------------------------------------------------------- admin

    static Reply admin(String what, Map<String, String> q) throws IOException {
        switch (what) {
            case "account": {
                String name = q.get("name"), pwd = q.get("pwd");
                if (name == null || pwd == null)
                    return Reply.text("need name and pwd\n");
                addAccount(name, pwd);
                return Reply.text("account " + name + " set\n");
            }
            case "set":
                for (Map.Entry<String, String> e : q.entrySet()) {
                    if (!List.of("upgrade", "upgradeinfo", "upgradeurl", "prepay", "index", "smsnumber", "sendtime", "invalidate", "withdrawn", "noguest").contains(e.getKey()))
                        return Reply.text("unknown switch " + e.getKey() + "\n");
                    if (e.getValue().isEmpty())
                        switches.remove(e.getKey());
                    else
                        switches.put(e.getKey(), e.getValue());
                }
                return Reply.text("switches " + switches + "\n");
            case "event":
                return queueEvent(q);
            case "state":
                return Reply.text("accounts " + passwords + "\nsessions " + sessions + "\ndelivered " + delivered
                        + "\nevents " + events.stream().map(e -> e.id + ":" + e.group).collect(Collectors.toList())
                        + "\nswitches " + switches + "\npackages " + packageNames() + "\nrequests " + requests + "\n");
        }
        return Reply.text("unknown admin path " + what + "\n");
    }

    static Reply queueEvent(Map<String, String> q) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>(q);
        String kind = fields.remove("kind");
        String group = fields.remove("group"), name = fields.remove("name");
        byte[] data = null;
        if ("ad".equals(kind)) {
            group = "item";
            name = "advertise";
        } else if ("cache".equals(kind)) {
            group = "item";
            name = "cachefile";
            fields.putIfAbsent("op", "save");
            String pkg = fields.remove("pkg"), file = fields.remove("file"), text = fields.remove("data");
            if (pkg != null)
                data = zip(pkg + ".ksp", packageStream(pkg));
            else if (file != null && findFile(file) != null)
                data = Files.readAllBytes(findFile(file));
            else if (text != null)
                data = text.getBytes(StandardCharsets.UTF_8);
            if ("save".equals(fields.get("op")) && data == null)
                return Reply.text("a cache save needs pkg, file or data\n");
            if (data != null)
                fields.putIfAbsent("ver", version(data));
        } else if (kind != null) {
            return Reply.text("unknown kind " + kind + "\n");
        }
        if (group == null || (name == null && !fields.containsKey("action")))
            return Reply.text("need kind, or group with action or name\n");
        List<byte[]> entries = new ArrayList<>();
        for (Map.Entry<String, String> f : fields.entrySet())
            entries.add(Ber.value(f.getKey(), f.getValue()));
        if (data != null)
            entries.add(Ber.bytes("data", data));
        byte[][] list = entries.toArray(new byte[0][]);
        byte[] ber = name == null ? Ber.table(group, list) : Ber.table(group, Ber.table(name, list));
        events.add(new Event(++lastEventId, group + "/" + (name == null ? fields.get("action") : name), ber));
        return Reply.text("queued event " + lastEventId + " " + events.get(events.size() - 1).group + "\n");
    }

    // ---------------------------------------------------------------- packages

    static List<String> packageNames() throws IOException {
        if (!Files.isDirectory(packages))
            return List.of();
        try (Stream<Path> s = Files.list(packages)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The package stream: int n; n x (UTF name, int length); then the files' bytes in that order.
     * The hall package also holds list.txt, one "url|title" line per other package with a main.ks.
     */
    static byte[] packageStream(String name) throws IOException {
        Path dir = packages.resolve(name);
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator)
                files.put(dir.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
        if (name.equals("hall")) {
            StringBuilder list = new StringBuilder();
            for (String other : packageNames()) {
                Path o = packages.resolve(other);
                if (other.equals(name) || !Files.isRegularFile(o.resolve("main.ks")))
                    continue;
                Path title = o.resolve("title.txt");
                String t = Files.isRegularFile(title) ? Files.readString(title).lines().findFirst().orElse(other).trim() : other;
                list.append("game/").append(other).append('|').append(t).append('\n');
            }
            files.put("list.txt", list.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(files.size());
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            out.writeUTF(f.getKey());
            out.writeInt(f.getValue().length);
        }
        for (byte[] data : files.values())
            out.write(data);
        return bytes.toByteArray();
    }

    static byte[] zip(String entry, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A content version: the CRC-32 of the bytes, as a non-negative int. */
    static String version(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return String.valueOf(crc.getValue() & Integer.MAX_VALUE);
    }

    // ---------------------------------------------------------------- helpers

    static boolean withdrawn(String name) {
        return List.of(switches.getOrDefault("withdrawn", "").split(",")).contains(name);
    }

    static String smsNumber() {
        return switches.getOrDefault("smsnumber", "");
    }

    static int sendTime() {
        return Integer.parseInt(switches.getOrDefault("sendtime", "10"));
    }

    /** The host the app asked for: X-Online-Host through the gateway, else Host; ":80" dropped. */
    static String serverHost(Request ex) {
        String host = header(ex, "X-Online-Host");
        if (host == null)
            host = header(ex, "Host");
        return host == null ? "127.0.0.1:" + PORT : host.replaceFirst(":80$", "");
    }

    static String header(Request ex, String name) {
        return ex.headers.get(name.toLowerCase());
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                if (kv.isEmpty())
                    continue;
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return q;
    }

    /** One reply: qk-code, qk-sessionid, qk-sendtime, qk-length and Content-Length on each. */
    static final class Reply {
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String type = "application/octet-stream";
        boolean plain;

        static Reply ok() {
            return new Reply().header("qk-code", "1");
        }

        static Reply error(String message) {
            return new Reply().header("qk-code", "2").header("qk-error", encode(message))
                    .body(message.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        }

        static Reply text(String s) {
            Reply r = new Reply().body(s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
            r.plain = true;
            return r;
        }

        Reply header(String k, String v) {
            headers.put(k, v);
            return this;
        }

        Reply body(byte[] b, String contentType) {
            body = b;
            type = contentType;
            return this;
        }

        String describe() {
            return plain ? new String(body, StandardCharsets.UTF_8).trim()
                    : headers.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" ")) + " body=" + body.length;
        }

        void send(Request rq, OutputStream out) throws IOException {
            if (!plain) {
                String sid = GameServer.header(rq, "qk-sessionid");
                if (sid != null)
                    headers.putIfAbsent("qk-sessionid", sid);
                headers.put("qk-sendtime", String.valueOf(sendTime()));
                headers.put("qk-length", String.valueOf(body.length));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length)
                    .append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }
    }

    /** BER writer, the layout BerDecoder reads: tag, key (tag 7, 1-byte length), value. */
    static final class Ber {
        static byte[] key(String k) {
            byte[] b = k.getBytes(StandardCharsets.UTF_8);
            return cat(new byte[] { 7, (byte) b.length }, b);
        }

        static byte[] table(String name, byte[]... entries) {
            return cat(new byte[] { 9 }, key(name), new byte[] { (byte) entries.length }, cat(entries));
        }

        static byte[] str(String k, String v) {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            if (b.length <= 255)
                return cat(new byte[] { 7 }, key(k), new byte[] { (byte) b.length }, b);
            return cat(new byte[] { 8 }, key(k), new byte[] { (byte) (b.length >> 8), (byte) b.length }, b);
        }

        static byte[] bytes(String k, byte[] data) {
            int n = data.length;
            return cat(new byte[] { 10 }, key(k), new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n }, data);
        }

        /** 12 and 0x1F become int32 (tag 3); anything else a string. */
        static byte[] value(String k, String v) {
            try {
                long n = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : v.matches("-?\\d{1,10}") ? Long.parseLong(v) : Long.MIN_VALUE;
                if (n >= Integer.MIN_VALUE && n <= 0xFFFFFFFFL) {
                    int i = (int) n;
                    return cat(new byte[] { 3 }, key(k), new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i });
                }
            } catch (NumberFormatException e) {
                // not a number: a string
            }
            return str(k, v);
        }

        static byte[] cat(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] p : parts)
                out.writeBytes(p);
            return out.toByteArray();
        }
    }
}
