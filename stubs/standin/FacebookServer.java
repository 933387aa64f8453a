// Stand-in for Facebook's servers (m., mbasic., free., www.facebook.com, messenger.com), which can't
// be had here. A small HTTPS server on 127.0.0.1:443 that holds one signed-in user's data in memory,
// renders the pages the app fetches in the HTML shapes its parsers read, and acts on the action URLs
// the app sends. Runs point the JVM's host names at it (-Djdk.net.hosts.file) and trust its own
// certificate (-Djavax.net.ssl.trustStore): see README.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FacebookServer {

    public static final String IMAGE = "https://graph.facebook.com/";

    /** A notification of the signed-in user. */
    public static final class Notification {
        public final String id, author, text, time;
        public boolean unread = true;
        public Notification(String id, String author, String text, String time) {
            this.id = id; this.author = author; this.text = text; this.time = time;
        }
    }

    /** Someone in a friend request, a suggestion or the search index (where kind is the filter that finds them). */
    public static final class Person {
        public final String id, name, mutual;
        public String kind = "people";
        public Person(String id, String name, String mutual) { this.id = id; this.name = name; this.mutual = mutual; }
    }

    /** A message thread. */
    public static final class Thread {
        public final String id, name, snippet, time;
        public boolean unread = true;
        public Thread(String id, String name, String snippet, String time) {
            this.id = id; this.name = name; this.snippet = snippet; this.time = time;
        }
    }

    /** A photo of an album, in order (previous / next follow the list). */
    public static final class Photo {
        public final String id, author, caption, time;
        public Photo(String id, String author, String caption, String time) {
            this.id = id; this.author = author; this.caption = caption; this.time = time;
        }
    }

    public static final List<Notification> notifications = new CopyOnWriteArrayList<>();
    public static final List<Person> friendRequests = new CopyOnWriteArrayList<>();
    public static final List<Person> suggestions = new CopyOnWriteArrayList<>();
    public static final List<Person> people = new CopyOnWriteArrayList<>();
    public static final List<Thread> threads = new CopyOnWriteArrayList<>();
    public static final List<Photo> photos = new CopyOnWriteArrayList<>();
    /** Video id → quality label → stream URL ("audio" holds the audio stream, "live" a DASH manifest). */
    public static final Map<String, Map<String, String>> videos = new LinkedHashMap<>();
    public static String userId = "100001", userName = "Alex Doe", bio = "Lives in Springfield";
    /** Notifications on the first page; the rest come with "?more". */
    public static int pageSize = 10;

    private static HttpsServer server;

    private FacebookServer() {}

    /**
     * Starts the server once per JVM, on the address the hosts file gives m.facebook.com; a second
     * bind (another JVM holds the port) counts as running.
     */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("m.facebook.com"), 443), 0);
        } catch (BindException running) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", FacebookServer::handle);
        server.start();
    }

    /** Empties the user's data, for a fresh run. */
    public static void clear() {
        notifications.clear(); friendRequests.clear(); suggestions.clear(); people.clear();
        threads.clear(); photos.clear(); videos.clear();
    }

    /**
     * Answers every request without reading any cookie or session, so each page shows the one
     * in-memory user, unlike Facebook, which sends a visitor who is not signed in to its login
     * page.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean photo = host.startsWith("scontent.");
        if (photo || host.startsWith("graph.")) {
            // Profile pictures and covers (graph: /<id>/picture, /<id>/cover) of an id the data names, and
            // photos (scontent: /<id>.jpg): a small picture in a colour taken from the id.
            String id = path.substring(1).replaceFirst(photo ? "\\.jpg$" : "/(picture|cover)$", "");
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            if (photo ? photos.stream().anyMatch(p -> p.id.equals(id)) : named(id)) {
                // Every picture here is an 8 by 8 square of a single colour taken from the id's
                // hash, unlike Facebook's graph and scontent hosts, which serve the actual
                // uploaded photo at its own size.
                BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = picture.createGraphics();
                g.setColor(new Color(id.hashCode() & 0xffffff));
                g.fillRect(0, 0, 8, 8);
                ImageIO.write(picture, photo ? "jpg" : "png", image);
            }
            exchange.getResponseHeaders().set("Content-Type", photo ? "image/jpeg" : "image/png");
            exchange.sendResponseHeaders(image.size() == 0 ? 404 : 200, image.size() == 0 ? -1 : image.size());
            try (OutputStream out = exchange.getResponseBody()) {
                image.writeTo(out);
            }
            return;
        }
        String body;
        try {
            body = render(host, path, query);
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "<html><body>Not found</body></html>" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String render(String host, String path, Map<String, String> query) {
        boolean basic = host.startsWith("mbasic.") || host.startsWith("free.");
        if (path.startsWith("/notifications/read") || path.startsWith("/a/notifications/read")) {
            for (Notification n : notifications)
                if (n.id.equals(query.get("id")))
                    n.unread = false;
            return page("");
        }
        if (path.startsWith("/notifications"))
            return notificationsPage(query.containsKey("more"));
        if (path.startsWith("/friends/center/requests"))
            return requestsPage();
        if (path.startsWith("/friends/center/suggestions"))
            return suggestionsPage();
        if (path.startsWith("/a/friends/confirm") || path.startsWith("/a/friends/reject"))
            return act(friendRequests, query.get("id"), path.contains("confirm"));
        if (path.contains("add_friend.php"))
            return act(suggestions, query.get("id"), true);
        if (path.contains("xout"))
            return act(suggestions, query.get("id"), false);
        if (path.equals("/me") || path.equals("/profile.php"))
            return profilePage();
        if (path.startsWith("/search"))
            return searchPage(path, query.getOrDefault("q", ""));
        if (path.startsWith("/photo"))
            return photoPage(query.getOrDefault("fbid", ""));
        if (path.startsWith("/video") || path.startsWith("/watch"))
            return videoPage(query.containsKey("v") ? query.get("v") : query.getOrDefault("id", ""));
        if (path.startsWith("/messages/read") || path.startsWith("/messages/t/")) {
            String id = query.containsKey("tid") ? query.get("tid") : path.substring(path.lastIndexOf('/') + 1);
            for (Thread t : threads)
                if (t.id.equals(id))
                    t.unread = false;
            return page("<div id=\"root\"><div id=\"messageGroup\">" + esc(id) + "</div></div>");
        }
        if (path.startsWith("/messages"))
            return basic ? basicThreadsPage() : threadsPage();
        if (path.equals("/") || path.equals("/home.php"))
            return homePage();
        return null;
    }

    /** Whether the data names this id: the user, a person, a notification's author or a thread. */
    private static boolean named(String id) {
        return id.equals(userId) || notifications.stream().anyMatch(n -> n.author.equals(id))
                || threads.stream().anyMatch(t -> t.id.equals(id))
                || Stream.of(friendRequests, suggestions, people).flatMap(List::stream).anyMatch(p -> p.id.equals(id));
    }

    /** The feed's jewel bar: unread notifications, friend requests and unread threads, and the user's id. */
    private static String homePage() {
        return page("<div id=\"root\"><div id=\"mJewelNav\">"
                + jewel("requests_jewel", "/friends/center/requests/", friendRequests.size())
                + jewel("messages_jewel", "/messages/", threads.stream().filter(t -> t.unread).count())
                + jewel("notifications_jewel", "/notifications.php", notifications.stream().filter(n -> n.unread).count())
                + "<script type=\"application/json\">{\"USER_ID\":\"" + userId + "\"}</script></div>"
                + "<div id=\"MNewsFeed\"></div></div>");
    }

    private static String jewel(String id, String href, long count) {
        return "<div id=\"" + id + "\"><a href=\"" + href + "\"><span class=\"_59tg\">" + count + "</span></a></div>";
    }

    private static String notificationsPage(boolean more) {
        StringBuilder html = new StringBuilder("<div id=\"notifications_list\">");
        List<Notification> shown = more ? notifications : notifications.subList(0, Math.min(pageSize, notifications.size()));
        for (Notification n : shown)
            html.append("<div class=\"").append(n.unread ? "aclb" : "acw").append("\"><div class=\"touchable-notification\">")
                .append("<a href=\"/notifications/read/?id=").append(esc(n.id)).append("\">")
                .append("<i class=\"img\" style=\"background-image: url('").append(IMAGE).append(esc(n.author)).append("/picture');\"></i>")
                .append("<span>").append(esc(n.text)).append("</span> <abbr>").append(esc(n.time)).append("</abbr></a></div></div>");
        if (!more && notifications.size() > shown.size())
            html.append("<a href=\"/notifications.php?more\">See more</a>");
        return page(html.append("</div>").toString());
    }

    private static String requestsPage() {
        StringBuilder html = new StringBuilder("<div id=\"friends_center_main\">");
        if (friendRequests.isEmpty())
            html.append("<div class=\"_52lz\">No new requests</div>");
        for (Person p : friendRequests)
            html.append("<div data-store=\"{&quot;userid&quot;:").append(esc(p.id)).append("}\">")
                .append("<i style=\"background-image: url('").append(IMAGE).append(esc(p.id)).append("/picture');\"></i>")
                .append("<h3><a href=\"/profile.php?id=").append(esc(p.id)).append("\">").append(esc(p.name)).append("</a></h3>")
                .append("<span data-sigil=\"m-optimistic-response-action\">").append(esc(p.mutual)).append("</span>")
                .append(button("confirm", p.id, "Confirm")).append(button("reject", p.id, "Delete"))
                .append("<span data-sigil=\"m-optimistic-response-confirm\">Request accepted</span>")
                .append("<span data-sigil=\"m-optimistic-response-ignore\">Request removed</span></div>");
        return page(html.append("</div>").toString());
    }

    private static String button(String action, String id, String text) {
        return "<button data-store=\"{&quot;optimistic_uri&quot;:&quot;\\/a\\/friends\\/" + action + "?id=" + esc(id)
                + "&quot;,&quot;action&quot;:&quot;" + action + "&quot;}\">" + text + "</button>";
    }

    private static String suggestionsPage() {
        StringBuilder html = new StringBuilder("<div id=\"friends_center_main\">");
        for (Person p : suggestions)
            html.append("<div data-sigil=\"undoable-action\">")
                .append("<i style=\"background-image: url('").append(IMAGE).append(esc(p.id)).append("/picture');\"></i>")
                .append("<h3><a href=\"/profile.php?id=").append(esc(p.id)).append("\">").append(esc(p.name)).append("</a></h3>")
                .append("<div data-sigil=\"m-add-friend-source-replaceable\">").append(esc(p.mutual)).append("</div>")
                .append("<a href=\"/a/mobile/friends/add_friend.php?id=").append(esc(p.id)).append("\">Add friend</a>")
                .append("<a href=\"/friends/xout?id=").append(esc(p.id)).append("\">Remove</a>")
                .append("<div data-sigil=\"m-add-friend-request-sent\">Request sent</div></div>");
        return page(html.append("</div>").toString());
    }

    /** Confirms / adds (true) or deletes / removes (false) the person with this id. */
    private static String act(List<Person> list, String id, boolean accept) {
        for (Person p : list)
            if (p.id.equals(id)) {
                list.remove(p);
                return page("<div id=\"root\">" + (accept ? "Done" : "Removed") + "</div>");
            }
        return null;
    }

    private static String profilePage() {
        return page("<div id=\"m-timeline-cover-section\"><div data-sigil=\"timeline-cover\">"
                + "<a href=\"/photo.php?fbid=1&id=" + esc(userId) + "&set=a.1\"><i style=\"background-image: url('" + IMAGE + esc(userId) + "/cover');\"></i></a>"
                + "<i class=\"img profpic\" style=\"background-image: url('" + IMAGE + esc(userId) + "/picture');\"></i></div>"
                + "<h3 id=\"cover-name-root\">" + esc(userName) + "</h3><div id=\"profile_intro_card\">" + esc(bio) + "</div></div>"
                + "<div id=\"timelineBody\"></div>");
    }

    /** /search/<kind>/ finds the entries of that kind (people, pages, events, groups); /search/top/ finds all. */
    private static String searchPage(String path, String q) {
        StringBuilder html = new StringBuilder("<div id=\"root\">");
        String term = q.toLowerCase(Locale.ROOT).trim();
        String[] parts = path.split("/");
        String kind = parts.length > 2 ? parts[2] : "top";
        for (Person p : people)
            if (!term.isEmpty() && (kind.equals("top") || kind.equals(p.kind)) && p.name.toLowerCase(Locale.ROOT).contains(term))
                html.append("<a class=\"touchable primary\" href=\"/profile.php?id=").append(esc(p.id)).append("\">")
                    .append("<i role=\"img\" style=\"background-image: url('").append(IMAGE).append(esc(p.id)).append("/picture');\"></i>")
                    .append("<div class=\"content\"><div class=\"title\">").append(esc(p.name)).append("</div>")
                    .append("<div class=\"subtitle\">").append(esc(p.mutual)).append("</div></div></a>");
        return page(html.append("</div>").toString());
    }

    private static String photoPage(String id) {
        for (int i = 0; i < photos.size(); i++) {
            Photo p = photos.get(i);
            if (!p.id.equals(id))
                continue;
            // Both slots, previous then next, as the parser reads them: a missing one points back at this photo.
            String previous = photos.get(Math.max(i - 1, 0)).id, next = photos.get(Math.min(i + 1, photos.size() - 1)).id;
            return page("<div id=\"root\"><img src=\"https://scontent.facebook.com/" + esc(p.id) + ".jpg\">"
                    + "<table><tbody><tr><td><a href=\"/photo.php?fbid=" + esc(previous) + "\">Previous</a></td>"
                    + "<td><a href=\"/photo.php?fbid=" + esc(next) + "\">Next</a></td></tr></tbody></table>"
                    + "<div id=\"MPhotoContent\"><div><a href=\"/profile.php?id=" + esc(p.author) + "\">" + esc(p.author) + "</a> "
                    + esc(p.caption) + " <abbr>" + esc(p.time) + "</abbr></div></div></div>");
        }
        return null;
    }

    /**
     * The stream URLs sit escaped inside the attribute of the one tag that names videoID, in the
     * commented-out markup of a code block (kept verbatim by Jsoup), as on the real page.
     */
    private static String videoPage(String id) {
        Map<String, String> streams = videos.get(id);
        if (streams == null)
            return page("<div id=\"root\">This video isn't available</div>");
        StringBuilder manifest = new StringBuilder();
        if (streams.containsKey("audio"))
            manifest.append("AudioChannelConfiguration\\u003CBaseURL&gt;").append(streams.get("audio")).append("\\u003C/BaseURL&gt;");
        for (Map.Entry<String, String> s : streams.entrySet())
            if (s.getKey().endsWith("p"))
                manifest.append("FBQualityLabel=&quot;").append(s.getKey()).append("&quot;\\u003CBaseURL&gt;")
                        .append(s.getValue()).append("\\u003C/BaseURL&gt;");
        if (streams.containsKey("live"))
            manifest.append("&quot;src&quot;:&quot;").append(streams.get("live")).append("&quot;,");
        return page("<div id=\"root\"><code><!-- <div data-store=\"{&quot;videoID&quot;:&quot;" + esc(id) + "&quot;," + manifest
                + "}\"></div> --></code></div>");
    }

    private static String threadsPage() {
        StringBuilder html = new StringBuilder("<div id=\"threadlist_rows\">");
        for (Thread t : threads)
            html.append("<div id=\"threadlist_row_").append(esc(t.id)).append("\" class=\"").append(t.unread ? "aclb" : "acw").append("\">")
                .append("<a href=\"/messages/read/?tid=").append(esc(t.id)).append("\">")
                .append("<i style=\"background-image: url('").append(IMAGE).append(esc(t.id)).append("/picture');\"></i>")
                .append("<header><h3>").append(esc(t.name)).append("</h3><span class=\"snippet\">").append(esc(t.snippet))
                .append("</span></header><span class=\"time\">").append(esc(t.time)).append("</span></a></div>");
        return page(html.append("</div>").toString());
    }

    private static String basicThreadsPage() {
        StringBuilder html = new StringBuilder("<div id=\"root\">");
        for (Thread t : threads)
            html.append("<table class=\"bo ").append(t.unread ? "cf" : "f").append("\"><tr><td>")
                .append("<h3><a href=\"/messages/read/?tid=").append(esc(t.id)).append("\">").append(esc(t.name)).append("</a></h3>")
                .append("<h3>").append(esc(t.snippet)).append("</h3><h3>").append(esc(t.time)).append("</h3></td></tr></table>");
        return page(html.append("</div>").toString());
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
