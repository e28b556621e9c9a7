/*
 * Replacement back end (stand-in for the app's server): the feeds. An action that gives a user
 * work or news of it (a task's new owner, a task's status change for its creator and followers, a
 * task's end drawing near for its owners, an announcement's reader, an application's approver, a
 * company's managers for a join request) records a feed item for that user; the history feed lists them and
 * the read calls mark them read or clear them (a join request's items are read once it is answered
 * or cancelled). The home feed counts the user's unread ones, which
 * the app takes from the company's sync (tasks_update) and from the update_feeds_count notice
 * pushed after each read change.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class Feeds {

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("getContactList", call -> list(store, call, f -> true));
        server.handle("searchContactList", call -> list(store, call, f -> call.param("module").equals(f.getString("module"))));
        // One item (its feed_id), or every item of the module when feed_id is "all".
        server.handle("saveTitledRecord", call -> read(server, call, f -> call.param("feed_id").equals("all")
                ? inModule(f, call.param("module")) : call.param("feed_id").equals(f.getString("id"))));
        server.handle("markAllFeedsRead", call -> read(server, call, f -> inModule(f, call.param("module"))));
        // The items of what the user opened, by its cache key: the item's identify_id, or module_id (a task's chat).
        server.handle("readHomeFeeds2", call -> read(server, call, f -> inModule(f, call.param("module"))
                && (call.param("cache_key").equals(f.getJSONObject("params").getString("identify_id"))
                || call.param("cache_key").equals(f.getString("module") + "_" + f.getJSONObject("params").getString("identify_id")))));
        server.handle("saveRecordByKeyword", call -> {
            for (JSONObject feed : mine(store, call)) {
                if (inModule(feed, call.param("module"))) {
                    store.remove("feeds", feed.getString("id"));
                }
            }
            pushCount(server, Tasks.me(call), call.companyId);
            return StubServer.success(null);
        });
    }

    /**
     * Records a feed item for the user (none for the one who acted): its type and module, what
     * the app opens it by (msg_type, identify_id) and a line of what happened.
     */
    static void record(Store store, String userId, JSONObject from, String type, String module, String msgType,
            String identifyId, String companyId, String subject) {
        if (from != null) {
            record(store, userId, from.getString("id"), type, module, msgType, identifyId, companyId,
                    from.getString("nickname") + ": " + subject);
        }
    }

    /** A feed item with its line as given, for the user unless the user acted (fromId; "" for the back end's own). */
    static void record(Store store, String userId, String fromId, String type, String module, String msgType,
            String identifyId, String companyId, String content) {
        if (userId.equals(fromId)) {
            return;
        }
        JSONObject feed = new JSONObject(true);
        feed.put("user_id", userId);
        feed.put("company_id", companyId);
        feed.put("type", type);
        feed.put("module", module);
        feed.put("content", content);
        feed.put("created_normal", Store.stamp());
        feed.put("is_read", "0");
        JSONObject params = new JSONObject(true);
        params.put("msg_type", msgType);
        params.put("identify_id", identifyId);
        params.put("item_id", identifyId.substring(identifyId.indexOf('_') + 1));
        params.put("company_id", companyId);
        feed.put("params", params);
        feed.put("id", Store.newId());
        feed.put("feed_id", feed.getString("id"));
        store.put("feeds", feed);
    }

    /** A join request: a feed item for each of the company's managers, who are told at once. */
    static void joinRequest(StubServer server, JSONObject apply) {
        JSONObject company = server.store.get("companies", apply.getString("company_id"));
        JSONObject applicant = server.store.get("users", apply.getString("user_id"));
        for (Object manager : company == null ? new JSONArray() : Companies.managers(company)) {
            String line = apply.getString("msg").isEmpty() ? company.getString("company_name") : apply.getString("msg");
            record(server.store, String.valueOf(manager), applicant, "ai_notice", "ai", "user_apply", "ai_" + apply.getString("id"),
                    company.getString("id"), line);
            Flows.notice(server, String.valueOf(manager), "ai_notice", "user_apply", "ai_" + apply.getString("id"), company.getString("id"),
                    applicant == null ? line : applicant.getString("nickname") + ": " + line, new String[0]);
        }
    }

    /** A join request answered or cancelled: the managers' items of it are read, and each manager is told at once. */
    static void joinAnswered(StubServer server, JSONObject apply) {
        for (JSONObject feed : server.store.all("feeds")) {
            if (("ai_" + apply.getString("id")).equals(feed.getJSONObject("params").getString("identify_id"))
                    && feed.getString("is_read").equals("0")) {
                feed.put("is_read", "1");
                server.store.put("feeds", feed);
                pushCount(server, feed.getString("user_id"), feed.getString("company_id"));
            }
        }
    }

    /** An announcement: a feed item for each of its readers. */
    static void announcement(Store store, JSONObject ann) {
        JSONObject author = store.get("users", ann.getString("user_id"));
        for (Object uid : StubServer.array(ann.get("user_ids"))) {
            record(store, String.valueOf(uid), author, "ann_notice", "an", "ann_notice", "ann_" + ann.getString("id"),
                    ann.getString("company_id"), ann.getString("title"));
        }
    }

    /** An application that waits on the approver. */
    static void approval(Store store, JSONObject flow, String approver) {
        JSONObject applicant = store.get("users", flow.getString("flow_uid"));
        record(store, approver, applicant, "flow_notice", "flow", "need_handle_flow", "flow_" + flow.getString("id"),
                flow.getString("company_id"), flow.getString("flow_title"));
    }

    private static boolean inModule(JSONObject feed, String module) {
        return module.isEmpty() || module.equals("all") || module.equals(feed.getString("module"));
    }

    /** The caller's feed items in the company. */
    private static List<JSONObject> mine(Store store, StubServer.Call call) {
        List<JSONObject> feeds = new ArrayList<>();
        for (JSONObject feed : store.all("feeds")) {
            if (Tasks.me(call).equals(feed.getString("user_id")) && call.companyId.equals(feed.getString("company_id"))) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** A page of 20 of the caller's items (the history feed pages by 20). */
    private static JSONObject list(Store store, StubServer.Call call, Predicate<JSONObject> filter) {
        List<JSONObject> feeds = new ArrayList<>();
        for (JSONObject feed : mine(store, call)) {
            if (filter.test(feed)) {
                feeds.add(feed);
            }
        }
        call.params.put("size", "20");
        return Routes.listAnswer(feeds, call, null, null);
    }

    private static JSONObject read(StubServer server, StubServer.Call call, Predicate<JSONObject> filter) {
        for (JSONObject feed : mine(server.store, call)) {
            if (filter.test(feed) && feed.getString("is_read").equals("0")) {
                feed.put("is_read", "1");
                server.store.put("feeds", feed);
            }
        }
        pushCount(server, Tasks.me(call), call.companyId);
        return StubServer.success(null);
    }

    /**
     * The user's unread marks as the app keeps them (the items' identify_id: a task's id, ann_<id>,
     * flow_<id> ...): the company's sync answers them, and the update_feeds_count notice.
     */
    static JSONArray unread(Store store, String userId, String companyId) {
        JSONArray keys = new JSONArray();
        for (JSONObject feed : store.all("feeds")) {
            String key = feed.getJSONObject("params").getString("identify_id");
            if (userId.equals(feed.getString("user_id")) && companyId.equals(feed.getString("company_id"))
                    && feed.getString("is_read").equals("0") && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The user's app takes the unread marks anew. */
    static void pushCount(StubServer server, String userId, String companyId) {
        JSONObject notice = new JSONObject(true);
        notice.put("type", "feed_notice");
        notice.put("mid", Store.newId());
        notice.put("time", System.currentTimeMillis());
        JSONObject params = new JSONObject(true);
        params.put("msg_type", "update_feeds_count");
        params.put("company_id", companyId);
        params.put("notread_feeds", unread(server.store, userId, companyId));
        notice.put("params", params);
        server.gateway.push(userId, "onChat", notice);
    }
}
