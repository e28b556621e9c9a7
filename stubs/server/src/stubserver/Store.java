/*
 * Replacement back end (stand-in for the app's server, which can't be had): the document store.
 * Collections of JSON documents by id, each saved to <data>/<collection>.json.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final File dir;
    private final Map<String, LinkedHashMap<String, JSONObject>> collections = new LinkedHashMap<>();
    private String base = "";

    public Store(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            id.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return id.toString();
    }

    /** A document's time as the app reads it, e.g. 2026-12-15 09:30:00. */
    public static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The milliseconds of a stamp (0 for none). */
    public static long millis(String stamp) {
        try {
            return stamp == null ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The back end's base URL in this run: a stored file's address names the back end that stored it, on a port of
     * its run, and is read as one under this base.
     */
    public void base(String base) {
        this.base = base;
    }

    public File dir() {
        return dir;
    }

    private synchronized LinkedHashMap<String, JSONObject> collection(String name) {
        return collections.computeIfAbsent(name, n -> {
            LinkedHashMap<String, JSONObject> docs = new LinkedHashMap<>();
            File file = new File(dir, n + ".json");
            if (file.exists()) {
                try {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    JSONObject saved = JSON.parseObject(text.replaceAll("http://127\\.0\\.0\\.1:\\d+/files/", base + "files/"));
                    for (String id : saved.keySet()) {
                        docs.put(id, saved.getJSONObject(id));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("can't read " + file, e);
                }
            }
            return docs;
        });
    }

    public synchronized JSONObject get(String collection, String id) {
        return id == null ? null : collection(collection).get(id);
    }

    public synchronized List<JSONObject> all(String collection) {
        return new ArrayList<>(collection(collection).values());
    }

    /** Stores the document under its id (a new one when it has none) and saves the collection. */
    public synchronized JSONObject put(String collection, JSONObject doc) {
        if (doc.getString("id") == null || doc.getString("id").isEmpty()) {
            doc.put("id", newId());
        }
        doc.putIfAbsent("created", stamp());
        doc.put("modified", System.currentTimeMillis());
        collection(collection).put(doc.getString("id"), doc);
        save(collection);
        return doc;
    }

    public synchronized JSONObject remove(String collection, String id) {
        JSONObject removed = collection(collection).remove(id);
        save(collection);
        return removed;
    }

    /** The first document whose field holds the value. */
    public synchronized JSONObject find(String collection, String field, Object value) {
        for (JSONObject doc : collection(collection).values()) {
            if (value != null && String.valueOf(value).equals(doc.getString(field))) {
                return doc;
            }
        }
        return null;
    }

    private void save(String collection) {
        File file = new File(dir, collection + ".json");
        File temp = new File(dir, collection + ".json.tmp");
        try {
            Files.write(temp.toPath(), JSON.toJSONString(collection(collection), SerializerFeature.DisableCircularReferenceDetect)
                    .getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("can't save " + file, e);
        }
    }
}
