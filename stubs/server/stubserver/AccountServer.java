package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the sign-in server (http://passport.example/request), which can't be had. Every call
 * is a form POST (the head shot a multipart one) with method, from and sig (not checked: the key is
 * the app's) and the user's Q/T as cookies; the reply is {"errno", "errmsg", ...}. It keeps accounts
 * and sessions in memory: registers by e-mail (after an image captcha) or by phone (captcha, then
 * an SMS code), signs in with the hex MD5 of the password (5009 when wrong; after three wrong ones a
 * captcha: 5010 needed, 5011 wrong) or an SMS code, sets a new password with an SMS code (find
 * password), checks Q/T, changes head shot and nickname.
 * No SMS leaves this machine: sms(account) gives the text a phone would get (also printed).
 * Mount it on /request and /headshot/ (head shots are served there).
 */
public class AccountServer implements HttpHandler {
    private static final String HOST = "http://passport.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Segments a..g of a seven-segment digit, bit 0 = a. */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private static class User {
        String qid, name, email, phone, password, nickname = "", head = "";
        int failures;
    }

    private final Map<String, User> accounts = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> smsTexts = new HashMap<>();
    private final Map<String, String> verifyTokens = new HashMap<>();
    private final Map<String, String> pendingPasswords = new HashMap<>();
    private final Map<String, byte[]> heads = new HashMap<>();
    private String lastCaptcha;
    private int nextQid = 100001;

    /** Starts the server on the given port (default 80). */
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
        AccountServer handler = new AccountServer();
        server.createContext("/request", handler);
        server.createContext("/headshot/", handler);
        server.start();
    }

    /** The answer of the captcha handed out last. */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** The last SMS text sent to a phone number. */
    public synchronized String sms(String account) {
        return smsTexts.get(normalize(account));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> cookies = new HashMap<>();
        parse(ex.getRequestHeaders().getFirst("Cookie"), ";", cookies);
        Map<String, String> p = new HashMap<>();
        byte[][] file = new byte[1][];
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p, file);
        } else {
            parse(new String(body, StandardCharsets.UTF_8), "&", p);
        }
        byte[] out;
        synchronized (this) {
            if (path.startsWith("/headshot/")) {
                out = heads.get(path.substring(10));
            } else {
                JsonObject reply = call(p, cookies, file[0]);
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
                if (reply.has("user")) {
                    JsonObject user = reply.getAsJsonObject("user");
                    ex.getResponseHeaders().add("Set-Cookie", "Q=" + user.get("q").getAsString() + "; path=/");
                    ex.getResponseHeaders().add("Set-Cookie", "T=" + user.get("t").getAsString() + "; path=/");
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject call(Map<String, String> p, Map<String, String> cookies, byte[] file) throws IOException {
        String method = String.valueOf(p.get("method"));
        String account = normalize(p.get("account"));
        User user = accounts.get(account);
        User session = sessions.get(cookies.get("Q") + "\n" + cookies.get("T"));
        int captcha;
        switch (method) {
            case "CommonAccount.getCaptcha":
                return captcha();
            case "CommonAccount.getStateList":
                JsonArray states = new JsonArray();
                states.add(state("中国大陆", "+86", "\\s*[0-9]{11}"));
                states.add(state("中国香港", "+852", "\\s*[0-9]{8}"));
                states.add(state("United States", "+1", "\\s*[0-9]{10}"));
                JsonObject list = error(0, "");
                list.add("data", states);
                return list;
            case "CommonAccount.checkAccountExist":
                return user != null ? error(0, "") : error(1020, "账号不存在");
            case "UserIntf.login":
                if (user == null) {
                    return error(1020, "账号不存在");
                }
                if (user.failures >= 3 && (captcha = checkCaptcha(p)) != 0) {
                    return error(captcha, captcha == 5010 ? "请输入验证码" : "验证码错误");
                }
                if (p.containsKey("smscode")) {
                    if (!p.get("smscode").equals(smsCodes.get(account))) {
                        return error(1351, "短信验证码错误");
                    }
                    smsCodes.remove(account);
                } else if (!user.password.equalsIgnoreCase(String.valueOf(p.get("password")))) {
                    user.failures++;
                    JsonObject wrong = error(5009, "密码错误");
                    JsonObject detail = new JsonObject();
                    detail.addProperty("restTimes", String.valueOf(Math.max(0, 5 - user.failures)));
                    wrong.add("errdetail", detail);
                    return wrong;
                }
                user.failures = 0;
                return signIn(user);
            case "UserIntf.checkToken":
                return session != null ? error(0, "") : error(1042, "登录已失效，请重新登录");
            case "UserIntf.getUserInfo":
                if (session == null) {
                    return error(1042, "登录已失效，请重新登录");
                }
                JsonObject info = error(0, "");
                info.add("user", userJson(session, cookies.get("Q"), cookies.get("T")));
                return info;
            case "UserIntf.register":
            case "UserIntf.addEmail":
                if ((captcha = checkCaptcha(p)) != 0) {
                    return error(captcha, captcha == 5010 ? "请输入验证码" : "验证码错误");
                }
                if (!account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return error(1040, "邮箱格式不正确");
                }
                if (user != null) {
                    return error(1037, "该邮箱已注册");
                }
                user = create(account, p.get("password"));
                user.email = account;
                return signIn(user);
            case "UserIntf.sendRegisterSms":
                if (!account.matches("\\+?[0-9]{5,15}")) {
                    return error(1040, "手机号格式不正确");
                }
                if (user != null) {
                    return error(1037, "该手机号已注册");
                }
                if (p.containsKey("password")) {
                    pendingPasswords.put(account, p.get("password"));
                }
                return sendSms(account, p);
            case "UserIntf.registerByPhone":
                if (user != null) {
                    return error(1037, "该手机号已注册");
                }
                if (p.get("smscode") == null || !p.get("smscode").equals(smsCodes.get(account))) {
                    return error(1351, "短信验证码错误");
                }
                smsCodes.remove(account);
                user = create(account, p.containsKey("password") ? p.get("password") : pendingPasswords.get(account));
                user.phone = account;
                return signIn(user);
            case "UserIntf.findAccountPwd":
                if (user == null) {
                    return error(1020, "账号不存在");
                }
                if (p.get("smscode") == null || !p.get("smscode").equals(smsCodes.get(account))) {
                    return error(1351, "短信验证码错误");
                }
                smsCodes.remove(account);
                user.password = p.get("password");
                user.failures = 0;
                return error(0, "");
            case "UserIntf.sendActiveEmail":
                return user != null ? error(0, "") : error(1020, "账号不存在");
            case "CommonAccount.sendSmsCode":
            case "CommonAccount.sendSmsCodeNew":
                if ("2".equals(p.get("condition")) && user == null) {
                    return error(1020, "账号不存在");
                }
                return sendSms(account, p);
            case "UserIntf.modifyUserHeadShot":
                if (session == null) {
                    return error(1042, "登录已失效，请重新登录");
                }
                if (file == null || file.length == 0) {
                    return error(1050, "没有收到头像");
                }
                String name = session.qid + "_" + token().substring(0, 8) + ".png";
                heads.put(name, file);
                session.head = HOST + "/headshot/" + name;
                sessions.remove(cookies.get("Q") + "\n" + cookies.get("T"));
                JsonObject shot = signIn(session);
                shot.addProperty("head_shot", session.head);
                return shot;
            case "UserIntf.modifyNickName":
                if (session == null) {
                    return error(1042, "登录已失效，请重新登录");
                }
                String nickname = String.valueOf(p.get("nickname")).trim();
                for (User other : accounts.values()) {
                    if (other != session && nickname.equals(other.nickname)) {
                        return error(260, "昵称已被使用");
                    }
                }
                if (nickname.isEmpty()) {
                    return error(1040, "昵称不能为空");
                }
                session.nickname = nickname;
                return error(0, "");
            default:
                return error(1000, "不支持的方法 " + method);
        }
    }

    private User create(String account, String password) {
        User user = new User();
        user.qid = String.valueOf(nextQid++);
        user.name = account;
        user.password = password;
        accounts.put(account, user);
        return user;
    }

    /** Opens a session: the reply's user carries its Q and T, which handle() also sets as cookies. */
    private JsonObject signIn(User user) {
        String q = token(), t = token();
        sessions.put(q + "\n" + t, user);
        JsonObject reply = error(0, "");
        reply.add("user", userJson(user, q, t));
        return reply;
    }

    private JsonObject userJson(User user, String q, String t) {
        JsonObject o = new JsonObject();
        o.addProperty("qid", user.qid);
        o.addProperty("username", user.name);
        o.addProperty("nickname", user.nickname);
        o.addProperty("q", q);
        o.addProperty("t", t);
        // a reader without a head shot gets a plain default one of their own (books.example draws it)
        o.addProperty("head_pic", user.head.isEmpty() ? "http://books.example/head/" + user.qid + ".png" : user.head);
        o.addProperty("head_flag", user.head.isEmpty() ? 0 : 1);
        o.addProperty("loginemail", user.email == null ? "" : user.email);
        JsonObject phone = new JsonObject();
        phone.addProperty("zone", user.phone == null ? "" : "+86");
        phone.addProperty("number", user.phone == null ? "" : user.phone);
        o.add("secmobile", phone);
        o.addProperty("secemail", "");
        o.addProperty("extra", "");
        return o;
    }

    /** A first send needs a captcha; a resend names the earlier one by its vt. */
    private JsonObject sendSms(String account, Map<String, String> p) throws IOException {
        if (!account.equals(verifyTokens.get(p.get("vt")))) {
            int captcha = checkCaptcha(p);
            if (captcha != 0) {
                return error(captcha, captcha == 5010 ? "请输入验证码" : "验证码错误");
            }
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(account, code);
        smsTexts.put(account, "您的验证码是 " + code + "，10分钟内有效。");
        System.out.println("AccountServer: SMS to " + account + ": " + smsTexts.get(account));
        String vt = token();
        verifyTokens.put(vt, account);
        JsonObject reply = error(0, "");
        reply.addProperty("vt", vt);
        JsonObject detail = new JsonObject();
        detail.addProperty("show_phone", account.length() > 7
                ? account.substring(0, account.length() - 8) + "****" + account.substring(account.length() - 4) : account);
        reply.add("errdetail", detail);
        return reply;
    }

    /** 0 when the captcha sc was answered with uc; 5010 when none was given, 5011 when wrong. */
    private int checkCaptcha(Map<String, String> p) {
        String sc = p.get("sc"), uc = p.get("uc");
        if (sc == null || sc.isEmpty() || uc == null || uc.isEmpty()) {
            return 5010;
        }
        return uc.trim().equalsIgnoreCase(captchas.remove(sc)) ? 0 : 5011;
    }

    /** Four digits drawn as seven-segment figures (no fonts needed), as a base64 PNG. */
    private JsonObject captcha() throws IOException {
        String answer = String.format("%04d", RANDOM.nextInt(10000));
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 48);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            int s = SEGMENTS[answer.charAt(i) - '0'], x = 10 + i * 27, y = 6 + RANDOM.nextInt(6);
            int[][] bars = {{x, y, 16, 3}, {x + 14, y, 3, 17}, {x + 14, y + 16, 3, 17}, {x, y + 30, 16, 3},
                    {x, y + 16, 3, 17}, {x, y, 3, 17}, {x, y + 15, 16, 3}};
            for (int b = 0; b < 7; b++) {
                if ((s & (1 << b)) != 0) {
                    g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String sc = token();
        captchas.put(sc, answer);
        lastCaptcha = answer;
        JsonObject c = new JsonObject();
        c.addProperty("sc", sc);
        c.addProperty("img", Base64.getEncoder().encodeToString(png.toByteArray()));
        JsonObject reply = error(0, "");
        reply.add("captcha", c);
        return reply;
    }

    private static JsonObject state(String name, String zone, String pattern) {
        JsonObject o = new JsonObject();
        o.addProperty("state", name);
        o.addProperty("zone", zone);
        o.addProperty("pattern", pattern);
        return o;
    }

    private static JsonObject error(int errno, String errmsg) {
        JsonObject o = new JsonObject();
        o.addProperty("errno", errno);
        o.addProperty("errmsg", errmsg);
        return o;
    }

    private static String token() {
        return String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
    }

    /** Phone numbers lose the mainland zone "+86", e-mail addresses their case. */
    private static String normalize(String account) {
        String a = account == null ? "" : account.trim().toLowerCase();
        return a.startsWith("+86") ? a.substring(3) : a;
    }

    private static void parse(String text, String separator, Map<String, String> into) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq).trim(), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1).trim(), "UTF-8"));
            }
        }
    }

    /** Form fields go into p, the one file part into file[0]. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, byte[][] file) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, split).contains("filename=")) {
                file[0] = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
