/*
 * Replacement back end (stand-in for the app's server): the records of uploaded files (in a group,
 * a p2p chat, a folder or a task; the bytes are kept by the upload), the file lists, the company's
 * folders (with their files as documents; the visit showcase's folder made when first asked for;
 * renamed and deleted by their creators, deleted only when empty), and attendance (check-ins,
 * their rules and a new company's config).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

class Folders {
    static void register(StubServer server) {
        Store store = server.store;
        StubServer.Handler add = call -> StubServer.success(record(store, call, call.params));
        for (String action : new String[] {"addToGroupOrP2PWithField", "addFile", "addFileRecord"}) {
            server.handle(action, add);
        }
        StubServer.Handler addToChat = call -> {
            // A file put into a group or a p2p chat is told there, to the uploader too, as an "upload_file" message.
            JSONObject file = record(store, call, call.params);
            if (!Boolean.parseBoolean(call.param("for_task")) && !call.param("group_id").isEmpty()) {
                JSONObject message = uploadMessage(call, file);
                server.gateway.deliver(message, Tasks.me(call));
                server.gateway.push(Tasks.me(call), "onChat", message);
            }
            return StubServer.success(file);
        };
        server.handle("addToGroupOrP2P", addToChat);
        server.handle("submitUploadedFile", addToChat);
        server.handle("batchCreateFiles", call -> {
            JSONArray made = new JSONArray();
            for (Object item : StubServer.array(Routes.value(call.param("obj_json")))) {
                Map<String, String> fields = new LinkedHashMap<>();
                ((JSONObject) item).forEach((k, v) -> fields.put(k, String.valueOf(v)));
                JSONObject file = record(store, call, fields);
                JSONObject result = new JSONObject(true);
                result.put("file_url", file.getString("file_url"));
                result.put("file_id", file.getString("id"));
                made.add(result);
            }
            return StubServer.success(made);
        });
        server.handle("getFileItems", call -> files(store, call, false, f -> Tasks.me(call).equals(f.getString("user_id"))
                && Boolean.parseBoolean(call.param("is_pic")) == isPic(f)));
        server.handle("getGroupFiles", call -> files(store, call, true, in(call, call.param("group_id"))));
        server.handle("getGroupImageFiles", call -> files(store, call, true, in(call, call.param("group_id")).and(Folders::isPic)));
        server.handle("getGroupFilesByFrom", call -> files(store, call, true, from(call, call.param("folder_id"))));
        server.handle("getGroupImageFilesByFrom", call -> files(store, call, true, from(call, call.param("visit_group_id")).and(Folders::isPic)));
        server.handle("searchFiles", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject file : store.all("group_files")) {
                // Without case; not another user's private file, nor a file of a folder the caller can't view.
                JSONObject folder = store.get("folders", file.getString("folder_id"));
                if (call.companyId.equals(file.getString("company_id"))
                        && file.getString("title").toLowerCase().contains(call.param("keyword").toLowerCase())
                        && (!"personal".equals(file.getString("folder_special")) || Tasks.me(call).equals(file.getString("user_id")))
                        && (folder == null || canView(store, folder, call))) {
                    found.add(file);
                }
            }
            return Routes.listAnswer(found, call, "items", null);
        });
        server.handle("renewDownloadId", call -> {
            JSONObject file = store.get("group_files", call.param("file_id"));
            return file == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(file.getString("file_url"));
        });
        StubServer.Handler folders = call -> {
            showcase(store, call.companyId);
            long since = Long.parseLong("0" + call.param("last_modified_stamp").replaceAll("\\D", ""));
            List<JSONObject> found = new ArrayList<>();
            long latest = 0;
            for (JSONObject folder : store.all("folders")) {
                // The company's top folders, each with its folders under it (folder_subs).
                if (call.companyId.equals(folder.getString("company_id")) && store.get("folders", folder.getString("parent_id")) == null) {
                    JSONObject view = folderView(store, folder, call);
                    long changed = changed(view);
                    latest = Math.max(latest, changed);
                    if (changed > since) {
                        found.add(view);
                    }
                }
            }
            JSONObject answer = Routes.listAnswer(found, call, null, null);
            answer.put("last_modified_stamp", String.valueOf(latest));
            return answer;
        };
        server.handle("getVisitFileGroupList", folders);
        server.handle("getVisitFileGroupsSince", folders);
        server.handle("updateFileFolderInfo", call -> {
            // Its creator renames a folder and sets who sees it.
            JSONObject folder = store.get("folders", call.param("folder_id"));
            if (folder == null || !Tasks.me(call).equals(folder.getString("user_id"))) {
                return StubServer.failure(folder == null ? "ERROR_BE_DELETED" : "ERROR_NOT_CREATOR");
            }
            folder.put("folder_name", call.param("name"));
            folder.put("group_ids", Routes.split(call.param("group_ids")));
            folder.put("viewers", Routes.split(call.param("viewer_ids")));
            return StubServer.success(store.put("folders", folder));
        });
        server.handle("requestByValue", call -> {
            // Its creator deletes a folder, once no file is in it.
            JSONObject folder = store.get("folders", call.param("folder_id"));
            if (folder == null || !Tasks.me(call).equals(folder.getString("user_id"))) {
                return StubServer.failure(folder == null ? "ERROR_BE_DELETED" : "ERROR_NOT_CREATOR");
            }
            if (!documents(store, folder).isEmpty()) {
                return StubServer.failure("ERROR_FOLDER_NOT_EMPTY");
            }
            store.remove("folders", folder.getString("id"));
            return StubServer.success(null);
        });

        server.handle("submitUserStatu", call -> {
            JSONObject checkin = checkin(store, call, Store.stamp());
            checkin.put("type", call.param("type"));
            checkin.put("label", call.param("label"));
            checkin.put("location", call.param("location"));
            checkin.put("status", call.param("status"));
            checkin.put("remark", call.param("remark"));
            dutyOf(store, checkin);
            store.put("checkins", checkin);
            JSONObject data = new JSONObject(true);
            data.put("index", checkin.getString("today_duty_rank"));
            return StubServer.success(data);
        });
        server.handle("submitCheckin", call -> {
            Object given = Routes.value(call.param("checkin"));
            String time = given instanceof JSONObject ? ((JSONObject) given).getString("time") : null;
            JSONObject checkin = checkin(store, call, time == null ? Store.stamp() : time);
            if (given instanceof JSONObject) {
                for (String key : ((JSONObject) given).keySet()) {
                    checkin.putIfAbsent(key, ((JSONObject) given).get(key));
                }
            }
            dutyOf(store, checkin);
            checkin.put("keep_normal_day", String.valueOf(keptNormalDays(store, checkin)));
            return StubServer.success(store.put("checkins", checkin));
        });
        server.handle("getTodayDutyInfo", call -> StubServer.success(checkins(store, call, Tasks.me(call), date(call))));
        server.handle("getCheckinList", call -> StubServer.success(checkins(store, call, Tasks.me(call), date(call))));
        StubServer.Handler company = call -> {
            List<String> uids = Routes.split(call.param("user_ids"));
            JSONObject org = store.get("companies", call.companyId);
            if (uids.isEmpty() && org != null) {
                for (Object uid : StubServer.array(org.get("members"))) {
                    uids.add(String.valueOf(uid));
                }
            }
            JSONArray data = new JSONArray();
            for (String uid : uids) {
                JSONObject user = store.get("users", uid);
                if (user != null) {
                    JSONObject item = new JSONObject(true);
                    item.put("user_id", uid);
                    item.put("nickname", user.getString("nickname"));
                    item.put("duty_list", checkins(store, call, uid, date(call)));
                    data.add(item);
                }
            }
            return StubServer.success(data);
        };
        server.handle("getDutyInfoListByUids", company);
        server.handle("getDutyInfoList4Leave", company);
        server.handle("getDutyTodayRank", call -> {
            // The colleagues who checked in today, each by their first check-in, in the order they came.
            JSONArray today = new JSONArray(new ArrayList<Object>(firsts(store, call.companyId, Tasks.now().substring(0, 10)).values()));
            JSONObject data = new JSONObject(true);
            data.put("user_list", today);
            data.put("total_count", String.valueOf(today.size()));
            return StubServer.success(data);
        });
        server.handle("getCompanyAtdRules", call -> {
            JSONObject org = store.get("companies", call.companyId);
            if (org != null && org.get("atd_rules") != null) {
                return StubServer.success(org.get("atd_rules"));
            }
            JSONObject data = new JSONObject(true);
            JSONArray configs = new JSONArray();
            if (org != null && org.get("atd_config") != null) {
                configs.add(org.get("atd_config"));
            }
            data.put("atd_configs", configs);
            data.put("atd_admin_uids", org == null ? new JSONArray() : Companies.managers(org));
            data.put("no_atd_uids", new JSONArray());
            return StubServer.success(data);
        });
        server.handle("submitAttendanceConfig", call -> {
            // A manager of the company or of its attendance saves the rules as the app sends them (the first is the
            // default rule, for those in no other); the company's config becomes the default rule, and the answer is
            // the caller's rule, each with the attendance managers and the exempt members.
            JSONObject org = store.get("companies", call.companyId);
            JSONObject saved = org == null ? null : org.getJSONObject("atd_rules");
            if (org == null || !Companies.managers(org).contains(Tasks.me(call))
                    && (saved == null || !StubServer.array(saved.get("atd_admin_uids")).contains(Tasks.me(call)))) {
                return StubServer.failure("ERROR_NO_AUTHORITY");
            }
            JSONObject rules = (JSONObject) Routes.value(call.param("obj_json"));
            org.put("atd_rules", rules);
            org.put("atd_config", ruleOf(store, rules, ""));
            store.put("companies", org);
            return StubServer.success(ruleOf(store, rules, Tasks.me(call)));
        });
    }

    /**
     * A new company's attendance config as the app reads it, with the app's own defaults for a new rule (the name it
     * gives the default rule, the reminder on, Monday to Friday, one 09:00-18:00 duty; without a duty the check-in
     * screen closes), no places or Wi-Fi, and no one exempt.
     */
    static JSONObject atdConfig() {
        JSONObject config = new JSONObject(true);
        config.put("atd_name", "默认考勤规则");
        config.put("switch_value", "1");
        for (String list : new String[] {"atd_uids", "atd_gids", "company_address_list", "wifi_list", "no_atd_uids"}) {
            config.put(list, new JSONArray());
        }
        config.put("workdays", new JSONArray(new ArrayList<Object>(List.of("1", "2", "3", "4", "5"))));
        JSONObject duty = new JSONObject(true);
        duty.put("onduty_time", "09:00:00");
        duty.put("offduty_time", "18:00:00");
        config.put("duty_list", new JSONArray(new ArrayList<Object>(List.of(duty))));
        return config;
    }

    /**
     * The rule of the saved rules that holds the user, by name or by department, else the default rule (the first),
     * with the rules' attendance managers and exempt members.
     */
    private static JSONObject ruleOf(Store store, JSONObject rules, String userId) {
        JSONArray configs = StubServer.array(rules.get("atd_configs"));
        JSONObject rule = configs.getJSONObject(0);
        for (int i = configs.size() - 1; i > 0; i--) {
            JSONObject config = configs.getJSONObject(i);
            boolean member = StubServer.array(config.get("atd_uids")).contains(userId);
            for (Object gid : StubServer.array(config.get("atd_gids"))) {
                JSONObject group = store.get("groups", String.valueOf(gid));
                member |= group != null && StubServer.array(group.get("users")).contains(userId);
            }
            rule = member ? config : rule;
        }
        rule = rule.clone();
        rule.put("atd_admin_uids", StubServer.array(rules.get("atd_admin_uids")));
        rule.put("no_atd_uids", StubServer.array(rules.get("no_atd_uids")));
        return rule;
    }

    /** A file's record from the upload's answer: in a group (is_group) or a p2p chat, a folder or a task. */
    private static JSONObject record(Store store, StubServer.Call call, Map<String, String> params) {
        JSONObject file = Routes.stamp(new JSONObject(true), call);
        for (String field : new String[] {"file_url", "width", "height", "size", "type", "title", "folder_id", "folder_special", "for_task"}) {
            file.put(field, params.getOrDefault(field, ""));
        }
        String where = params.getOrDefault("group_id", "");
        boolean group = Boolean.parseBoolean(params.getOrDefault("is_group", "false")) || store.get("groups", where) != null;
        file.put("from_group_id", group ? where : "");
        file.put("p2p_another_uid", group ? "" : where);
        JSONObject room = store.get("groups", where);
        file.put("from_group_name", room == null ? "" : room.getString("group_name"));
        if (file.getString("title").isEmpty()) {
            // a picture comes untitled: it keeps the name it was uploaded under, the last part of its address
            String url = file.getString("file_url");
            file.put("title", nameIn(url));
        }
        file.put("file_name", file.getString("title"));
        store.put("group_files", file);
        file.put("download_id", file.getString("id"));
        return store.put("group_files", file);
    }

    private static JSONObject uploadMessage(StubServer.Call call, JSONObject file) {
        JSONObject params = new JSONObject(true);
        params.put("msg_type", file.getString("type"));
        for (String field : new String[] {"file_url", "title", "size", "width", "height"}) {
            params.put(field, file.getString(field));
        }
        params.put("file_id", file.getString("id"));
        return Chats.message(call, "upload_file", file.getString("title"), params,
                file.getString("from_group_id").isEmpty(), file.getString("from_group_id"), file.getString("p2p_another_uid"));
    }

    /** The file's name as the last part of its address gives it, unescaped. */
    private static String nameIn(String url) {
        return java.net.URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), java.nio.charset.StandardCharsets.UTF_8);
    }

    static boolean isPic(JSONObject file) {
        return "pic".equals(file.getString("type")) || file.getString("type").startsWith("image");
    }

    /** Files of a group, or of the p2p chat between the caller and the user with that id (p2p_<id> as its chat names it). */
    private static Predicate<JSONObject> in(StubServer.Call call, String chat) {
        String me = Tasks.me(call);
        String id = chat.replaceFirst("^p2p_", "");
        return f -> id.equals(f.getString("from_group_id")) || id.equals(f.getString("p2p_another_uid")) && me.equals(f.getString("user_id"))
                || me.equals(f.getString("p2p_another_uid")) && id.equals(f.getString("user_id"));
    }

    /** Files of a folder; a group's folder (the group chat's files) holds those of its room too. */
    private static Predicate<JSONObject> from(StubServer.Call call, String folderId) {
        Predicate<JSONObject> folder = f -> folderId.equals(f.getString("folder_id"));
        return "group".equals(call.param("folder_special")) ? folder.or(in(call, folderId)) : folder;
    }

    /** The company's stored files that pass the filter, with the pictures and files sent in chats where asked. */
    private static JSONObject files(Store store, StubServer.Call call, boolean chats, Predicate<JSONObject> filter) {
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> all = store.all("group_files");
        if (chats) {
            all.addAll(sent(store));
        }
        for (JSONObject file : all) {
            if (call.companyId.equals(file.getString("company_id")) && filter.test(file)) {
                found.add(file);
            }
        }
        return Routes.listAnswer(found, call, null, null);
    }

    /**
     * The pictures and files sent as chat messages, as file records of their room (those uploaded to a room are
     * stored files already, told by an "upload_file" message).
     */
    private static List<JSONObject> sent(Store store) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : store.all("messages")) {
            JSONObject params = message.getJSONObject("params");
            String type = params == null ? "" : String.valueOf(params.get("msg_type"));
            // A sticker is a picture message too (face_type), with no file of its own.
            if ("upload_file".equals(message.getString("type")) || !type.equals("pic") && !type.equals("files")
                    || params.getString("face_type") != null && !params.getString("face_type").isEmpty()) {
                continue;
            }
            JSONObject file = new JSONObject(true);
            file.put("id", message.getString("id"));
            for (String field : new String[] {"file_url", "width", "height", "size", "title"}) {
                file.put(field, params.getString(field) == null ? "" : params.getString(field));
            }
            file.put("type", type);
            // A chat picture sends no title: its row is named by its file's name.
            String url = file.getString("file_url");
            file.put("title", !file.getString("title").isEmpty() ? file.getString("title") : nameIn(url));
            file.put("file_name", file.getString("title"));
            file.put("download_id", params.getString("file_id") == null ? "" : params.getString("file_id"));
            file.put("user_id", message.getString("from"));
            for (String field : new String[] {"nickname", "avatar", "company_id", "created"}) {
                file.put(field, message.getString(field));
            }
            boolean p2p = "true".equals(message.getString("isSendByP2P"));
            file.put("from_group_id", p2p ? "" : message.getString("rid"));
            file.put("p2p_another_uid", p2p ? message.getString("target") : "");
            found.add(file);
        }
        return found;
    }

    /** The company's visit showcase: the CRM folder (folder_special "customer"), made by its creator when first asked for. */
    private static void showcase(Store store, String companyId) {
        JSONObject company = store.get("companies", companyId);
        for (JSONObject folder : store.all("folders")) {
            if (companyId.equals(folder.getString("company_id")) && "customer".equals(folder.getString("folder_special"))) {
                return;
            }
        }
        if (company != null) {
            JSONObject folder = new JSONObject(true);
            folder.put("user_id", company.getString("creator_uid"));
            folder.put("company_id", companyId);
            folder.put("folder_name", "拜访演示");
            folder.put("folder_special", "customer");
            folder.put("parent_id", "");
            folder.put("group_ids", new JSONArray());
            folder.put("viewers", new JSONArray());
            store.put("folders", folder);
        }
    }

    /** A folder as the app reads it: its creator, whether the caller may see it, and its files as documents. */
    private static JSONObject folderView(Store store, JSONObject folder, StubServer.Call call) {
        JSONObject view = folder.clone();
        view.put("creator_id", folder.getString("user_id"));
        view.put("can_view", canView(store, folder, call) ? "1" : "0");
        view.put("enable", "1");
        JSONArray documents = new JSONArray();
        long latest = 0;
        for (JSONObject file : documents(store, folder)) {
            JSONObject item = new JSONObject(true);
            for (String field : new String[] {"file_url", "size", "title", "type"}) {
                item.put(field, file.getString(field));
            }
            item.put("file_id", file.getString("id"));
            JSONObject document = new JSONObject(true);
            document.put("id", file.getString("id"));
            document.put("folder_id", folder.getString("id"));
            document.put("creator_id", file.getString("user_id"));
            document.put("document_name", file.getString("title"));
            document.put("document_type", isPic(file) ? "pic_list" : "file");
            JSONArray info = new JSONArray();
            info.add(item);
            document.put("document_info", info);
            document.put("created", file.getString("created"));
            document.put("modified", file.getString("created"));
            document.put("modified_stamp", String.valueOf(file.getLongValue("modified")));
            document.put("enable", "1");
            documents.add(document);
            latest = Math.max(latest, file.getLongValue("modified"));
        }
        view.put("documents", documents);
        view.put("file_modified", String.valueOf(latest));
        JSONArray subs = new JSONArray();
        for (JSONObject sub : store.all("folders")) {
            if (folder.getString("id").equals(sub.getString("parent_id"))) {
                subs.add(folderView(store, sub, call));
            }
        }
        view.put("folder_subs", subs);
        return view;
    }

    /** The last change of a folder's view: the folder, its files, or a folder under it. */
    private static long changed(JSONObject view) {
        long changed = Math.max(view.getLongValue("modified"), view.getLongValue("file_modified"));
        for (Object sub : view.getJSONArray("folder_subs")) {
            changed = Math.max(changed, changed((JSONObject) sub));
        }
        return changed;
    }

    private static List<JSONObject> documents(Store store, JSONObject folder) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject file : store.all("group_files")) {
            if (folder.getString("id").equals(file.getString("folder_id"))) {
                found.add(file);
            }
        }
        return found;
    }

    /** Everyone may view a folder shared with no one in particular; else its viewers, the members of its departments and its creator. */
    private static boolean canView(Store store, JSONObject folder, StubServer.Call call) {
        JSONArray viewers = StubServer.array(Routes.value(String.valueOf(folder.getOrDefault("viewers", "[]"))));
        JSONArray groups = StubServer.array(folder.get("group_ids"));
        boolean member = groups.stream().map(g -> store.get("groups", String.valueOf(g))).anyMatch(g -> g != null && Routes.has(g, "users", Tasks.me(call)));
        return viewers.isEmpty() && groups.isEmpty() || viewers.contains(Tasks.me(call)) || member || Tasks.me(call).equals(folder.getString("user_id"));
    }

    private static String date(StubServer.Call call) {
        return call.param("date").isEmpty() ? Tasks.now().substring(0, 10) : call.param("date");
    }

    /** A new check-in of the caller at that time, ranked among the colleagues of the company who checked in that day. */
    private static JSONObject checkin(Store store, StubServer.Call call, String time) {
        JSONObject checkin = Routes.stamp(new JSONObject(true), call);
        checkin.put("time", time);
        checkin.put("date", time.substring(0, 10));
        List<String> ranked = new ArrayList<>(firsts(store, call.companyId, checkin.getString("date")).keySet());
        int rank = ranked.contains(Tasks.me(call)) ? ranked.indexOf(Tasks.me(call)) + 1 : ranked.size() + 1;
        checkin.put("today_duty_rank", String.valueOf(rank));
        return checkin;
    }

    /** Each colleague's first check-in of the day in the company, by user, in the order they came. */
    private static Map<String, JSONObject> firsts(Store store, String companyId, String date) {
        List<JSONObject> day = new ArrayList<>();
        for (JSONObject checkin : store.all("checkins")) {
            if (companyId.equals(checkin.getString("company_id")) && date.equals(checkin.getString("date"))) {
                day.add(checkin);
            }
        }
        day.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
        Map<String, JSONObject> firsts = new LinkedHashMap<>();
        for (JSONObject checkin : day) {
            firsts.putIfAbsent(checkin.getString("user_id"), checkin);
        }
        return firsts;
    }

    /**
     * The days on end, back from the check-in's, on which the user checked in and was never late (an on-duty check-in
     * at or after its duty's time, as the app colours it); days without a check-in don't break the run.
     */
    private static int keptNormalDays(Store store, JSONObject checkin) {
        Map<String, Boolean> late = new TreeMap<>(Comparator.reverseOrder());
        List<JSONObject> mine = new ArrayList<>(List.of(checkin));
        for (JSONObject each : store.all("checkins")) {
            if (checkin.getString("user_id").equals(each.getString("user_id")) && checkin.getString("company_id").equals(each.getString("company_id"))
                    && each.getString("date").compareTo(checkin.getString("date")) <= 0) {
                mine.add(each);
            }
        }
        for (JSONObject each : mine) {
            late.merge(each.getString("date"), "1".equals(each.getString("type"))
                    && each.getString("time").substring(11).compareTo(each.getString("rule_time")) >= 0, Boolean::logicalOr);
        }
        int days = 0;
        for (boolean wasLate : late.values()) {
            if (wasLate) {
                break;
            }
            days++;
        }
        return days;
    }

    /**
     * The duty of the user's rule that the check-in's time falls in, as the app reads it: its index (the boundary
     * between two duties is the middle of the gap between them), its on- or off-duty time by the check-in's type, and
     * the rule's number of duties.
     */
    private static void dutyOf(Store store, JSONObject checkin) {
        JSONObject org = store.get("companies", checkin.getString("company_id"));
        JSONObject rule = org == null ? atdConfig() : org.get("atd_rules") != null
                ? ruleOf(store, org.getJSONObject("atd_rules"), checkin.getString("user_id"))
                : org.get("atd_config") != null ? org.getJSONObject("atd_config") : atdConfig();
        JSONArray duties = StubServer.array(rule.get("duty_list"));
        int minute = minutes(checkin.getString("time").substring(11));
        int index = 0;
        while (index < duties.size() - 1 && minute > (minutes(duties.getJSONObject(index).getString("offduty_time"))
                + minutes(duties.getJSONObject(index + 1).getString("onduty_time"))) / 2) {
            index++;
        }
        JSONObject duty = duties.getJSONObject(index);
        checkin.put("rule_index", String.valueOf(index));
        checkin.put("rule_time", duty.getString("2".equals(checkin.getString("type")) ? "offduty_time" : "onduty_time"));
        checkin.put("rule_duty_num", String.valueOf(duties.size()));
    }

    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    private static JSONArray checkins(Store store, StubServer.Call call, String userId, String date) {
        JSONArray found = new JSONArray();
        for (JSONObject checkin : store.all("checkins")) {
            if (call.companyId.equals(checkin.getString("company_id")) && userId.equals(checkin.getString("user_id"))
                    && (date.isEmpty() || date.equals(checkin.getString("date")))) {
                found.add(checkin);
            }
        }
        return found;
    }
}
