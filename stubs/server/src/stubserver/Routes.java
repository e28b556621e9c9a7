/*
 * Replacement back end (stand-in for the app's server): the generic store operations and the
 * route table (routes.tsv) that names, for each action, its operation, its collection and options.
 *
 * A row: action op collection [option=value ...]. Ops: L list, D detail, C create, U update,
 * S save (create or update), X delete, F set fields, A/R add/remove ids in an array field,
 * M comment, N counts, K record an event. Options:
 *   id=param            the parameter that holds the document's id (default: id, else the first *_id)
 *   set=field:param,..  F: the fields set from which parameters (default: each parameter by name)
 *   field=f ids=param   A/R: the array field and the parameter with the '|'- or ','-joined ids
 *   filter=field:param  L: only documents whose field equals the parameter (default: the
 *                       parameters that the documents hold as fields)
 *   wrap=key            L: the list goes under data.key with data.count instead of data
 *   top=key             L: the list goes under key at the top level
 *   counts=k:field=value,..  N: the number of documents matching each condition
 *   as=param:name,..    every op: the parameter is read under another name (a field's name)
 *   param=name:value,.. every op: a fixed parameter (e.g. a list's filter)
 *   key=field           C/S: the new document's id is also kept under this field (group_id ...)
 *   mine=field          L/N: only documents whose field is, or holds, the caller's id
 *   list=param,..       every op: the '|'- or ','-joined parameter is kept as an array
 *   merge=param         every op: the JSON object in the parameter gives fields, each by its name
 * S with an id that no document has makes the document under that id.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Routes {
    /** Parameters that say who asks or how to page, never stored as fields. */
    static final Set<String> META = Set.of("user_id", "token", "page", "size", "page_size", "page_number", "keyword", "jwt", "company_id");

    static class Route {
        String op;
        String collection;
        final Map<String, String> options = new HashMap<>();
    }

    private final Store store;
    private final Map<String, Route> table = new LinkedHashMap<>();

    Routes(Store store, File file) throws IOException {
        this.store = store;
        if (!file.exists()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 3 || words[0].startsWith("#")) {
                continue;
            }
            Route route = new Route();
            route.op = words[1];
            route.collection = words[2];
            for (String option : Arrays.copyOfRange(words, 3, words.length)) {
                int eq = option.indexOf('=');
                route.options.put(option.substring(0, eq), option.substring(eq + 1));
            }
            table.put(words[0], route);
        }
    }

    public boolean has(String action) {
        return table.containsKey(action);
    }

    JSONObject handle(StubServer.Call call) {
        Route route = table.get(call.action);
        if (route == null) {
            return StubServer.failure("NO_SUCH_ACTION");
        }
        for (String pair : route.options.getOrDefault("as", "").split(",")) {
            String[] pn = pair.split(":");
            if (pn.length == 2 && call.params.containsKey(pn[0])) {
                call.params.put(pn[1], call.params.remove(pn[0]));
            }
        }
        for (String name : route.options.getOrDefault("list", "").split(",")) {
            if (call.params.containsKey(name)) {
                call.params.put(name, JSON.toJSONString(split(call.params.get(name))));
            }
        }
        Object merged = value(call.param(route.options.getOrDefault("merge", "")));
        if (merged instanceof JSONObject) {
            call.params.remove(route.options.get("merge"));
            ((JSONObject) merged).forEach((k, v) -> call.params.putIfAbsent(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        for (String pair : route.options.getOrDefault("param", "").split(",")) {
            String[] nv = pair.split(":", 2);
            if (nv.length == 2) {
                call.params.put(nv[0], nv[1]);
            }
        }
        switch (route.op) {
            case "L":
                return list(route, call);
            case "D": {
                JSONObject doc = store.get(route.collection, id(route, call));
                return doc == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(doc);
            }
            case "C":
                return StubServer.success(keyed(route, store.put(route.collection, fields(stamp(new JSONObject(true), call), call))));
            case "U":
            case "S":
            case "F": {
                JSONObject doc = store.get(route.collection, id(route, call));
                if (doc == null) {
                    if (!route.op.equals("S")) {
                        return StubServer.failure("ERROR_BE_DELETED");
                    }
                    doc = stamp(new JSONObject(true), call);
                    doc.put("id", id(route, call));
                }
                if (route.options.containsKey("set")) {
                    for (String pair : route.options.get("set").split(",")) {
                        String[] fp = pair.split(":");
                        doc.put(fp[0], value(call.param(fp.length > 1 ? fp[1] : fp[0])));
                    }
                } else {
                    fields(doc, call);
                }
                return StubServer.success(keyed(route, store.put(route.collection, doc)));
            }
            case "X": {
                JSONObject removed = store.remove(route.collection, id(route, call));
                return removed == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(null);
            }
            case "A":
            case "R": {
                JSONObject doc = store.get(route.collection, id(route, call));
                if (doc == null) {
                    return StubServer.failure("ERROR_BE_DELETED");
                }
                String field = route.options.getOrDefault("field", "members");
                JSONArray ids = StubServer.array(doc.get(field));
                for (String id : split(call.param(route.options.getOrDefault("ids", "ids")))) {
                    ids.remove(id);
                    if (route.op.equals("A")) {
                        ids.add(id);
                    }
                }
                doc.put(field, ids);
                return StubServer.success(store.put(route.collection, doc));
            }
            case "M": {
                JSONObject doc = store.get(route.collection, id(route, call));
                if (doc == null) {
                    return StubServer.failure("ERROR_BE_DELETED");
                }
                JSONObject comment = fields(stamp(new JSONObject(true), call), call);
                comment.put("id", Store.newId());
                comment.put("created", Store.stamp());
                if (!call.param("file_url").isEmpty()) {
                    JSONObject file = new JSONObject(true);
                    file.put("file_url", call.param("file_url"));
                    file.put("type", call.param("type"));
                    comment.put("file", file);
                }
                JSONArray comments = StubServer.array(doc.get("comments"));
                comments.add(comment);
                doc.put("comments", comments);
                doc.put("comments_count", comments.size());
                store.put(route.collection, doc);
                return StubServer.success(comment);
            }
            case "N": {
                JSONObject counts = new JSONObject(true);
                List<JSONObject> docs = matching(route, call);
                for (String spec : route.options.getOrDefault("counts", "total_count:").split(",")) {
                    String[] kc = spec.split(":", 2);
                    counts.put(kc[0], docs.stream().filter(d -> kc.length < 2 || kc[1].isEmpty() || holds(d, kc[1])).count());
                }
                return StubServer.success(counts);
            }
            case "K": {
                JSONObject event = fields(stamp(new JSONObject(true), call), call);
                event.put("action", call.action);
                store.put("events", event);
                return StubServer.success(null);
            }
            default:
                return StubServer.failure("NO_SUCH_ACTION");
        }
    }

    /** Keeps the id under the route's key field too. */
    private JSONObject keyed(Route route, JSONObject doc) {
        if (route.options.containsKey("key") && !doc.getString("id").equals(doc.getString(route.options.get("key")))) {
            doc.put(route.options.get("key"), doc.getString("id"));
            store.put(route.collection, doc);
        }
        return doc;
    }

    /** Whether the document's field is, or holds, the value. */
    static boolean has(JSONObject doc, String field, String value) {
        Object held = doc.get(field);
        return held instanceof List ? ((List<?>) held).contains(value) : value.equals(String.valueOf(held));
    }

    private static boolean holds(JSONObject doc, String condition) {
        String[] fv = condition.split("=", 2);
        String value = doc.getString(fv[0]);
        return value != null && (fv.length < 2 || value.contains(fv[1]));
    }

    private JSONObject list(Route route, StubServer.Call call) {
        return listAnswer(matching(route, call), call, route.options.get("wrap"), route.options.get("top"));
    }

    /** A page of the documents (newest first): under data, data.wrap (with count) or top. */
    static JSONObject listAnswer(List<JSONObject> docs, StubServer.Call call, String wrap, String top) {
        docs.sort((a, b) -> String.valueOf(b.get("created")).compareTo(String.valueOf(a.get("created"))));
        int total = docs.size();
        int size = number(call.param("size").isEmpty() ? call.param("page_size") : call.param("size"), 0);
        int page = Math.max(1, number(call.param("page").isEmpty() ? call.param("page_number") : call.param("page"), 1));
        if (size > 0) {
            docs = docs.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size));
        }
        JSONArray data = new JSONArray(new ArrayList<Object>(docs));
        if (wrap != null) {
            JSONObject wrapped = new JSONObject(true);
            wrapped.put(wrap, data);
            wrapped.put("count", total);
            return StubServer.success(wrapped);
        }
        JSONObject answer = StubServer.success(top != null ? null : data);
        if (top != null) {
            answer.put(top, data);
        }
        answer.put("total_count", total);
        return answer;
    }

    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private List<JSONObject> matching(Route route, StubServer.Call call) {
        List<JSONObject> docs = new ArrayList<>();
        Map<String, String> filter = new LinkedHashMap<>();
        if (route.options.containsKey("filter")) {
            for (String pair : route.options.get("filter").split(",")) {
                String[] fp = pair.split(":");
                if (!call.param(fp.length > 1 ? fp[1] : fp[0]).isEmpty()) {
                    filter.put(fp[0], call.param(fp.length > 1 ? fp[1] : fp[0]));
                }
            }
        }
        String keyword = call.param("keyword");
        String mine = route.options.get("mine");
        for (JSONObject doc : store.all(route.collection)) {
            if (mine != null && !has(doc, mine, call.user.getString("id"))) {
                continue;
            }
            if (doc.containsKey("company_id") && !call.companyId.isEmpty() && !call.companyId.equals(doc.getString("company_id"))) {
                continue;
            }
            boolean match = keyword.isEmpty() || doc.values().stream().anyMatch(v -> v instanceof String && ((String) v).contains(keyword));
            Map<String, String> conditions = filter;
            if (!route.options.containsKey("filter")) {
                conditions = new LinkedHashMap<>();
                for (Map.Entry<String, String> param : call.params.entrySet()) {
                    if (!META.contains(param.getKey()) && doc.containsKey(param.getKey()) && !param.getValue().isEmpty()) {
                        conditions.put(param.getKey(), param.getValue());
                    }
                }
            }
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                match &= has(doc, condition.getKey(), condition.getValue());
            }
            if (match) {
                docs.add(doc);
            }
        }
        return docs;
    }

    private static String id(Route route, StubServer.Call call) {
        if (route.options.containsKey("id")) {
            return call.param(route.options.get("id"));
        }
        if (!call.param("id").isEmpty()) {
            return call.param("id");
        }
        for (Map.Entry<String, String> param : call.params.entrySet()) {
            if (param.getKey().endsWith("_id") && !META.contains(param.getKey())) {
                return param.getValue();
            }
        }
        return "";
    }

    /** The caller's marks on a new document. */
    static JSONObject stamp(JSONObject doc, StubServer.Call call) {
        doc.put("user_id", call.user.getString("id"));
        doc.put("nickname", call.user.getString("nickname"));
        doc.put("avatar", call.user.getString("avatar"));
        doc.put("company_id", call.companyId);
        return doc;
    }

    /** Every parameter that isn't about the caller or paging, as a field; JSON values parsed. */
    static JSONObject fields(JSONObject doc, StubServer.Call call) {
        for (Map.Entry<String, String> param : call.params.entrySet()) {
            if (!META.contains(param.getKey())) {
                doc.put(param.getKey(), value(param.getValue()));
            }
        }
        return doc;
    }

    static Object value(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            try {
                return JSON.parse(trimmed);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }

    static List<String> split(String ids) {
        List<String> list = new ArrayList<>();
        Object parsed = value(ids);
        if (parsed instanceof JSONArray) {
            for (Object id : (JSONArray) parsed) {
                list.add(String.valueOf(id));
            }
            return list;
        }
        for (String id : ids.split("[|,]")) {
            if (!id.trim().isEmpty()) {
                list.add(id.trim());
            }
        }
        return list;
    }
}
