// Stand-in for the cloud storage server (Config.NITROGEN_URL): folders and files of the user
// signed in at the OxygenServer, each file's bytes kept on disk in a folder of its own. Routes:
// folder listing (with an x-ads-name filter or not), folder create, file get, put (new version or
// rename), multipart post, delete and the preview upload. A file it holds reads as uploaded, with
// no translations: it runs none. An unknown token gets 400 on a listing and 401 elsewhere.
package com.evrinex.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NitrogenServer extends HttpsStandIn {
    private static final Pattern ROUTE = Pattern.compile(
            "/storage/(folders|files)/v1/user/@me/service/my/folder/([^/]+)(?:/file/([^/]+))?");
    private static final Pattern PREVIEW = Pattern.compile(
            "/storage/translation/v1/user/@me/service/my/folder/([^/]+)/file/([^/]+)/versions/([^/]+)/XMPreviewFile.png");
    private static final Pattern FILTER = Pattern.compile("x-ads-name(\\*=|\\*|=)'(.*)'");
    public static final String ROOT = "@root";

    public static class Item {
        String id, versionId, name, created, modified, itemType, mimeType, status;
        long fileSize;
        Map<String, List<Object>> translationStatuses;
        transient String parent;

        public String name() {
            return name;
        }
    }

    private final OxygenServer accounts;
    private final File folder;
    private final Map<String, Item> items = new ConcurrentHashMap<String, Item>();
    /** While set, each upload waits for it, as a slow network would hold it. */
    public volatile CountDownLatch uploadGate;
    /** The preview images uploaded for each folder, by the order they came. */
    public final List<byte[]> previews = new ArrayList<byte[]>();
    /** The names of the files uploaded, by the order they came. */
    public final List<String> uploads = new ArrayList<String>();

    public NitrogenServer(OxygenServer accounts, File folder) {
        this.accounts = accounts;
        this.folder = folder;
        folder.mkdirs();
    }

    /** Everything in the cloud, as the server holds it. */
    public synchronized List<Item> items() {
        return new ArrayList<Item>(items.values());
    }

    public synchronized void clear() {
        for (Item item : items.values()) {
            new File(folder, item.id).delete();
        }
        items.clear();
        previews.clear();
        uploads.clear();
    }

    /** The bytes on disk of the file with this name, or null. */
    public synchronized File file(String name) {
        for (Item item : items.values()) {
            if (item.name.equals(name) && item.itemType.equals("file")) {
                return new File(folder, item.id);
            }
        }
        return null;
    }

    /** Stores a file as a user's other device would, in the folder with this name (made if missing). */
    public synchronized Item put(String folderName, String name, byte[] bytes, long modified) throws Exception {
        Item parent = null;
        for (Item item : items.values()) {
            if (item.name.equals(folderName) && item.itemType.equals("folder")) {
                parent = item;
            }
        }
        if (parent == null) {
            parent = add(ROOT, folderName, "folder");
        }
        Item file = add(parent.id, name, "file");
        write(file, bytes, modified);
        return file;
    }

    private Item add(String parent, String name, String type) {
        Item item = new Item();
        item.id = UUID.randomUUID().toString();
        item.parent = parent;
        item.name = name;
        item.itemType = type;
        item.created = item.modified = date(System.currentTimeMillis());
        items.put(item.id, item);
        return item;
    }

    private void write(Item item, byte[] bytes, long modified) throws Exception {
        Files.write(new File(folder, item.id).toPath(), bytes);
        item.versionId = UUID.randomUUID().toString();
        item.fileSize = bytes.length;
        item.mimeType = "application/formit";
        item.modified = date(modified);
        item.status = "Uploaded";
        item.translationStatuses = Map.of("TranslationStatus", List.of());
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        CountDownLatch gate = uploadGate;
        if (gate != null && exchange.getRequestHeaders().containsKey("x-ads-name") && !exchange.getRequestMethod().equals("GET")
                && exchange.getRequestURI().getPath().startsWith("/storage/files/")) {
            gate.await();
        }
        answer(exchange);
    }

    private synchronized void answer(HttpExchange exchange) throws Exception {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        if (!accounts.isSignedIn(accounts.token(exchange))) {
            boolean listing = exchange.getRequestMethod().equals("GET") && route.matches() && route.group(3) == null;
            send(exchange, listing ? 400 : 401, "application/json", "{}");
            return;
        }
        Matcher preview = PREVIEW.matcher(exchange.getRequestURI().getPath());
        if (preview.matches() && exchange.getRequestMethod().equals("POST") && items.containsKey(preview.group(2))
                && items.get(preview.group(2)).versionId.equals(preview.group(3))) {
            previews.add(part(exchange));
            send(exchange, 200, "application/json", "{}");
            return;
        }
        if (!route.matches() || !(route.group(2).equals(ROOT) || items.containsKey(route.group(2)))) {
            send(exchange, 404, "application/json", "{}");
            return;
        }
        String method = exchange.getRequestMethod();
        String parent = route.group(2);
        String name = exchange.getRequestHeaders().getFirst("x-ads-name");
        if (route.group(3) != null) {
            Item item = items.get(route.group(3));
            if (item == null || !item.parent.equals(parent)) {
                send(exchange, 404, "application/json", "{}");
            } else if (method.equals("GET")) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(folder, item.id).toPath()));
            } else if (method.equals("DELETE")) {
                items.remove(item.id);
                new File(folder, item.id).delete();
                reply(exchange, item);
            } else if (method.equals("PUT")) {
                byte[] bytes = body(exchange);
                if (bytes.length > 0) {
                    write(item, bytes, System.currentTimeMillis());
                    uploads.add(item.name);
                } else if (name != null) {
                    item.name = decode(name);
                }
                reply(exchange, item);
            } else {
                send(exchange, 405, "application/json", "{}");
            }
        } else if (method.equals("GET")) {
            List<Item> found = new ArrayList<Item>();
            String filter = query(exchange).get("filter");
            Matcher m = filter == null ? null : FILTER.matcher(filter);
            if (m != null && !m.matches()) {
                send(exchange, 400, "application/json", "{}");
                return;
            }
            for (Item item : items.values()) {
                if (item.parent.equals(parent) && (m == null || matches(item.name, m.group(1), m.group(2)))) {
                    found.add(item);
                }
            }
            reply(exchange, found.toArray(new Item[0]));
        } else if (method.equals("POST") && route.group(1).equals("folders") && name != null) {
            reply(exchange, add(parent, name, "folder"));
        } else if (method.equals("POST") && route.group(1).equals("files") && name != null) {
            Item item = add(parent, name, "file");
            write(item, part(exchange), System.currentTimeMillis());
            uploads.add(name);
            reply(exchange, item);
        } else {
            send(exchange, 405, "application/json", "{}");
        }
    }

    private static boolean matches(String name, String operator, String value) {
        if (operator.equals("=")) {
            return name.equals(value);
        }
        return operator.equals("*=") ? name.contains(value) : name.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
    }

    /** The bytes of the first part of a multipart body. */
    private static byte[] part(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = body(exchange);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Files and folders as the API gives them: one as an object, several as an array. */
    private static void reply(HttpExchange exchange, Item... found) throws Exception {
        List<Item> files = new ArrayList<Item>();
        List<Item> folders = new ArrayList<Item>();
        for (Item item : found) {
            (item.itemType.equals("file") ? files : folders).add(item);
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (!files.isEmpty()) {
            json.put("Files", wrap("File", files));
        }
        if (!folders.isEmpty()) {
            json.put("Folders", wrap("Folder", folders));
        }
        send(exchange, 200, "application/json", new Gson().toJson(json));
    }

    private static Map<String, Object> wrap(String key, List<Item> list) {
        Map<String, Object> wrapper = new LinkedHashMap<String, Object>();
        wrapper.put(key, list.size() == 1 ? list.get(0) : list);
        return wrapper;
    }
}
