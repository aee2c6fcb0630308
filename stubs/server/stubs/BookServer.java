package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import proto.MemberResult;
import proto.Packet;
import proto.ReaderConfig;
import proto.TopListMessage;

/**
 * Stand-in for the book and community servers that can't be had (books.example, api.books.example,
 * api.catalog.example, m.search.example, discovery.portal.example, community.partner.example,
 * www.partner.example, s.stats.example, m.feedback.example). It listens on 127.0.0.1:80 and :443
 * (the ports the URLs name; stubs/hosts points the names here) and answers, from stubs/data/library.json
 * and what was posted since, in the JSON, protobuf, text or HTML that each caller of the reader parses.
 * The https key is stubs/data/server.p12 (password "stubserver"; clients trust it as their trust store), made by:
 * keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12 -keystore server.p12
 * -storepass stubserver -dname CN=books.example -ext SAN=dns:books.example,dns:api.books.example,dns:api.catalog.example,
 * dns:m.search.example,dns:discovery.portal.example,dns:community.partner.example,dns:www.partner.example,
 * dns:s.stats.example,dns:m.feedback.example,dns:uc.example
 */
public class BookServer implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static HttpServer http;
    private static HttpsServer https;
    private static BookServer instance;
    private static stubserver.AccountServer accounts;
    private final JsonObject lib;
    private final List<String> stored = new ArrayList<>();
    private final Map<String, JsonObject> members = new HashMap<>();
    private final Map<String, byte[]> heads = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Set<String> marks = new HashSet<>();
    private final String dataDir;
    private final Map<String, Map<String, JsonObject>> shelves = new HashMap<>();

    BookServer(String dataDir) throws IOException {
        this.dataDir = dataDir;
        lib = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataDir, "library.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonObject o : list(lib, "books", null)) {
            o.add("tags", tagObjects(o.getAsJsonArray("tags")));
        }
        for (JsonObject o : list(lib, "booklists", null)) {
            o.add("tags", tagObjects(o.getAsJsonArray("tags")));
        }
    }

    /** Starts the server (it runs until the process is ended); the optional argument names the data directory (default stubs/data). */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/data");
    }

    public static void start() throws Exception {
        start("stubs/data");
    }

    public static synchronized void start(String dataDir) throws Exception {
        if (http != null) {
            return;
        }
        instance = new BookServer(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", instance);
        // The location server's handler shares port 80 with this one
        HttpHandler location = new stubserver.LocationServer(dataDir + "/location-hotspots.csv");
        http.createContext("/api/position", location);
        http.createContext("/position", location);
        // The sign-in server's handler too (passport.example, http only)
        accounts = new stubserver.AccountServer();
        http.createContext("/request", accounts);
        http.createContext("/headshot/", accounts);
        http.start();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dataDir + "/server.p12")) {
            ks.load(in, "stubserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubserver".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", instance);
        https.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    /** The sign-in stand-in mounted on /request and /headshot/ (its captchas and SMS texts for tests). */
    public static synchronized stubserver.AccountServer accounts() {
        return accounts;
    }

    /** What the reader sent to be kept (statistics, crash reports, reports), one "path?query" line each. */
    public static synchronized List<String> stored() {
        return instance == null ? new ArrayList<>() : new ArrayList<>(instance.stored);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), p);
        }
        Object reply;
        try {
            synchronized (BookServer.class) {
                reply = route(ex.getRequestURI().getPath(), p, body, ex.getRequestURI().getRawQuery());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = obj("errno", 500, "data", String.valueOf(e));
        }
        byte[] out;
        if (reply == null) {
            out = "not found".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        } else if (reply instanceof byte[]) {
            out = (byte[]) reply;
            ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".png") ? "image/png" : "application/x-protobuf");
        } else {
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
            String s = reply.toString();
            ex.getResponseHeaders().set("Content-Type", reply instanceof JsonElement ? "application/json; charset=utf-8"
                    : s.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String path, Map<String, String> p, byte[] body, String query) {
        switch (path) {
            case "/app/index.php":
                return app(p, body, path + "?" + query);
            case "/api/search/appNovelContentByCid":
                return content(p);
            case "/api/search/appNovelRecommand":
                return recommend(p);
            case "/api/search/appNovelComments":
                return reviews(p);
            case "/api/search/appNovelAuthorBooks":
                return obj("errno", 0, "data", metas(books(b -> s(b, "author").equals(p.get("q")))));
            case "/suggest/novel":
                return obj("result", suggest(p.get("kw")));
            case "/suggest/mso":
                return obj("errno", 0, "data", obj("sug", suggest(p.get("kw"))));
            case "/s":
                // m.baidu.com, the second engine of search all, asks with word=; the others with q=
                return p.containsKey("word") ? sitePage(p.get("word")) : bookPage("Results for " + p.get("q"), search(p.get("q")));
            case "/mhtml/msearch_novel_update.json":
            case "/novel/crash.htm":
                stored.add(path + "?" + query);
                return path.endsWith(".json") ? obj("errno", 0) : "ok";
            case "/sdk/report":
                // s.stats.example: the statistics agent posts its queued records as a JSON array
                stored.add(path + "?" + JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray());
                return obj("errno", 0);
            case "/novel/nearby.php":
                return nearby(p);
            case "/novel/member.php":
                return account(p);
            case "/novel/upload.php":
                heads.put(p.get("uid"), body);
                return obj("errno", 0, "data", obj("url", "http://books.example/head/" + p.get("uid") + ".png"));
            case "/xst/topBookReviewList":
                return obj("errno", 0, "data", reviewList(r -> s(r, "gid").equals(p.get("zone")) && i(r, "pid") == 0, true, 0, num(p.get("limit"), 3)));
            case "/xst/notification":
                return notification(p);
            case "/member/appModifyExp":
            case "/member/appGetMemberInfo":
                return member(p);
            case "/qhApi/getUS":
                // et is the token that the app then sends to /modify as s: the nickname and avatar kept for it
                JsonObject us = profiles.getOrDefault(p.getOrDefault("et", ""), obj("name", "", "avatar", ""));
                return obj("errno", 0, "data", obj("eq", p.get("eq"), "et", p.get("et"), "avatar", s(us, "avatar"), "nickname", s(us, "name")));
            case "/modify":
                return modify(p);
            case "/mbook/index.php":
                return "search".equals(p.get("a")) ? bookPage("Results for " + p.get("q"), search(p.get("q")))
                        : "<html><body><h1>Statement</h1><p>The books are provided by their sites; this reader only shows them.</p></body></html>";
            default:
                return file(path, p);
        }
    }

    private Object app(Map<String, String> p, byte[] body, String request) {
        String c = p.getOrDefault("c", ""), a = p.getOrDefault("a", "");
        switch (c) {
            case "Search":
                if ("search".equals(a)) {
                    List<JsonObject> found = search(p.get("q"));
                    return obj("errno", 0, "total", found.size(), "data", metas(page(found, p.get("s"), p.get("n"))));
                }
                return p.containsKey("q") ? category(p) : obj("errno", 0, "data", lib.get("hot_tags"));
            case "Feedback":
                if ("wantBook".equals(a)) {
                    JsonObject b = book(p.get("bid"));
                    b.addProperty("likenum", i(b, "likenum") + 1);
                }
                stored.add(request);
                return obj("errno", 0);
            case "Suggest":
                Set<String> tags = new HashSet<>(List.of(p.getOrDefault("tags", "").split(",")));
                List<JsonObject> found = books(b -> tags.contains(s(b, "classify")));
                List<JsonObject> metas = metas(found);
                metas.forEach(m -> m.addProperty("from", s(m, "classify")));
                return obj("errno", 0, "data", metas);
            case "WapBookIntro":
                return intro(p);
            case "WapChapterList":
            case "ChapterList":
                return chapterList(p);
            case "ChangeSource":
                return changeSource(p);
            case "Version":
                return version(p.get("versionName"));
            case "Config":
                return config(body);
            case "Top":
                return top(p);
            case "Download":
                // plugins.example (m=Home, a=plugin): a plug-in's file by its name, from the data's plugins/
                return plugin(p.get("name"));
            case "BookShelf":
                return shelf(p);
            case "Ebook":
                List<JsonObject> ebooks = search(p.get("q"));
                return obj("errno", 0, "total", ebooks.size(), "data", page(ebooks, p.get("s"), p.get("n")).stream().map(this::ebook).collect(Collectors.toList()));
            default:
                return "Community".equals(p.get("m")) ? community(c, a, p, request) : htmlPage(c, p);
        }
    }

    // ----- books, chapters and sources

    private List<JsonObject> search(String q) {
        String field = "name", kw = q == null ? "" : q;
        if (kw.matches("\\w+:\\(.*\\)")) {
            field = kw.substring(0, kw.indexOf(':'));
            kw = kw.substring(kw.indexOf('(') + 1, kw.length() - 1);
        }
        String f = field, k = kw.toLowerCase();
        return books(b -> (f.equals("tags") ? String.join(",", names(b.getAsJsonArray("tags"))) : s(b, f.equals("author") ? "author" : "name"))
                .toLowerCase().contains(k));
    }

    private List<JsonObject> suggest(String kw) {
        String k = kw == null ? "" : kw.toLowerCase();
        Set<String> seen = new LinkedHashSet<>();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : books(x -> true)) {
            if (s(b, "name").toLowerCase().contains(k) && seen.add(s(b, "name"))) {
                out.add(obj("word", s(b, "name"), "id", s(b, "bid"), "category", "name"));
            }
            if (s(b, "author").toLowerCase().contains(k) && seen.add(s(b, "author"))) {
                out.add(obj("word", s(b, "author"), "id", "", "category", "author"));
            }
            for (String t : names(b.getAsJsonArray("tags"))) {
                if (t.toLowerCase().contains(k) && seen.add(t)) {
                    out.add(obj("word", t, "id", "", "category", "tag"));
                }
            }
        }
        return out;
    }

    private JsonObject intro(Map<String, String> p) {
        JsonObject b = book(p.get("bid"));
        if (b == null) {
            return obj("errno", 11);
        }
        JsonObject src = source(b, p.get("mysite"));
        JsonObject r = meta(b, src);
        r.addProperty("errno", 0);
        r.add("book", meta(b, src));
        r.addProperty("likenum", i(b, "likenum"));
        r.addProperty("isfilter", false);
        r.addProperty("filterType", 0);
        r.add("sources", GSON.toJsonTree(sources(b)));
        r.add("ebooks", obj("total", 1, "data", List.of(ebook(b))));
        return r;
    }

    private JsonObject chapterList(Map<String, String> p) {
        JsonObject b = book(p.get("bid"));
        if (b == null) {
            return obj("errno", 11);
        }
        String site = p.getOrDefault("site", "").isEmpty() ? p.get("mysite") : p.get("site");
        JsonObject src = source(b, site);
        int last = s(src, "site").equals(p.get("mysite")) ? num(p.get("mylastcidx"), -1) + 1 : 0;
        List<JsonObject> chapters = new ArrayList<>();
        for (int x = last + 1; x <= b.getAsJsonArray("chapters").size(); x++) {
            chapters.add(chapter(b, src, x));
        }
        JsonObject meta = meta(b, src);
        meta.addProperty("read_mode", num(p.get("read_mode"), 0) < 0 ? 0 : num(p.get("read_mode"), 0));
        return obj("errno", 0, "data", obj("book", meta, "sid", s(src, "sid"), "site", s(src, "site"), "reading_chn", num(p.get("mycidx"), -1),
                "only_newest", last > 0 ? 1 : 0, "chapters", chapters));
    }

    private JsonObject content(Map<String, String> p) {
        JsonObject b = book(p.get("bid"));
        List<JsonObject> out = new ArrayList<>();
        for (String cid : p.getOrDefault("cid", "").split(",")) {
            int u = cid.lastIndexOf('_');
            int x = u < 0 ? 0 : num(cid.substring(u + 1), 0);
            if (b == null || x < 1 || x > b.getAsJsonArray("chapters").size()) {
                out.add(obj("cid", cid, "title", "", "content", "", "url", ""));
            } else {
                JsonObject ch = chapter(b, source(b, cid.substring(0, u)), x);
                ch.addProperty("content", s(b.getAsJsonArray("chapters").get(x - 1).getAsJsonObject(), "text"));
                out.add(ch);
            }
        }
        return obj("errno", 0, "data", obj("err_code", 0, "chapter", out));
    }

    private JsonObject changeSource(Map<String, String> p) {
        JsonObject b = book(p.get("bid"));
        if (b == null) {
            return obj("errno", 11);
        }
        int x = num(p.get("mycidx"), -1) + 1;
        for (int k = 1; x == 0 && k <= b.getAsJsonArray("chapters").size(); k++) {
            if (s(b.getAsJsonArray("chapters").get(k - 1).getAsJsonObject(), "title").equals(p.get("mytitle"))) {
                x = k;
            }
        }
        List<JsonObject> sites = new ArrayList<>();
        for (JsonElement src : b.getAsJsonArray("sources")) {
            if (x >= 1 && x <= b.getAsJsonArray("chapters").size()) {
                sites.add(chapter(b, src.getAsJsonObject(), x));
            }
        }
        return obj("errno", 0, "sites", sites, "sources", sources(b));
    }

    private JsonObject chapter(JsonObject b, JsonObject src, int x) {
        String title = s(b.getAsJsonArray("chapters").get(x - 1).getAsJsonObject(), "title");
        return obj("cid", s(src, "sid") + "_" + x, "cidx", String.valueOf(x - 1), "title", title, "site", s(src, "site"),
                "url", "http://" + s(src, "site") + "/site/" + s(src, "sid") + "/" + s(b, "bid") + "/" + x + ".html",
                "size", s(b.getAsJsonArray("chapters").get(x - 1).getAsJsonObject(), "text").length());
    }

    private List<JsonObject> sources(JsonObject b) {
        int n = b.getAsJsonArray("chapters").size();
        String last = s(b.getAsJsonArray("chapters").get(n - 1).getAsJsonObject(), "title");
        return list(b, "sources", null).stream().map(src -> obj("site_name", s(src, "site_name"), "sid", s(src, "sid"), "site", s(src, "site"),
                "last_chapter_title", last, "chapter_count", n, "update_time", i(b, "uptime"))).collect(Collectors.toList());
    }

    private JsonObject source(JsonObject b, String siteOrSid) {
        for (JsonObject src : list(b, "sources", null)) {
            if (s(src, "site").equals(siteOrSid) || s(src, "sid").equals(siteOrSid)) {
                return src;
            }
        }
        return b.getAsJsonArray("sources").get(0).getAsJsonObject();
    }

    /** Book meta under every key the reader's parsers read (search, top lists, shelves, chapter lists). */
    private JsonObject meta(JsonObject b, JsonObject src) {
        JsonArray ch = b.getAsJsonArray("chapters");
        String last = s(ch.get(ch.size() - 1).getAsJsonObject(), "title");
        JsonObject m = obj("id", s(b, "bid"), "bid", s(b, "bid"), "name", s(b, "name"), "author", s(b, "author"), "desc", s(b, "desc"),
                "classify", s(b, "classify"), "cover", "http://books.example/cover/" + s(b, "bid") + ".png", "status", i(b, "status"),
                "nch", ch.size(), "newest_title", last, "uptime", i(b, "uptime"), "collect", i(b, "collect"), "pvnum", i(b, "pvnum"),
                "future", i(b, "future"), "is_global", 1, "read_mode", 0);
        src = src == null ? source(b, null) : src;
        m.addProperty("sid", s(src, "sid"));
        m.addProperty("site", s(src, "site"));
        m.addProperty("site_bid", s(src, "sid") + "-" + s(b, "bid"));
        m.addProperty("site_nch", ch.size());
        m.addProperty("site_newest_title", last);
        return m;
    }

    private List<JsonObject> metas(List<JsonObject> books) {
        return books.stream().map(b -> meta(b, null)).collect(Collectors.toList());
    }

    private JsonObject ebook(JsonObject b) {
        return obj("id", s(b, "bid"), "name", s(b, "name"), "author", s(b, "author"), "category", s(b, "classify"),
                "cover", "http://books.example/cover/" + s(b, "bid") + ".png", "size", text(b).length(), "uptime", i(b, "uptime"),
                "site", "books.example", "intro_url", "http://books.example/ebook/" + s(b, "bid") + ".html",
                "down_url1", "http://books.example/ebook/" + s(b, "bid") + ".txt", "down_url2", "", "down_url3", "");
    }

    private String text(JsonObject b) {
        StringBuilder sb = new StringBuilder(s(b, "name") + "\n" + s(b, "author") + "\n\n");
        for (JsonObject ch : list(b, "chapters", null)) {
            sb.append(s(ch, "title")).append("\n").append(s(ch, "text")).append("\n\n");
        }
        return sb.toString();
    }

    private JsonObject recommend(Map<String, String> p) {
        Set<String> ids = new HashSet<>(List.of(p.getOrDefault("bid", "").split(",")));
        Set<String> like = new HashSet<>();
        for (String id : ids) {
            JsonObject b = book(id);
            if (b != null) {
                like.add(s(b, "classify"));
                like.addAll(names(b.getAsJsonArray("tags")));
            }
        }
        List<JsonObject> found = books(b -> !ids.contains(s(b, "bid")));
        found.sort(Comparator.comparing((JsonObject b) -> !like.contains(s(b, "classify")) && names(b.getAsJsonArray("tags")).stream().noneMatch(like::contains))
                .thenComparing(b -> -i(b, "pvnum")));
        List<JsonObject> recc = page(found, "0", p.get("max")).stream().map(b -> obj("bid", s(b, "bid"), "name", s(b, "name"), "author", s(b, "author"),
                "classify", s(b, "classify"), "cover", "http://books.example/cover/" + s(b, "bid") + ".png", "desc", s(b, "desc"),
                "status", i(b, "status"))).collect(Collectors.toList());
        return obj("errno", 0, "data", obj("err_code", 0, "recc", recc));
    }

    // ----- top lists and categories

    private Object top(Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        int n = num(p.get("n"), 0) <= 0 ? 6 : num(p.get("n"), 6);
        if (!lib.getAsJsonObject("toplists").has(type)) {
            List<JsonObject> found = topList(type);
            return obj("errno", 0, "total", found.size(), "data", metas(page(found, p.get("s"), String.valueOf(n))));
        }
        TopListMessage.TopListCategory.Builder cat = TopListMessage.TopListCategory.newBuilder().setRescode(0).setMsg("ok");
        for (JsonObject l : list(lib.getAsJsonObject("toplists"), type, null)) {
            TopListMessage.TopList.Builder tl = TopListMessage.TopList.newBuilder().setListid(s(l, "listid")).setListname(s(l, "listname")).setListtype(s(l, "listtype"));
            Set<String> authors = new HashSet<>();
            for (JsonObject b : topList(s(l, "listid"))) {
                boolean author = "1".equals(s(l, "listtype"));
                if (tl.getBooksCount() < n && (!author || authors.add(s(b, "author")))) {
                    tl.addBooks(TopListMessage.BookInfo.newBuilder().setId(author ? s(b, "author") : s(b, "bid")).setName(author ? s(b, "author") : s(b, "name"))
                            .setAuthor(s(b, "author")).setCover("http://books.example/cover/" + s(b, "bid") + ".png").setClassify(s(b, "classify"))
                            .setDesc(author ? String.join(", ", books(x -> s(x, "author").equals(s(b, "author"))).stream().map(x -> s(x, "name")).collect(Collectors.toList()))
                                    : s(b, "desc")));
                }
            }
            cat.addToplists(tl);
        }
        return cat.build().toByteArray();
    }

    /** A list id names a computed list (new, finished, collect, hot...) or one that books name in their "lists". */
    private List<JsonObject> topList(String id) {
        List<JsonObject> found = books(b -> !"finished".equals(id) || i(b, "status") == 1);
        if (found.stream().anyMatch(b -> names(b.getAsJsonArray("lists")).contains(id))) {
            found = books(b -> names(b.getAsJsonArray("lists")).contains(id));
        }
        String key = "new".equals(id) ? "uptime" : "collect".equals(id) ? "collect" : "potential".equals(id) ? "future" : "pvnum";
        found.sort(Comparator.comparing(b -> -i(b, key)));
        return found;
    }

    private JsonObject category(Map<String, String> p) {
        String q = p.getOrDefault("q", ""), tag = p.getOrDefault("tags[]", ""), status = p.getOrDefault("status", ""), sort = p.getOrDefault("sort", "");
        List<JsonObject> found = books(b -> (q.isEmpty() || s(b, "classify").equals(q)) && (tag.isEmpty() || names(b.getAsJsonArray("tags")).contains(tag))
                && (!status.matches("[01]") || i(b, "status") == Integer.parseInt(status)));
        String key = sort.contains("time") || sort.contains("new") ? "uptime" : sort.contains("collect") ? "collect" : "pvnum";
        found.sort(Comparator.comparing(b -> -i(b, key)));
        return obj("errno", 0, "total", found.size(), "data", metas(page(found, p.get("s"), p.get("n"))));
    }

    // ----- reviews

    private JsonObject reviews(Map<String, String> p) {
        int cmd = num(p.get("cmd"), 0);
        List<JsonObject> all = list(lib, "reviews", null);
        if (cmd == 2) {
            int cmid = all.stream().mapToInt(r -> i(r, "cmid")).max().orElse(0) + 1;
            lib.getAsJsonArray("reviews").add(obj("cmid", cmid, "gid", p.get("gid"), "pid", num(p.get("pid"), 0), "uid", p.get("aid"),
                    "name", userName(p.get("aid")), "title", p.getOrDefault("title", ""), "content", p.getOrDefault("content", ""),
                    "uptime", (int) (System.currentTimeMillis() / 1000), "favor_num", 0));
            return obj("status", 0, "cmid", cmid);
        }
        if (cmd == 8) {
            all.stream().filter(r -> i(r, "cmid") == num(p.get("cmid"), -1)).forEach(r -> r.addProperty("favor_num", i(r, "favor_num") + 1));
            return obj("status", 0);
        }
        Predicate<JsonObject> which = cmd == 6 ? r -> i(r, "pid") == num(p.get("pid"), -1)
                : cmd == 7 ? r -> i(r, "pid") == 0 && s(r, "uid").equals(p.get("aid")) : r -> i(r, "pid") == 0 && s(r, "gid").equals(p.get("gid"));
        return obj("status", 0, "records", reviewList(which, num(p.get("order"), 0) == 1, Math.max(0, num(p.get("start_id"), 0)), num(p.get("ret_num"), 20)));
    }

    private List<JsonObject> reviewList(Predicate<JsonObject> which, boolean byVotes, int start, int count) {
        List<JsonObject> found = list(lib, "reviews", which);
        found.sort(Comparator.comparing(r -> -i(r, byVotes ? "favor_num" : "uptime")));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : page(found, String.valueOf(start), String.valueOf(count))) {
            JsonObject o = r.deepCopy();
            o.addProperty("id", i(r, "cmid"));
            o.addProperty("head", "http://books.example/head/" + s(r, "uid") + ".png");
            o.addProperty("reply_num", list(lib, "reviews", x -> i(x, "pid") == i(r, "cmid")).size());
            out.add(o);
        }
        return out;
    }

    // ----- book lists, tags and comments (community)

    private Object community(String c, String a, Map<String, String> p, String request) {
        String me = p.getOrDefault("eq", "");
        JsonObject bl = p.containsKey("id") ? list(lib, "booklists", l -> s(l, "id").equals(p.get("id"))).stream().findFirst().orElse(null) : null;
        switch (c + "." + a) {
            case "Zone.getBookListZone": {
                List<JsonObject> hot = bookLists(l -> true, "favorites"), latest = bookLists(l -> true, "create_time");
                return obj("errno", 0, "data", obj("topList", hot, "latestList", latest));
            }
            case "Zone.loadBookList": {
                String key = "hot".equals(p.get("sort")) || "favorites".equals(p.get("sort")) ? "favorites" : "create_time";
                int last = num(p.get("lastItem[" + key + "]"), 0);
                return obj("errno", 0, "data", obj("list", bookLists(l -> (p.getOrDefault("cate", "").isEmpty() || s(l, "cate").equals(p.get("cate")))
                        && (p.getOrDefault("scate", "").isEmpty() || s(l, "scate").equals(p.get("scate"))) && (last <= 0 || i(l, key) < last), key)));
            }
            case "Post.getBookList":
                if (bl == null) {
                    return obj("errno", 1, "data", obj("message", "no such book list"));
                }
                JsonObject d = bookList(bl);
                d.addProperty("isFavorite", marks.contains("fav:" + me + ":" + s(bl, "id")));
                d.addProperty("isFollow", marks.contains("follow:" + me + ":" + s(bl, "qid")));
                d.addProperty("shareCode", s(bl, "id"));
                return obj("errno", 0, "data", d);
            case "Post.favorite": {
                boolean on = marks.add("fav:" + me + ":" + s(bl, "id")) || !marks.remove("fav:" + me + ":" + s(bl, "id"));
                bl.addProperty("favorites", i(bl, "favorites") + (on ? 1 : -1));
                return obj("errno", 0, "data", obj("isFavorite", on, "favorites", i(bl, "favorites")));
            }
            case "Person.followUser": {
                String key = "follow:" + me + ":" + p.get("eqid");
                boolean on = marks.add(key) || !marks.remove(key);
                return obj("errno", 0, "data", obj("isFollow", on));
            }
            case "Post.report":
            case "Report.submit":
                stored.add(request + (p.containsKey("reason") ? "&reason=" + p.get("reason") : ""));
                return obj("errno", 0, "data", obj("message", "reported"));
            case "Post.replyPost":
            case "Post.replyComment": {
                String id = String.valueOf(900 + lib.getAsJsonArray("comments").size() + 1);
                lib.getAsJsonArray("comments").add(obj("id", id, "postId", p.get("postId"), "commentId", p.getOrDefault("commentId", ""),
                        "qid", me, "userName", userName(me), "content", p.getOrDefault("content", ""), "time", (int) (System.currentTimeMillis() / 1000)));
                return obj("errno", 0, "data", obj("id", id, "message", "ok"));
            }
            case "NewPost.submitBookList": {
                String id = String.valueOf(500 + lib.getAsJsonArray("booklists").size() + 1);
                JsonArray tags = new JsonArray();
                for (String t : p.getOrDefault("tags", "").split(",")) {
                    if (!t.isEmpty()) {
                        tags.add(obj("name", t, "likes", 0, "editable", 1));
                    }
                }
                JsonElement books = JsonParser.parseString(p.getOrDefault("book_list", "[]"));
                lib.getAsJsonArray("booklists").add(obj("id", id, "title", p.get("title"), "content", p.get("content"), "userName", userName(me),
                        "qid", me, "cate", p.get("cate"), "scate", p.get("scate"), "tags", tags, "favorites", 0,
                        "create_time", (int) (System.currentTimeMillis() / 1000), "books", books));
                return obj("errno", 0, "data", obj("id", id));
            }
            case "Tag.relate": {
                Set<String> related = new LinkedHashSet<>();
                for (JsonObject o : books(x -> true)) {
                    if (names(o.getAsJsonArray("tags")).contains(p.get("tag"))) {
                        related.addAll(names(o.getAsJsonArray("tags")));
                    }
                }
                related.remove(p.get("tag"));
                return obj("errno", 0, "data", obj("tags", related));
            }
            case "Tag.getBookTag":
                return obj("errno", 0, "data", obj("tags", book(p.get("id")) == null ? new JsonArray() : book(p.get("id")).get("tags")));
            case "Tag.addBookTag":
            case "Tag.likeBookTag":
            case "Tag.deleteBookTag":
            case "Tag.addBookListTag":
            case "Tag.likeBookListTag":
            case "Tag.deleteBookListTag":
                return tag(a, a.contains("BookList") ? bl : book(p.get("id")), p.get("name"));
            default:
                return htmlPage(c, p);
        }
    }

    private JsonObject tag(String a, JsonObject owner, String name) {
        if (owner == null || name == null || name.isEmpty()) {
            return obj("errno", 1, "data", obj("message", "no such book or tag"));
        }
        JsonArray tags = owner.getAsJsonArray("tags");
        JsonObject t = null;
        for (JsonElement e : tags) {
            t = s(e.getAsJsonObject(), "name").equals(name) ? e.getAsJsonObject() : t;
        }
        if (a.startsWith("add")) {
            if (t != null) {
                return obj("errno", 2, "data", obj("message", "tag exists"));
            }
            tags.add(obj("name", name, "likes", 0, "editable", 1));
        } else if (t == null) {
            return obj("errno", 3, "data", obj("message", "no such tag"));
        } else if (a.startsWith("like")) {
            t.addProperty("likes", i(t, "likes") + 1);
        } else {
            tags.remove(t);
        }
        return obj("errno", 0, "data", obj("message", "ok", "tags", tags));
    }

    private List<JsonObject> bookLists(Predicate<JsonObject> which, String sortKey) {
        List<JsonObject> found = list(lib, "booklists", which);
        found.sort(Comparator.comparing(l -> -i(l, sortKey)));
        return found.stream().map(this::bookList).collect(Collectors.toList());
    }

    private JsonObject bookList(JsonObject l) {
        JsonObject o = l.deepCopy();
        JsonArray books = new JsonArray();
        for (JsonObject e : list(l, "books", null)) {
            JsonObject b = book(s(e, "bid"));
            if (b != null) {
                JsonObject m = meta(b, null);
                m.addProperty("score", i(e, "score"));
                m.addProperty("comment", s(e, "comment"));
                books.add(m);
            }
        }
        o.add("books", books);
        o.addProperty("eqid", s(l, "qid"));
        o.addProperty("imageUrl", books.size() == 0 ? "" : s(books.get(0).getAsJsonObject(), "cover"));
        o.addProperty("comments", list(lib, "comments", x -> s(x, "postId").equals(s(l, "id"))).size());
        return o;
    }

    private JsonObject notification(Map<String, String> p) {
        String me = p.getOrDefault("eq", "");
        Set<String> mine = list(lib, "booklists", l -> s(l, "qid").equals(me)).stream().map(l -> s(l, "id")).collect(Collectors.toSet());
        Set<String> myComments = list(lib, "comments", x -> s(x, "qid").equals(me)).stream().map(x -> s(x, "id")).collect(Collectors.toSet());
        int post = list(lib, "comments", x -> mine.contains(s(x, "postId")) && !s(x, "qid").equals(me) && i(x, "time") > num(p.get("postTs"), 0)).size();
        int msg = list(lib, "comments", x -> myComments.contains(s(x, "commentId")) && i(x, "time") > num(p.get("msgTs"), 0)).size();
        int fav = (int) marks.stream().filter(m -> m.startsWith("fav:") && mine.contains(m.substring(m.lastIndexOf(':') + 1))).count();
        return obj("errno", 0, "data", obj("time", (int) (System.currentTimeMillis() / 1000), "favorite", fav, "mypost", post, "message", msg));
    }

    // ----- readers' shelves

    /**
     * The shelf sync, kept per reader (uid): op 6 posts the reader's shelf (force_upload=1 replaces what is held,
     * else it is merged in), op 1 and 8 (by pages of a cursor, one page here) answer what is held, each book with
     * its meta; op 2 answers a book's meta.
     */
    private JsonObject shelf(Map<String, String> p) {
        Map<String, JsonObject> shelf = shelves.computeIfAbsent(p.getOrDefault("uid", ""), k -> new HashMap<>());
        switch (p.getOrDefault("op", "")) {
            case "6":
                if ("1".equals(p.get("force_upload"))) {
                    shelf.clear();
                }
                for (JsonElement e : JsonParser.parseString(p.get("data")).getAsJsonArray()) {
                    shelf.put(s(e.getAsJsonObject(), "bid"), e.getAsJsonObject());
                }
                return obj("errno", 0);
            case "2":
                return obj("errno", 0, "data", meta(book(p.get("bid")), null));
            default:
                List<JsonObject> held = new ArrayList<>();
                for (JsonObject r : shelf.values()) {
                    JsonObject b = book(s(r, "bid"));
                    JsonObject m = b == null ? new JsonObject() : meta(b, null);
                    r.entrySet().forEach(e -> m.add(e.getKey(), e.getValue()));
                    held.add(m);
                }
                return obj("errno", 0, "result", held, "cursor", 0);
        }
    }

    // ----- readers: accounts, members, nearby

    private JsonObject account(Map<String, String> p) {
        String op = p.getOrDefault("op", "");
        JsonObject u = list(lib, "users", x -> s(x, "id").equals(p.get("bid"))).stream().findFirst().orElse(null);
        if ("login".equals(op)) {
            return u != null && s(u, "pwd").equals(p.get("pwd")) ? obj("errno", 0, "data", user(u)) : obj("errno", 1, "data", "账号或密码错误");
        }
        if ("register".equals(op) && p.containsKey("bid")) {
            if (u != null) {
                return obj("errno", 2, "data", "账号已存在");
            }
            u = obj("mid", "u" + (lib.getAsJsonArray("users").size() + 1), "id", p.get("bid"), "pwd", p.get("pwd"), "name", p.get("bid"), "sex", -1, "exp", 0);
            lib.getAsJsonArray("users").add(u);
            return obj("errno", 0, "data", user(u));
        }
        JsonObject me = list(lib, "users", x -> s(x, "mid").equals(p.get("uid"))).stream().findFirst().orElse(null);
        if (me == null) {
            me = obj("mid", p.get("uid"), "id", p.get("uid"), "pwd", "", "name", "", "sex", -1, "exp", 0);
            lib.getAsJsonArray("users").add(me);
        }
        for (String k : new String[] {"name", "phone", "mail", "sex", "exp"}) {
            if (p.containsKey(k)) {
                me.addProperty(k, p.get(k));
            }
        }
        return obj("errno", 0, "data", user(me));
    }

    private JsonObject user(JsonObject u) {
        return obj("mid", s(u, "mid"), "name", s(u, "name"), "head", "http://books.example/head/" + s(u, "mid") + ".png", "sex", s(u, "sex"), "exp", s(u, "exp"));
    }

    /** uc.example: a new nickname or avatar (picbase64) for the reader whose token s is sent; the reply's u is the base64
     * JSON of the profile, its userName the name URL-encoded and then ROT13'd, and s stays. */
    private JsonObject modify(Map<String, String> p) {
        String s = p.getOrDefault("s", "");
        if (s.isEmpty()) {
            return obj("errno", 1, "msg", "未登录");
        }
        JsonObject me = profiles.computeIfAbsent(s, k -> obj("name", "", "avatar", ""));
        if (p.containsKey("nickname")) {
            String name = p.get("nickname").trim();
            if (profiles.values().stream().anyMatch(o -> o != me && s(o, "name").equals(name))) {
                return obj("errno", 206, "msg", "昵称已存在");
            }
            me.addProperty("name", name);
        }
        if (p.containsKey("picbase64")) {
            String id = "uc" + heads.size();
            heads.put(id, java.util.Base64.getMimeDecoder().decode(p.get("picbase64")));
            me.addProperty("avatar", "http://books.example/head/" + id + ".png");
        }
        StringBuilder rot = new StringBuilder();
        for (char c : URLEncoder.encode(s(me, "name"), StandardCharsets.UTF_8).toCharArray()) {
            rot.append(Character.isLetter(c) && c < 128 ? (char) (Character.toLowerCase(c) < 'n' ? c + 13 : c - 13) : c);
        }
        String u = GSON.toJson(obj("userName", rot.toString(), "avatarUrl", s(me, "avatar")));
        return obj("errno", 0, "msg", "", "data", obj("u", java.util.Base64.getEncoder().encodeToString(u.getBytes(StandardCharsets.UTF_8)), "s", s));
    }

    private String userName(String id) {
        return list(lib, "users", x -> s(x, "mid").equals(id)).stream().map(x -> s(x, "name")).findFirst().orElse("Reader " + (id == null ? "" : id));
    }

    private byte[] member(Map<String, String> p) {
        String q = p.getOrDefault("eq", "");
        if (q.isEmpty()) {
            return MemberResult.Member.newBuilder().setRescode(1).build().toByteArray();
        }
        JsonObject m = members.computeIfAbsent(q, k -> obj("exp", 0, "sex", -1, "time", 0, "task_info", ""));
        int time = num(p.get("modify_exp_time"), 0);
        if (p.containsKey("exp") && time >= i(m, "time")) {
            m.addProperty("exp", num(p.get("exp"), 0));
            m.addProperty("time", time);
        }
        if (num(p.get("sex"), -1) >= 0) {
            m.addProperty("sex", num(p.get("sex"), -1));
        }
        if (!p.getOrDefault("task_info", "").isEmpty()) {
            m.addProperty("task_info", p.get("task_info"));
        }
        return MemberResult.Member.newBuilder().setRescode(0).setExp(i(m, "exp"))
                .setLastModifyTime(i(m, "time")).setTaskInfo(s(m, "task_info")).setSex(i(m, "sex")).setAvatarBorderUrl("").build().toByteArray();
    }

    private JsonObject nearby(Map<String, String> p) {
        String me = p.getOrDefault("uid", "");
        String op = p.getOrDefault("op", "");
        if ("get_books".equals(op)) {
            JsonObject r = list(lib, "readers", x -> s(x, "uid").equals(p.get("otherid"))).stream().findFirst().orElse(null);
            List<JsonObject> shelf = new ArrayList<>();
            for (String bid : r == null ? List.<String>of() : names(r.getAsJsonArray("books"))) {
                if (book(bid) != null) {
                    shelf.add(meta(book(bid), null));
                }
            }
            return obj("errno", 0, "data", shelf);
        }
        lib.getAsJsonArray("readers").remove(list(lib, "readers", x -> s(x, "uid").equals(me)).stream().findFirst().map(x -> (JsonElement) x).orElse(new JsonObject()));
        if ("clear_nearby".equals(op)) {
            return obj("errno", 0, "error_code", "0");
        }
        int lat = num(p.get("localx"), 0), lng = num(p.get("localy"), 0);
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject r : list(lib, "readers", null)) {
            double dy = (i(r, "lat") - lat) / 1e5 * 111195, dx = (i(r, "lng") - lng) / 1e5 * 111195 * Math.cos(Math.toRadians(lat / 1e5));
            int distance = (int) Math.sqrt(dx * dx + dy * dy);
            if (distance <= 50000) {
                List<String> titles = names(r.getAsJsonArray("books")).stream().filter(b -> book(b) != null).map(b -> s(book(b), "name")).collect(Collectors.toList());
                near.add(obj("uid", s(r, "uid"), "distance", distance, "name", s(r, "name"), "head", "http://books.example/head/" + s(r, "uid") + ".png",
                        "exp", i(r, "exp"), "sex", i(r, "sex"), "booknum", titles.size(), "books", titles));
            }
        }
        near.sort(Comparator.comparing(r -> i(r, "distance")));
        lib.getAsJsonArray("readers").add(obj("uid", me, "name", userName(me), "sex", 0, "exp", 0, "lat", lat, "lng", lng, "books", new JsonArray()));
        return obj("error_code", "0", "result", near);
    }

    // ----- version, config, pages and files

    private JsonObject version(String have) {
        JsonObject v = lib.getAsJsonObject("version").deepCopy();
        String[] a = (have == null ? "0" : have).split("\\."), b = s(v, "versionname").split("\\.");
        int cmp = 0;
        for (int k = 0; cmp == 0 && k < Math.max(a.length, b.length); k++) {
            cmp = Integer.compare(k < a.length ? num(a[k], 0) : 0, k < b.length ? num(b[k], 0) : 0);
        }
        if (cmp >= 0) {
            v.addProperty("updatetype", 0);
        }
        return v;
    }

    private byte[] config(byte[] body) {
        Packet.ResPacket.Builder res = Packet.ResPacket.newBuilder().setRescode(0);
        try {
            for (Packet.Action req : Packet.ReqPacket.parseFrom(body).getReqActionsList()) {
                JsonObject uc = lib.getAsJsonObject("urlconfig"), cc = lib.getAsJsonObject("categoryconfig");
                if ("UrlConfig".equals(req.getName()) && req.getVersion() < i(uc, "configversion")) {
                    ReaderConfig.UrlConfig.Builder u = ReaderConfig.UrlConfig.newBuilder().setConfigversion(i(uc, "configversion"));
                    for (Map.Entry<String, JsonElement> e : uc.getAsJsonObject("urls").entrySet()) {
                        u.addUrlconfigs(ReaderConfig.UrlConfigItem.newBuilder().setName(e.getKey()).setUrl(e.getValue().getAsString()));
                    }
                    res.addResActions(req.toBuilder().setVersion(u.getConfigversion()).setData(u.build().toByteString()));
                } else if ("BookCategoryConfig".equals(req.getName()) && req.getVersion() < i(cc, "configversion")) {
                    ReaderConfig.BookCategoryConfig.Builder bc = ReaderConfig.BookCategoryConfig.newBuilder().setConfigversion(i(cc, "configversion"));
                    for (JsonObject c : list(cc, "categories", null)) {
                        ReaderConfig.BookCategory.Builder cb = ReaderConfig.BookCategory.newBuilder().setName(s(c, "name"));
                        for (JsonObject sc : list(c, "second", null)) {
                            ReaderConfig.BookCategorySecond.Builder sb = ReaderConfig.BookCategorySecond.newBuilder().setName(s(sc, "name"));
                            for (JsonObject it : list(sc, "items", null)) {
                                ReaderConfig.CategoryItem.Builder ib = ReaderConfig.CategoryItem.newBuilder().setItemname(s(it, "itemname"))
                                        .setItemkey(s(it, "itemkey")).setItemtype(i(it, "itemtype"));
                                for (String t : names(it.getAsJsonArray("tags"))) {
                                    ib.addTags(ReaderConfig.CategoryTag.newBuilder().setTagname(t).setTagid(t));
                                }
                                sb.addCategoryitems(ib);
                            }
                            cb.addSecondcategory(sb);
                        }
                        bc.addCategoryconfigs(cb);
                    }
                    res.addResActions(req.toBuilder().setVersion(bc.getConfigversion()).setData(ByteString.copyFrom(bc.build().toByteArray())));
                }
            }
        } catch (IOException e) {
            res.setRescode(1);
        }
        return res.build().toByteArray();
    }

    private byte[] plugin(String name) {
        try {
            return Files.readAllBytes(Paths.get(dataDir, "plugins", name));
        } catch (IOException e) {
            return null;
        }
    }

    private Object file(String path, Map<String, String> p) {
        String[] part = path.split("/");
        if (path.startsWith("/site/") && part.length == 5) {
            JsonObject b = book(part[3]);
            int x = num(part[4].replace(".html", ""), 0);
            if (b == null || x < 1 || x > b.getAsJsonArray("chapters").size()) {
                return null;
            }
            JsonObject ch = b.getAsJsonArray("chapters").get(x - 1).getAsJsonObject();
            return "<html><head><title>" + s(ch, "title") + "</title></head><body><h1>" + s(ch, "title") + "</h1><div id=\"content\"><p>"
                    + s(ch, "text").replace("\n", "</p><p>") + "</p></div></body></html>";
        }
        if (path.startsWith("/ebook/") && path.endsWith(".txt")) {
            JsonObject b = book(part[2].replace(".txt", ""));
            return b == null ? null : text(b);
        }
        if ((path.startsWith("/cover/") || path.startsWith("/head/")) && path.endsWith(".png")) {
            String id = part[2].replace(".png", "");
            if (heads.containsKey(id)) {
                return heads.get(id);
            }
            BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(id.hashCode() & 0xffffff));
            g.fillRect(0, 0, 60, 80);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                return null;
            }
            return out.toByteArray();
        }
        return htmlPage(path, p);
    }

    /** The pages the reader shows in web views (community, feedback, votes, ads): what they are about, from the data. */
    private String htmlPage(String what, Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + what + "</title></head><body><h1>" + what + "</h1>");
        if (what.contains("feedback")) {
            sb.append("<form method=\"post\" action=\"/app/index.php?m=Community&c=Report&a=submit&bid=").append(p.getOrDefault("bid", ""))
                    .append("\"><p>").append(p.getOrDefault("name", "")).append("</p><textarea name=\"desc\"></textarea><input type=\"submit\"/></form>");
        }
        for (JsonObject l : bookLists(l -> true, "create_time")) {
            sb.append("<h2>").append(s(l, "title")).append("</h2><p>").append(s(l, "userName")).append(": ").append(s(l, "content")).append("</p><ul>");
            for (JsonObject x : list(lib, "comments", x -> s(x, "postId").equals(s(l, "id")))) {
                sb.append("<li>").append(s(x, "userName")).append(": ").append(s(x, "content")).append("</li>");
            }
            sb.append("</ul>");
        }
        for (JsonObject r : reviewList(r -> i(r, "pid") == 0, false, 0, 10)) {
            sb.append("<p><b>").append(s(r, "title")).append("</b> ").append(s(r, "name")).append(": ").append(s(r, "content")).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    private String bookPage(String title, List<JsonObject> books) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><ul>");
        for (JsonObject b : books) {
            sb.append("<li><a href=\"http://books.example/ebook/").append(s(b, "bid")).append(".txt\">").append(s(b, "name")).append("</a> ")
                    .append(s(b, "author")).append("<p>").append(s(b, "desc")).append("</p></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    /** A search engine's result page, in the form src/main/assets/search_rule.json reads: a block per site of each book the query names. */
    private String sitePage(String word) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + word + "</title></head><body><div id=\"results\">");
        for (JsonObject b : books(x -> word.contains(s(x, "name")))) {
            for (JsonObject src : list(b, "sources", null)) {
                sb.append("<div><a href=\"http://").append(s(src, "site")).append("/site/").append(s(src, "sid")).append('/').append(s(b, "bid"))
                        .append("/1.html\"><h3>").append(s(b, "name")).append(" - ").append(s(src, "site_name")).append("</h3></a><p class=\"c-abstract\">")
                        .append(s(b, "desc")).append("</p><span class=\"c-showurl\">").append(s(src, "site")).append("</span></div>");
            }
        }
        return sb.append("</div></body></html>").toString();
    }

    // ----- small helpers

    private JsonObject book(String bid) {
        return books(b -> s(b, "bid").equals(bid)).stream().findFirst().orElse(null);
    }

    private List<JsonObject> books(Predicate<JsonObject> which) {
        return list(lib, "books", which);
    }

    private static List<JsonObject> list(JsonObject o, String key, Predicate<JsonObject> which) {
        JsonArray a = o.getAsJsonArray(key);
        return a == null ? new ArrayList<>() : StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsJsonObject)
                .filter(which == null ? x -> true : which).collect(Collectors.toList());
    }

    private static List<String> names(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a == null ? new JsonArray() : a) {
            out.add(e.isJsonObject() ? s(e.getAsJsonObject(), "name") : e.getAsString());
        }
        return out;
    }

    private static JsonArray tagObjects(JsonArray names) {
        JsonArray out = new JsonArray();
        for (String t : names(names)) {
            out.add(obj("name", t, "likes", 0, "editable", 1));
        }
        return out;
    }

    private static <T> List<T> page(List<T> all, String start, String count) {
        int s = Math.max(0, Math.min(num(start, 0), all.size()));
        int n = num(count, 0) <= 0 ? all.size() : num(count, 0);
        return new ArrayList<>(all.subList(s, Math.min(all.size(), s + n)));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        return o == null || o.get(key) == null || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int i(JsonObject o, String key) {
        return num(s(o, key), 0);
    }

    private static int num(String v, int dflt) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static void parse(String query, Map<String, String> into) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.put(pair, "");
            }
        }
    }
}
