// Stands in for the app's backend API: every endpoint the app calls (accounts, sections, stories, promo codes,
// newsletter, receipts, events, media, the promo page and the reading-level pages), answered from a small data set.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer implements HttpHandler {
    /** The seeded account for signing in by e-mail and password. */
    public static final String SEED_EMAIL = "reader@example.com";
    public static final String SEED_PASSWORD = "storytime";
    /** A seeded account whose subscription ran out; same password. */
    public static final String LAPSED_EMAIL = "lapsed@example.com";
    private static final long TRIAL = 15 * Catalog.DAY;
    private static final List<String> VARIANTS = Arrays.asList("mdpi_7inch", "mdpi_ipad", "mdpi_iphone",
            "xhdpi_7inch", "xhdpi_ipad", "xhdpi_iphone");
    private static final Map<String, String> PROMO_TERMS = new HashMap<String, String>();
    static {
        PROMO_TERMS.put("WEEKFREE", "7 days");
        PROMO_TERMS.put("MONTHFREE", "1 month");
        PROMO_TERMS.put("YEARFREE", "1 year");
    }
    /** Codes the server knows whose redemptions have run out: they redeem nothing. */
    private static final List<String> SPENT_CODES = Arrays.asList("SPRINGFREE");

    private static final class Account {
        final String id;
        final String email;
        final String password;
        final String device;
        final String token = UUID.randomUUID().toString().replace("-", "");
        final long createdAt;
        final long expiresAt;

        Account(int number, String email, String password, String device, long createdAt, long expiresAt) {
            this.id = String.format("5e1c%020x", number);
            this.email = email;
            this.password = password;
            this.device = device;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Catalog catalog = new Catalog(System.currentTimeMillis());
    private final List<Account> accounts = new ArrayList<Account>();
    private final List<Map<String, String>> receipts = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
    private final List<String> newsletter = new ArrayList<String>();
    private final List<Map<String, String>> storyQueries = new ArrayList<Map<String, String>>();
    private String promoPage;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8733;
        start(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandInServer(HttpServer http) {
        this.http = http;
        long now = System.currentTimeMillis();
        accounts.add(new Account(1, SEED_EMAIL, SEED_PASSWORD, null, now - 30 * Catalog.DAY, now + 365 * Catalog.DAY));
        accounts.add(new Account(2, LAPSED_EMAIL, SEED_PASSWORD, null, now - 400 * Catalog.DAY, now - 35 * Catalog.DAY));
        http.createContext("/", this);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Receipts posted to android_receipts/ and amazon_receipts/verify.json: the request's fields plus "path" and "account". */
    public synchronized List<Map<String, String>> getReceipts() {
        return new ArrayList<Map<String, String>>(receipts);
    }

    /** Events posted to their label: the body's fields plus "label". */
    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(events);
    }

    /** The queries of stories.json, in the order they came. */
    public synchronized List<Map<String, String>> getStoryQueries() {
        return new ArrayList<Map<String, String>>(storyQueries);
    }

    public synchronized List<String> getNewsletterAddresses() {
        return new ArrayList<String>(newsletter);
    }

    /** The page that subscriptions/options_neue serves from now on; null: the built-in one. */
    public synchronized void setPromoPage(String html) {
        promoPage = html;
    }

    /** Adds count one-page stories to a theme, so that its shelf has more than one page of 21. */
    public synchronized void addStories(String theme, int count) {
        catalog.addStories(theme, count);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String[] seg = path.split("/");
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        if (post) {
            q.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }

        if (post && path.equals("users.json")) {
            signUp(ex, q);
        } else if (post && path.equals("users/sign_in.json")) {
            signIn(ex, q);
        } else if (post && path.equals("users/newsletter.json")) {
            newsletter(ex, q);
        } else if (post && (path.equals("android_receipts/verify.json") || path.equals("amazon_receipts/verify.json"))) {
            receipt(ex, path, q);
        } else if (post && seg.length == 1 && !path.isEmpty()) {
            Map<String, String> event = new LinkedHashMap<String, String>(q);
            event.put("label", path);
            events.add(event);
            json(ex, 200, new JsonObject());
        } else if (post) {
            notFound(ex);
        } else if (path.equals("sections.json")) {
            sections(ex, q);
        } else if (path.equals("stories.json")) {
            stories(ex, q);
        } else if (path.equals("stories/recommend.json")) {
            recommend(ex, q);
        } else if (seg.length == 2 && seg[0].equals("stories") && seg[1].endsWith(".json")) {
            Catalog.Story s = catalog.find(seg[1].substring(0, seg[1].length() - 5));
            if (account(q) == null) {
                unauthorized(ex);
            } else if (s == null) {
                notFound(ex);
            } else {
                json(ex, 200, Catalog.story(s));
            }
        } else if (seg.length == 4 && path.startsWith("admin/promo_codes/") && seg[3].equals("redeem.json")) {
            redeem(ex, seg[2]);
        } else if (seg.length == 4 && (seg[0].equals("story") || seg[0].equals("page"))) {
            media(ex, seg);
        } else if (seg.length == 4 && seg[0].equals("section_image")) {
            sectionImage(ex, seg);
        } else if (path.equals("subscriptions/options_neue") && promoPage != null) {
            html(ex, promoPage);
        } else if (path.equals("subscriptions/options_neue")) {
            html(ex, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\">\n<style>\n"
                    + "body { margin: 0; padding: 24px; font-family: sans-serif; color: #1b2a4a;"
                    + " background: #fdf6e3 url(/subscriptions/assets/backdrop.png) repeat-x; }\n"
                    + ".plan { margin: 12px 0; padding: 16px; border-radius: 12px; background: #ffffff; }\n"
                    + "</style></head><body>\n<img src=\"/subscriptions/assets/badge.png\" width=\"96\" height=\"96\" alt=\"\">\n"
                    + "<h1>Unlock every story</h1>\n"
                    + "<div class=\"plan\"><b>Monthly</b> $4.99 a month</div>\n"
                    + "<div class=\"plan\"><b>Yearly</b> $49.99 a year</div>\n</body></html>\n");
        } else if (path.equals("subscriptions/assets/backdrop.png")) {
            send(ex, 200, "image/png", Media.png(path, 64, 64));
        } else if (path.equals("subscriptions/assets/badge.png")) {
            send(ex, 200, "image/png", Media.png(path, 96, 96));
        } else if (seg.length == 2 && seg[0].equals("faz")) {
            String slug = seg[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            html(ex, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + slug + "</title></head>"
                    + "<body><h1>Reading level " + slug + "</h1>\n<p>Stories and tips for readers at level " + slug
                    + ".</p></body></html>\n");
        } else {
            notFound(ex);
        }
    }

    /** S1: one account per device; the same user comes back for a device already known. */
    private void signUp(HttpExchange ex, Map<String, String> q) throws IOException {
        String device = q.get("user[device]");
        Account account = null;
        for (Account a : accounts) {
            if (device != null && device.equals(a.device)) {
                account = a;
            }
        }
        if (account == null) {
            long now = System.currentTimeMillis();
            account = new Account(accounts.size() + 1, q.get("user[email]"), q.get("user[password]"), device, now, now + TRIAL);
            accounts.add(account);
        }
        json(ex, 200, user(account));
    }

    /** S2: by e-mail and password; an unknown e-mail or a wrong password is refused. */
    private void signIn(HttpExchange ex, Map<String, String> q) throws IOException {
        String email = q.get("user[email]");
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email) && a.password != null
                    && a.password.equals(q.get("user[password]"))) {
                json(ex, 200, user(a));
                return;
            }
        }
        json(ex, 401, error("Invalid email or password."));
    }

    private void newsletter(HttpExchange ex, Map<String, String> q) throws IOException {
        String email = q.get("user[email]");
        JsonObject o = new JsonObject();
        if (email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            newsletter.add(email);
            o.addProperty("email", email);
            json(ex, 200, o);
        } else {
            JsonArray messages = new JsonArray();
            messages.add("is invalid");
            o.add("email", messages);
            json(ex, 422, o);
        }
    }

    private void receipt(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Account a = account(q);
        if (a == null) {
            unauthorized(ex);
            return;
        }
        Map<String, String> receipt = new LinkedHashMap<String, String>(q);
        receipt.put("path", path);
        receipt.put("account", a.id);
        receipts.add(receipt);
        json(ex, 200, new JsonObject());
    }

    /** S3: the home page as of the given day (date=null: now), built from the stories published by then. */
    private void sections(HttpExchange ex, Map<String, String> q) throws IOException {
        if (account(q) == null) {
            unauthorized(ex);
            return;
        }
        String date = q.get("date");
        long until = System.currentTimeMillis();
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            until = LocalDate.parse(date).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1;
        }
        List<Catalog.Story> live = new ArrayList<Catalog.Story>();
        for (Catalog.Story s : catalog.stories) {
            if (s.published && s.publishedAt <= until) {
                live.add(s);
            }
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        JsonArray sections = new JsonArray();
        Catalog.sort(live, "read_count");
        sections.add(section("carousel", "Featured", live.subList(0, Math.min(3, live.size())), base));
        JsonObject recent = new JsonObject();
        recent.addProperty("kind", "placeholder");
        recent.addProperty("name", "Recently Read");
        recent.addProperty("placeholder_id", "recently_read");
        sections.add(recent);
        sections.add(section("square", "Most Popular", live, base));
        Catalog.sort(live, "published_at");
        sections.add(section("stories", "New Stories", live, base));
        Catalog.sort(live, "az_level");
        sections.add(section("rectangular", "First Readers", live.subList(0, Math.min(3, live.size())), base));
        JsonObject o = new JsonObject();
        o.add("sections", sections);
        o.addProperty("count", sections.size());
        json(ex, 200, o);
    }

    private static JsonObject section(String kind, String name, List<Catalog.Story> stories, String base) {
        JsonArray items = new JsonArray();
        for (Catalog.Story s : stories) {
            JsonObject image = new JsonObject();
            for (String variant : VARIANTS) {
                image.addProperty(variant, base + "section_image/" + kind + "/" + s.id + "/" + variant + ".png");
            }
            JsonObject item = new JsonObject();
            item.add("story", Catalog.book(s));
            item.add("image", image);
            item.addProperty("caption", s.title);
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("name", name);
        o.add("section_items", items);
        return o;
    }

    /** S4/S5: by theme or by query, optionally by published state, sorted and paged (1-based). */
    private void stories(HttpExchange ex, Map<String, String> q) throws IOException {
        storyQueries.add(q);
        if (account(q) == null) {
            unauthorized(ex);
            return;
        }
        String theme = q.get("theme");
        String query = q.get("query");
        List<Catalog.Story> hits = new ArrayList<Catalog.Story>();
        for (Catalog.Story s : catalog.stories) {
            if ((theme == null || theme.equals(s.theme)) && (query == null || s.matches(query)) && publishedMatches(s, q)) {
                hits.add(s);
            }
        }
        Catalog.sort(hits, q.get("order_by"));
        int per = number(q.get("per"), 21);
        int from = Math.max(0, (number(q.get("page"), 1) - 1) * per);
        storyList(ex, hits, from, from + per);
    }

    /** S6: other stories of the same theme first (most read first), then the rest, up to per. */
    private void recommend(HttpExchange ex, Map<String, String> q) throws IOException {
        if (account(q) == null) {
            unauthorized(ex);
            return;
        }
        Catalog.Story story = catalog.find(q.get("story_id"));
        if (story == null) {
            notFound(ex);
            return;
        }
        List<Catalog.Story> same = new ArrayList<Catalog.Story>();
        List<Catalog.Story> others = new ArrayList<Catalog.Story>();
        for (Catalog.Story s : catalog.stories) {
            if (s != story && publishedMatches(s, q)) {
                (s.theme.equals(story.theme) ? same : others).add(s);
            }
        }
        Catalog.sort(same, "read_count");
        Catalog.sort(others, "read_count");
        same.addAll(others);
        storyList(ex, same, 0, number(q.get("per"), 12));
    }

    private void storyList(HttpExchange ex, List<Catalog.Story> hits, int from, int to) throws IOException {
        JsonArray stories = new JsonArray();
        for (int i = from; i < Math.min(to, hits.size()); i++) {
            stories.add(Catalog.book(hits.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", hits.size());
        o.add("stories", stories);
        json(ex, 200, o);
    }

    private static boolean publishedMatches(Catalog.Story s, Map<String, String> q) {
        String published = q.get("published");
        return published == null || Boolean.parseBoolean(published) == s.published;
    }

    /** S8: a known code gives its term, redeemed now; a spent one gives an empty list. */
    private void redeem(HttpExchange ex, String code) throws IOException {
        String term = PROMO_TERMS.get(code);
        if (term == null && !SPENT_CODES.contains(code)) {
            notFound(ex);
            return;
        }
        JsonArray codes = new JsonArray();
        if (term != null) {
            JsonObject redemption = new JsonObject();
            redemption.addProperty("redeemed_at", Catalog.iso(System.currentTimeMillis()));
            redemption.addProperty("term", term);
            codes.add(redemption);
        }
        JsonObject o = new JsonObject();
        o.add("promo_codes", codes);
        json(ex, 200, o);
    }

    /** S13: story/cover_art, story/cover_voice_over, page/background_image, page/voice_over; any "<prefix>_" before a stored name. */
    private void media(HttpExchange ex, String[] seg) throws IOException {
        String kind = seg[0] + "/" + seg[1];
        String file = seg[3];
        String stored = null;
        long millis = 1000;
        Catalog.Story story = catalog.find(seg[2]);
        Catalog.Page page = catalog.page(seg[2]);
        if (story != null && kind.equals("story/cover_art")) {
            stored = Catalog.COVER;
        } else if (story != null && kind.equals("story/cover_voice_over")) {
            stored = Catalog.COVER_VOICE;
        } else if (page != null && kind.equals("page/background_image")) {
            stored = page.image;
        } else if (page != null && kind.equals("page/voice_over")) {
            stored = page.voice;
            millis = page.audioMillis();
        }
        if (stored == null || !(file.equals(stored) || file.endsWith("_" + stored))) {
            notFound(ex);
        } else if (stored.endsWith(".wav")) {
            send(ex, 200, "audio/wav", Media.wav(millis));
        } else if (page != null) {
            send(ex, 200, "image/png", Media.png(seg[2] + stored, 1024, 768));
        } else {
            int size = file.startsWith("thumb_") ? 160 : 512;
            send(ex, 200, "image/png", Media.png(seg[2] + stored, size, size));
        }
    }

    /** The image sets of section items: section_image/<kind>/<story id>/<variant>.png. */
    private void sectionImage(HttpExchange ex, String[] seg) throws IOException {
        String variant = seg[3].endsWith(".png") ? seg[3].substring(0, seg[3].length() - 4) : "";
        int width = seg[1].equals("carousel") ? 320 : seg[1].equals("rectangular") ? 240 : 120;
        int height = seg[1].equals("square") || seg[1].equals("stories") ? 120 : seg[1].equals("carousel") || seg[1].equals("rectangular") ? 160 : 0;
        if (height == 0 || catalog.find(seg[2]) == null || !VARIANTS.contains(variant)) {
            notFound(ex);
            return;
        }
        int scale = variant.startsWith("xhdpi") ? 2 : 1;
        send(ex, 200, "image/png", Media.png(seg[1] + seg[2], width * scale, height * scale));
    }

    private Account account(Map<String, String> q) {
        for (Account a : accounts) {
            if (a.token.equals(q.get("auth_token"))) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject user(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", a.id);
        o.addProperty("authentication_token", a.token);
        o.addProperty("email", a.email);
        o.addProperty("is_teacher", false);
        o.addProperty("created_at", Catalog.iso(a.createdAt));
        o.addProperty("subscription_expiration_date", Catalog.iso(a.expiresAt));
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private void unauthorized(HttpExchange ex) throws IOException {
        json(ex, 401, error("You need to sign in or sign up before continuing."));
    }

    private void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, error("Not found"));
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Query or form fields; a key written "[user][email]" is read as "user[email]". */
    private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.startsWith("[")) {
                key = key.substring(1).replaceFirst("]", "");
            }
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
