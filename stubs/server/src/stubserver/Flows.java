/*
 * Replacement back end (stand-in for the app's server): approvals (flows), the company's approval
 * types, and the items of table and custom-flow apps. A flow lists all its approvers in order in
 * aprs_info and waits on one at a time (cur_apr_uid): approve passes it on or ends it, reject ends
 * it, transfer hands it to another user, the applicant may recall it. A table item goes through
 * its blocks (user_list) at curr_pos the same way, from the block after the initiator's. The next
 * approver is told through the gateway, with the request's title; when an approver acts, the
 * applicant and followers get an item of the approval feed and are told. A linked app's rows are
 * those whose field of the asked kind (a project's, a customer's) holds the id.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Flows {
    static final String PENDING = "0";
    static final String PASSED = "1";
    static final String REJECTED = "2";
    static final String TRANSFERRED = "3";
    static final String RECALLED = "5";
    /** The kinds (value type) of a field that names a project, and one that names a customer. */
    static final String PROJECT_FIELD = "11";
    static final String CUSTOMER_FIELD = "9";
    /** The built-in approval types: flow_type (as the create-application screens switch on it), name, category. */
    static final String[][] BUILT_IN = {{"1", "请假", "1", "考勤"}, {"2", "加班", "1", "考勤"}, {"3", "出差", "1", "考勤"},
            {"4", "外勤", "1", "考勤"}, {"5", "报销", "2", "财务"}, {"6", "采购", "2", "财务"}, {"7", "自定义", "3", "通用"}};

    static void register(StubServer server) {
        Store store = server.store;
        // Saved filters (config): one record per user, config type and table app, which a save that names no id updates.
        server.handle("storeDataByJson", call -> {
            JSONObject saved = store.get("filters", call.params.remove("id"));
            Object config = Routes.value(call.param("config"));
            for (JSONObject filter : store.all("filters")) {
                if (saved == null && call.user.getString("id").equals(filter.getString("user_id"))
                        && call.param("config_type").equals(filter.getString("config_type")) && filter.get("content") instanceof JSONObject
                        && config instanceof JSONObject && String.valueOf(((JSONObject) config).get("app_id")).equals(filter.getJSONObject("content").getString("app_id"))) {
                    saved = filter;
                }
            }
            call.params.put("content", call.params.remove("config"));
            return StubServer.success(store.put("filters", Routes.fields(saved == null ? Routes.stamp(new JSONObject(true), call) : saved, call)));
        });
        // The company's approver setting of an application type, one record, with its approvers as posted and as the app reads them (data.data).
        server.handle("saveApproverSetting", call -> {
            JSONObject setting = null;
            for (JSONObject saved : store.all("approver_settings")) {
                if (call.companyId.equals(saved.getString("company_id")) && call.param("app_type").equals(saved.getString("app_type"))) {
                    setting = saved;
                }
            }
            setting = setting == null ? Routes.stamp(new JSONObject(true), call) : setting;
            setting.put("app_type", call.param("app_type"));
            setting.put("content", call.param("approver"));
            setting.put("data", Routes.value(call.param("approver")));
            return StubServer.success(store.put("approver_settings", setting));
        });
        server.handle("submitFlowInfo", call -> {
            // As the app sends it: the type under title, the form (item) under dept_id, its rows
            // under flow_id, the followers under remark and a template's id under type_id.
            Object item = Routes.value(call.param("dept_id"));
            String title = item instanceof JSONObject ? ((JSONObject) item).getString("title") : null;
            JSONObject type = store.get("flow_types", call.param("type_id"));
            String typeName = type == null ? builtInName(call.param("title")) : type.getString("title");
            JSONObject flow = newFlow(store, call, title == null ? typeName : title, call.param("type_id"), typeName, call.param("title"));
            flow.put("desc", Routes.value(call.param("build_describe_json")));
            flow.put("item", item instanceof JSONObject ? item : null);
            flow.put("items", Routes.value(call.param("flow_id")) instanceof JSONArray ? Routes.value(call.param("flow_id")) : null);
            // The total of the rows' sums (报销, 采购), which the detail reads as amount.
            BigDecimal amount = BigDecimal.ZERO;
            for (Object row : StubServer.array(flow.get("items"))) {
                String sum = row instanceof JSONObject ? ((JSONObject) row).getString("sum") : null;
                amount = amount.add(sum == null || !sum.trim().matches("-?\\d+(\\.\\d+)?") ? BigDecimal.ZERO : new BigDecimal(sum.trim()));
            }
            flow.put("amount", amount.toPlainString());
            flow.put("follower_uids", new JSONArray(new ArrayList<Object>(Routes.split(call.param("remark")))));
            return StubServer.success(start(server, flow, Routes.split(call.param("next_user_id"))));
        });
        server.handle("submitShenpiCustom", call -> {
            JSONObject flow = newFlow(store, call, call.param("title"), call.param("content"), call.param("title"), "custom");
            flow.put("custom_items", Routes.value(call.param("items")));
            flow.put("follower_uids", new JSONArray(new ArrayList<Object>(Routes.split(call.param("copy_ids")))));
            return StubServer.success(start(server, flow, Routes.split(call.param("approver_ids"))));
        });
        server.handle("getFlowDetail", call -> {
            JSONObject flow = store.get("flows", call.param("application_id"));
            return flow == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(flow);
        });
        server.handle("getDefaultData", call -> {
            // The company's approval types; a company gets the built-in ones when its types are first read.
            List<JSONObject> types = new ArrayList<>();
            for (JSONObject type : store.all("flow_types")) {
                if (call.companyId.equals(type.getString("company_id"))) {
                    types.add(type);
                }
            }
            if (types.isEmpty()) {
                for (String[] builtIn : BUILT_IN) {
                    JSONObject type = new JSONObject(true);
                    type.put("company_id", call.companyId);
                    type.put("flow_type", builtIn[0]);
                    type.put("name", builtIn[1]);
                    type.put("category_id", builtIn[2]);
                    type.put("category_name", builtIn[3]);
                    types.add(store.put("flow_types", type));
                }
            }
            return StubServer.success(new JSONArray(new ArrayList<Object>(types)));
        });
        server.handle("getOwnFlows", call -> {
            // 1: the caller's applications; 2: waiting on the caller; 3: the ones the caller handled.
            String me = call.user.getString("id");
            List<JSONObject> flows = new ArrayList<>();
            for (JSONObject flow : store.all("flows")) {
                if (!call.companyId.equals(flow.getString("company_id"))) {
                    continue;
                }
                boolean handled = flow.getJSONArray("aprs_info").stream()
                        .anyMatch(a -> me.equals(((JSONObject) a).getString("user_id")) && !PENDING.equals(((JSONObject) a).getString("status")));
                if (call.param("list_type").equals("1") ? me.equals(flow.getString("flow_uid"))
                        : call.param("list_type").equals("2") ? me.equals(flow.getString("cur_apr_uid")) && PENDING.equals(flow.getString("flow_status"))
                        : handled || StubServer.array(flow.get("follower_uids")).contains(me)) {
                    flows.add(flow);
                }
            }
            return Routes.listAnswer(flows, call, null, null);
        });
        server.handle("handleFlow", call -> {
            JSONObject flow = store.get("flows", call.param("application_id"));
            String me = call.user.getString("id");
            if (flow == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            String action = call.param("action");
            if (action.equals(RECALLED)) {
                if (!me.equals(flow.getString("flow_uid"))) {
                    return StubServer.failure("ERROR_NO_AUTHORITY");
                }
                return StubServer.success(finish(store, flow, RECALLED));
            }
            JSONObject approver = current(flow);
            if (approver == null || !me.equals(approver.getString("user_id"))) {
                return StubServer.failure("ERROR_NO_AUTHORITY");
            }
            approver.put("status", action);
            approver.put("desc", call.param("comment"));
            approver.put("dtime", Tasks.now());
            handled(server, flow, call.user);
            if (action.equals(REJECTED)) {
                return StubServer.success(finish(store, flow, REJECTED));
            }
            if (action.equals(TRANSFERRED) || !call.param("extra").isEmpty()) {
                // The new approver takes the place of this one, right after it, at its level.
                approver.put("to_user_id", call.param("extra"));
                JSONArray record = flow.getJSONArray("aprs_info");
                record.add(record.indexOf(approver) + 1, newApprover(call.param("extra"), approver.getString("level"), me));
            }
            return StubServer.success(waitOn(server, flow));
        });
        server.handle("requestDetailById", call -> {
            JSONObject flow = store.get("flows", call.param("flow_id"));
            if (flow == null || !call.user.getString("id").equals(flow.getString("flow_uid"))) {
                return StubServer.failure(flow == null ? "ERROR_BE_DELETED" : "ERROR_NO_AUTHORITY");
            }
            return StubServer.success(finish(store, flow, RECALLED));
        });
        server.handle("generateFlowPdf", call -> {
            // A plain rendering of the flow, kept as a file that the app can fetch.
            JSONObject flow = store.get("flows", call.param("flow_id"));
            if (flow == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            StringBuilder text = new StringBuilder(flow.getString("flow_title")).append('\n');
            for (String field : new String[] {"flow_no", "flow_tname", "flow_nickname", "flow_stime", "flow_status", "desc", "aprs_info"}) {
                text.append(field).append(": ").append(flow.get(field)).append('\n');
            }
            call.file = text.toString().getBytes(StandardCharsets.UTF_8);
            call.fileName = "flow_" + flow.getString("id") + ".txt";
            JSONObject file = server.saveFile(call, server.baseUrl());
            JSONObject data = new JSONObject(true);
            data.put("file_url", file.getString("url"));
            return StubServer.success(data);
        });

        // A new row of a table app, or a new record of a custom flow app (its blocks under approvers);
        // the initiator's blocks are the creator's own, and the item goes on from the block after them.
        StubServer.Handler newItem = call -> {
            JSONObject item = Routes.stamp(new JSONObject(true), call);
            item.put("app_id", call.param("app_id"));
            item.put("module", (call.params.containsKey("user_list") ? "tableapp" : "iflow") + call.param("app_id"));
            JSONArray blocks = StubServer.array(Routes.value(call.param(call.params.containsKey("user_list") ? "user_list" : "approvers")));
            item.put("user_list", blocks);
            item.put("follower_uids", new JSONArray(new ArrayList<Object>(Routes.split(call.param("follower_uids")))));
            item.put("confirm_uids", new JSONArray());
            item.put("status", PENDING);
            item.put("curr_pos", "");
            store.put("table_items", item);
            item.put("show_id", String.valueOf(store.all("table_items").size()));
            int first = 0;
            while (first < blocks.size() && blocks.get(first) instanceof JSONObject
                    && "1".equals(blocks.getJSONObject(first).getString("excel_user_type"))) {
                blocks.getJSONObject(first++).put("status", PASSED);
            }
            advance(server, item, first);
            return StubServer.success(store.put("table_items", item));
        };
        server.handle("updateTableAppOperators", call -> {
            // A table app's first-open set-up by a manager: its departments' members may use it, the
            // reporters manage its data, and the approver is put on the block that the app names.
            JSONObject app = store.get("table_apps", call.param("app_id"));
            JSONObject company = store.get("companies", call.companyId);
            if (app == null || company == null || !Companies.managers(company).contains(call.user.getString("id"))) {
                return StubServer.failure(app == null ? "ERROR_BE_DELETED" : "ERROR_NO_AUTHORITY");
            }
            List<String> groupIds = Routes.split(call.param("group_ids"));
            List<String> reporters = Routes.split(call.param("reporters"));
            JSONArray operators = StubServer.array(app.get("data_operators"));
            JSONArray managers = StubServer.array(app.get("data_managers"));
            for (String groupId : groupIds) {
                JSONObject group = store.get("groups", groupId);
                operators.addAll(group == null ? new JSONArray() : StubServer.array(group.get("users")));
            }
            managers.addAll(reporters);
            JSONArray blocks = app.getJSONObject("excel_app") == null ? new JSONArray()
                    : StubServer.array(app.getJSONObject("excel_app").get("user_list"));
            for (Object approver : StubServer.array(Routes.value(call.param("approver")))) {
                JSONObject block = find(blocks, "excel_key", ((JSONObject) approver).getString("excel_key"));
                if (block != null) {
                    String userId = ((JSONObject) approver).getString("excel_user_id");
                    block.put("excel_user_id", userId);
                    block.put("excel_user_ids", Companies.list(userId));
                    operators.add(userId);
                }
            }
            app.put("group_ids", new JSONArray(new ArrayList<Object>(groupIds)));
            app.put("reporters", new JSONArray(new ArrayList<Object>(reporters)));
            app.put("data_operators", new JSONArray(new ArrayList<Object>(new LinkedHashSet<>(operators))));
            app.put("data_managers", new JSONArray(new ArrayList<Object>(new LinkedHashSet<>(managers))));
            JSONObject init = app.getJSONObject("config_init") == null ? new JSONObject(true) : app.getJSONObject("config_init");
            init.put("be_changed", "1");
            app.put("config_init", init);
            return StubServer.success(store.put("table_apps", app));
        });
        StubServer.Handler rows = call -> {
            // The app's rows: those matching the keyword, the screen's field and value, and each
            // condition of the filter, sorted by the field the app names (by time for none), 20 a page.
            List<JSONObject> found = new ArrayList<>();
            Object filter = Routes.value(call.param("filter"));
            for (JSONObject row : store.all("table_items")) {
                boolean match = call.companyId.equals(row.getString("company_id")) && call.param("app_id").equals(row.getString("app_id"))
                        && (call.param("keyword").isEmpty() || mentions(row, call.param("keyword")))
                        && (call.param("filter_field").isEmpty() || links(row, call.param("filter_field"), call.param("filter_value")));
                for (Object condition : filter instanceof JSONObject ? StubServer.array(((JSONObject) filter).get("filters")) : new JSONArray()) {
                    for (Object option : StubServer.array(((JSONObject) condition).get("options"))) {
                        match &= holds(text(row, ((JSONObject) condition).getString("field")), (JSONObject) option,
                                "date".equals(((JSONObject) condition).getString("type")));
                    }
                }
                if (match) {
                    found.add(row);
                }
            }
            String field = call.param("sort_field").isEmpty() ? "created" : call.param("sort_field");
            found.sort((a, b) -> compare(text(a, field), text(b, field)) != 0 ? compare(text(a, field), text(b, field))
                    : a.getString("created").compareTo(b.getString("created")));
            if (Boolean.parseBoolean(call.param("sort_descending"))) {
                Collections.reverse(found);
            }
            int page = Math.max(1, Routes.number(call.param("page"), 1));
            JSONObject answer = StubServer.success(new JSONArray(new ArrayList<Object>(
                    found.subList(Math.min(found.size(), (page - 1) * 20), Math.min(found.size(), page * 20)))));
            answer.put("total_count", found.size());
            return answer;
        };
        server.handle("getTableAppDatas", rows);
        server.handle("getSimpleAllTableApps", call -> {
            // The company's table apps, each with the links its fields allow (a project or customer field, has_fields).
            JSONArray apps = new JSONArray();
            for (JSONObject app : store.all("table_apps")) {
                if (call.companyId.equals(app.getString("company_id"))) {
                    JSONObject shown = app.clone();
                    JSONArray has = new JSONArray();
                    for (JSONObject field : fields(app.getJSONObject("excel_app") == null ? null : app.getJSONObject("excel_app").get("user_list"))) {
                        String kind = field.getJSONObject("value") == null ? "" : field.getJSONObject("value").getString("type");
                        String link = PROJECT_FIELD.equals(kind) ? "project" : CUSTOMER_FIELD.equals(kind) ? "customer" : null;
                        if (link != null && !has.contains(link)) {
                            has.add(link);
                        }
                    }
                    shown.put("has_fields", has);
                    apps.add(shown);
                }
            }
            return StubServer.success(apps);
        });
        server.handle("searchTableApps", rows);
        server.handle("searchObjectList", call -> {
            // A custom flow app's records: the caller's own (creator), else those waiting on the
            // caller or that the caller handled (signing_done).
            String me = call.user.getString("id");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject record : store.all("table_items")) {
                if (!call.companyId.equals(record.getString("company_id")) || !call.param("app_id").equals(record.getString("app_id"))) {
                    continue;
                }
                JSONObject current = find(record.getJSONArray("user_list"), "excel_key", record.getString("curr_pos"));
                boolean handled = record.getJSONArray("user_list").stream().anyMatch(block -> block instanceof JSONObject
                        && find(StubServer.array(((JSONObject) block).get("aprs_info")), "user_id", me) != null);
                if (call.param("list_type").equals("creator") ? me.equals(record.getString("user_id"))
                        : handled || PENDING.equals(record.getString("status")) && current != null && approvers(current).contains(me)) {
                    found.add(asRead(record, call));
                }
            }
            return Routes.listAnswer(found, call, null, null);
        });
        StubServer.Handler detail = call -> {
            JSONObject item = store.get("table_items", call.param("item_id"));
            return item == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(asRead(item, call));
        };
        server.handle("getByKeyword", detail);
        server.handle("getDetailByRefId", detail);
        server.handle("storeTableAppData", newItem);
        server.handle("storeFlowData", newItem);
        server.handle("confirmRead", call -> item(store, call, item -> {
            JSONArray confirmed = StubServer.array(item.get("confirm_uids"));
            if (!confirmed.contains(call.user.getString("id"))) {
                confirmed.add(call.user.getString("id"));
            }
            item.put("confirm_uids", confirmed);
        }));
        server.handle("updateFlowField", call -> item(store, call, item -> merge(item, call.param("values"))));
        server.handle("updateTableAppField", call -> item(store, call, item -> {
            merge(item, call.param("values"));
            item.put("follower_uids", new JSONArray(new ArrayList<Object>(Routes.split(call.param("follower_uids")))));
        }));
        server.handle("updateFieldsAndGotoNextBlock", call -> item(store, call, item -> {
            merge(item, call.param("values"));
            act(server, call, item, position(item, item.getString("curr_pos")), PASSED, call.param("reason"));
        }));
        server.handle("saveDocument", call -> item(store, call, item -> {
            int position = position(item, call.param("curr_pos").isEmpty() ? item.getString("curr_pos") : call.param("curr_pos"));
            JSONArray blocks = item.getJSONArray("user_list");
            List<String> chosen = chosen(store, call.param("zhuban"), call.param("leader"));
            if (!chosen.isEmpty() && position + 1 < blocks.size() && blocks.get(position + 1) instanceof JSONObject) {
                blocks.getJSONObject(position + 1).put("excel_user_ids", new JSONArray(new ArrayList<Object>(chosen)));
            }
            act(server, call, item, position, call.param("action"), call.param("message"));
        }));
    }

    /** The people a hand-on names: each id of its JSON lists (or '|'-joined ids), a department by its members. */
    private static List<String> chosen(Store store, String... lists) {
        List<String> people = new ArrayList<>();
        for (String list : lists) {
            for (String id : Routes.split(list)) {
                JSONObject group = store.get("groups", id);
                for (Object uid : group == null ? List.of(id) : StubServer.array(group.get("users"))) {
                    if (!people.contains(String.valueOf(uid))) {
                        people.add(String.valueOf(uid));
                    }
                }
            }
        }
        return people;
    }

    private interface Change {
        void apply(JSONObject item);
    }

    /** A built-in type's name (请假, …) by its flow_type, as the app's own list names it; another value as it is. */
    private static String builtInName(String flowType) {
        for (String[] builtIn : BUILT_IN) {
            if (builtIn[0].equals(flowType)) {
                return builtIn[1];
            }
        }
        return flowType;
    }

    private static JSONObject newFlow(Store store, StubServer.Call call, String title, String typeId, String typeName, String type) {
        JSONObject flow = Routes.stamp(new JSONObject(true), call);
        flow.put("flow_title", title);
        flow.put("flow_tid", typeId);
        flow.put("flow_tname", typeName);
        flow.put("flow_type", type);
        flow.put("flow_uid", call.user.getString("id"));
        flow.put("flow_nickname", call.user.getString("nickname"));
        flow.put("flow_stime", Tasks.now());
        flow.put("flow_status", PENDING);
        flow.put("aprs_info", new JSONArray());
        flow.put("follower_uids", new JSONArray());
        store.put("flows", flow);
        flow.put("flow_id", flow.getString("id"));
        flow.put("flow_no", String.format("%06d", store.all("flows").size()));
        return flow;
    }

    /** The flow lists every approver in order, pending, and waits on the first. */
    private static JSONObject start(StubServer server, JSONObject flow, List<String> approvers) {
        JSONArray record = flow.getJSONArray("aprs_info");
        for (String userId : approvers) {
            record.add(newApprover(userId, String.valueOf(record.size() + 1), flow.getString("flow_uid")));
        }
        return waitOn(server, flow);
    }

    private static JSONObject newApprover(String userId, String level, String fromUserId) {
        JSONObject approver = new JSONObject(true);
        approver.put("apr_id", Store.newId());
        approver.put("user_id", userId);
        approver.put("status", PENDING);
        approver.put("level", level);
        approver.put("from_user_id", fromUserId);
        approver.put("to_user_id", "");
        approver.put("desc", "");
        approver.put("dtime", "");
        return approver;
    }

    /** The flow waits on its first pending approver, who is told; with none left it has passed. */
    private static JSONObject waitOn(StubServer server, JSONObject flow) {
        JSONObject approver = current(flow);
        if (approver == null) {
            return finish(server.store, flow, PASSED);
        }
        flow.put("cur_apr_uid", approver.getString("user_id"));
        server.store.put("flows", flow);
        notice(server, approver.getString("user_id"), "flow_notice", "need_handle_flow", "flow_" + flow.getString("id"), flow.getString("company_id"),
                flow.getString("flow_nickname") + ": " + flow.getString("flow_title"), new String[0]);
        Feeds.approval(server.store, flow, approver.getString("user_id"));
        return flow;
    }

    /**
     * An approver acted on the flow: its applicant and followers (but the approver) get an item of the approval feed
     * (flow_notice, shown by the app as 新的申请动态 and opening the application) and are told.
     */
    private static void handled(StubServer server, JSONObject flow, JSONObject approver) {
        List<String> told = new ArrayList<>();
        told.add(flow.getString("flow_uid"));
        told.addAll(StubServer.array(flow.get("follower_uids")).toJavaList(String.class));
        for (String uid : new LinkedHashSet<>(told)) {
            if (uid.equals(approver.getString("id"))) {
                continue;
            }
            Feeds.record(server.store, uid, approver, "flow_notice", "flow", "update_flow", "flow_" + flow.getString("id"),
                    flow.getString("company_id"), flow.getString("flow_title"));
            notice(server, uid, "flow_notice", "update_flow", "flow_" + flow.getString("id"), flow.getString("company_id"),
                    approver.getString("nickname") + ": " + flow.getString("flow_title"), new String[0]);
        }
    }

    private static JSONObject finish(Store store, JSONObject flow, String status) {
        flow.put("flow_status", status);
        flow.put("cur_apr_uid", "");
        return store.put("flows", flow);
    }

    private static JSONObject current(JSONObject flow) {
        for (Object approver : flow.getJSONArray("aprs_info")) {
            if (PENDING.equals(((JSONObject) approver).getString("status"))) {
                return (JSONObject) approver;
            }
        }
        return null;
    }

    /** Ids of the company's flows that wait on the user (the sync's flow_list). */
    static JSONArray waiting(Store store, String companyId, String userId) {
        JSONArray ids = new JSONArray();
        for (JSONObject flow : store.all("flows")) {
            if (companyId.equals(flow.getString("company_id")) && userId.equals(flow.getString("cur_apr_uid"))
                    && PENDING.equals(flow.getString("flow_status"))) {
                ids.add("flow_" + flow.getString("id"));
            }
        }
        return ids;
    }

    private static JSONObject item(Store store, StubServer.Call call, Change change) {
        JSONObject item = store.get("table_items", call.param("item_id"));
        if (item == null) {
            return StubServer.failure("ERROR_BE_DELETED");
        }
        change.apply(item);
        return StubServer.success(asRead(store.put("table_items", item), call));
    }

    /** The item as the caller reads it: readConfirm "true" once the caller confirmed reading it (收文). */
    private static JSONObject asRead(JSONObject item, StubServer.Call call) {
        JSONObject shown = item.clone();
        shown.put("readConfirm", String.valueOf(StubServer.array(item.get("confirm_uids")).contains(call.user.getString("id"))));
        return shown;
    }

    /**
     * New values for the item's blocks: by excel_key, from a JSON object or array; in an array, a
     * block's fields are changed one by one and its content items by key, the others kept.
     */
    private static void merge(JSONObject item, String values) {
        Object parsed = Routes.value(values);
        JSONArray blocks = StubServer.array(item.get("user_list"));
        for (Object block : blocks) {
            if (!(block instanceof JSONObject)) {
                continue;
            }
            JSONObject b = (JSONObject) block;
            if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey(b.getString("excel_key"))) {
                b.put("excel_content_list", ((JSONObject) parsed).get(b.getString("excel_key")));
            } else if (parsed instanceof JSONArray) {
                for (Object value : (JSONArray) parsed) {
                    if (value instanceof JSONObject && b.getString("excel_key") != null
                            && b.getString("excel_key").equals(((JSONObject) value).getString("excel_key"))) {
                        JSONArray contents = StubServer.array(b.get("excel_content_list"));
                        for (Object changed : StubServer.array(((JSONObject) value).remove("excel_content_list"))) {
                            JSONObject content = find(contents, "key", ((JSONObject) changed).getString("key"));
                            if (content == null) {
                                contents.add(changed);
                            } else {
                                content.putAll((JSONObject) changed);
                            }
                        }
                        b.putAll((JSONObject) value);
                        b.put("excel_content_list", contents);
                    }
                }
            }
        }
        item.put("user_list", blocks);
    }

    /** The first object in the array whose field has the value. */
    private static JSONObject find(JSONArray array, String field, String value) {
        for (Object element : array) {
            if (element instanceof JSONObject && value != null && value.equals(((JSONObject) element).getString(field))) {
                return (JSONObject) element;
            }
        }
        return null;
    }

    /** The fields (excel_content_list items) of the blocks. */
    private static List<JSONObject> fields(Object blocks) {
        List<JSONObject> fields = new ArrayList<>();
        for (Object block : StubServer.array(blocks)) {
            for (Object content : block instanceof JSONObject ? StubServer.array(((JSONObject) block).get("excel_content_list")) : new JSONArray()) {
                if (content instanceof JSONObject) {
                    fields.add((JSONObject) content);
                }
            }
        }
        return fields;
    }

    /**
     * Whether the row links to the id: a field of that kind (a project's 11, a customer's 9, as the linked app's list
     * asks) holds it; where the row has no field of that kind (the app's own type came instead), any field holding it.
     */
    private static boolean links(JSONObject row, String kind, String id) {
        boolean ofKind = false;
        for (JSONObject field : fields(row.get("user_list"))) {
            JSONObject value = field.getJSONObject("value");
            ofKind |= value != null && kind.equals(value.getString("type"));
        }
        for (JSONObject field : fields(row.get("user_list"))) {
            JSONObject value = field.getJSONObject("value");
            if (value != null && (!ofKind || kind.equals(value.getString("type")))
                    && (id.equals(value.getString("value")) || StubServer.array(value.get("values")).contains(id))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a value of the row's fields holds the keyword, whatever the case. */
    private static boolean mentions(JSONObject row, String keyword) {
        for (Object block : StubServer.array(row.get("user_list"))) {
            for (Object content : block instanceof JSONObject ? StubServer.array(((JSONObject) block).get("excel_content_list")) : new JSONArray()) {
                if (content instanceof JSONObject && text((JSONObject) content, "value").toLowerCase().contains(keyword.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text at a field's path in a row, as the app names it ("creator", "created", or
     * user_list.<excel_key>.excel_content_list.<key>.value[.value|.values|.files]; arrays are entered
     * by their elements' excel_key or key): a value's name, else its values, else its value.
     */
    private static String text(JSONObject row, String path) {
        Object at = row;
        for (String step : (path.equals("creator") ? "nickname" : path).split("\\.")) {
            if (at instanceof JSONArray) {
                JSONObject element = find((JSONArray) at, "excel_key", step);
                at = element != null ? element : find((JSONArray) at, "key", step);
            } else {
                at = at instanceof JSONObject ? ((JSONObject) at).get(step) : null;
            }
        }
        if (at instanceof JSONObject) {
            JSONObject value = (JSONObject) at;
            at = value.getString("value_name") != null && !value.getString("value_name").isEmpty() ? value.get("value_name")
                    : !StubServer.array(value.get("values")).isEmpty() ? value.get("values") : value.get("value");
        }
        return at instanceof JSONArray ? String.join("|", ((JSONArray) at).toJavaList(String.class)) : at == null ? "" : String.valueOf(at);
    }

    /** Whether the text meets a filter's option (its operator under type); dates compare by day. */
    private static boolean holds(String text, JSONObject option, boolean date) {
        List<String> operands = StubServer.array(option.get("contents")).toJavaList(String.class);
        String operand = operands.isEmpty() ? option.getString("content") : operands.get(0);
        String shown = date && text.length() > 10 ? text.substring(0, 10) : text;
        int order = compare(shown, operand);
        switch (option.getString("type")) {
            case "contain":
                return text.contains(operand);
            case "notContain":
                return !text.contains(operand);
            case "equalTo":
                return order == 0;
            case "notEqualTo":
                return order != 0;
            case "moreThan":
            case "after":
                return order > 0;
            case "moreOrEqual":
                return order >= 0;
            case "lessThan":
            case "before":
                return order < 0;
            case "lessOrEqual":
                return order <= 0;
            case "between":
                return order >= 0 && operands.size() > 1 && compare(shown, operands.get(1)) <= 0;
            default:
                return true;
        }
    }

    /** Numbers by value, other texts as they sort. */
    private static int compare(String text, String operand) {
        try {
            return Double.compare(Double.parseDouble(text), Double.parseDouble(operand));
        } catch (NumberFormatException | NullPointerException e) {
            return text.compareTo(operand == null ? "" : operand);
        }
    }

    /** The caller acts on the block at position: passing moves the item on, anything else ends it. */
    private static void act(StubServer server, StubServer.Call call, JSONObject item, int position, String action, String message) {
        JSONArray blocks = item.getJSONArray("user_list");
        if (position < blocks.size() && blocks.get(position) instanceof JSONObject) {
            JSONObject block = blocks.getJSONObject(position);
            JSONArray records = StubServer.array(block.get("aprs_info"));
            JSONObject record = null;
            for (Object r : records) {
                record = call.user.getString("id").equals(((JSONObject) r).getString("user_id")) ? (JSONObject) r : record;
            }
            if (record == null) {
                record = new JSONObject(true);
                record.put("user_id", call.user.getString("id"));
                record.put("nickname", call.user.getString("nickname"));
                record.put("avatar", call.user.getString("avatar"));
                records.add(record);
            }
            record.put("status", PASSED.equals(action) || "agree".equals(action) ? "1" : action);
            JSONObject result = new JSONObject(true);
            result.put("dtime", Tasks.now());
            result.put("descr", message);
            JSONArray results = StubServer.array(record.get("rets"));
            results.add(result);
            record.put("rets", results);
            block.put("aprs_info", records);
            block.put("status", action);
        }
        // passed, or handed on (8 转承办人, 9 领导批示, 12 to receivers): the next block has it, still pending
        if (PASSED.equals(action) || "agree".equals(action) || Set.of("8", "9", "12").contains(action)) {
            advance(server, item, position + 1);
        } else {
            item.put("status", action);
        }
    }

    /** The index of the block with the excel_key (curr_pos names the current block by its key). */
    private static int position(JSONObject item, String key) {
        JSONArray blocks = item.getJSONArray("user_list");
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i) instanceof JSONObject && key.equals(blocks.getJSONObject(i).getString("excel_key"))) {
                return i;
            }
        }
        return blocks.size();
    }

    /** The users a block waits on: its excel_user_ids, else its excel_user_id. */
    private static List<String> approvers(JSONObject block) {
        List<String> ids = new ArrayList<>();
        for (Object id : StubServer.array(block.get("excel_user_ids"))) {
            ids.add(String.valueOf(id));
        }
        if (ids.isEmpty() && block.getString("excel_user_id") != null && !block.getString("excel_user_id").isEmpty()) {
            ids.add(block.getString("excel_user_id"));
        }
        return ids;
    }

    /** Moves the item to the first block from position that names approvers, or ends it as passed. */
    private static void advance(StubServer server, JSONObject item, int position) {
        JSONArray blocks = item.getJSONArray("user_list");
        for (int i = position; i < blocks.size(); i++) {
            if (blocks.get(i) instanceof JSONObject && !approvers(blocks.getJSONObject(i)).isEmpty()) {
                item.put("curr_pos", blocks.getJSONObject(i).getString("excel_key"));
                item.put("status", PENDING);
                String kind = item.getString("module").startsWith("iflow") ? "iflowitem" : "tableitem";
                for (String uid : approvers(blocks.getJSONObject(i))) {
                    notice(server, uid, "apps_notice", kind + "_need2sign", kind + "_" + item.getString("id"),
                            item.getString("company_id"), "module", item.getString("module"), "item_id", item.getString("id"));
                }
                return;
            }
        }
        // Ended: curr_pos stays on the last block that acted, whose state the record's progress shows.
        item.put("curr_pos", position > 0 && position <= blocks.size() && blocks.get(position - 1) instanceof JSONObject
                ? blocks.getJSONObject(position - 1).getString("excel_key") : "");
        item.put("status", PASSED);
    }

    /** A notice pushed to the user as the app's gateway messages carry it, with more params by name and value. */
    static void notice(StubServer server, String userId, String type, String msgType, String identifyId, String companyId, String... more) {
        notice(server, userId, type, msgType, identifyId, companyId, "", more);
    }

    /** The same notice carrying the text that the app shows under its title (content). */
    static void notice(StubServer server, String userId, String type, String msgType, String identifyId, String companyId, String text,
            String[] more) {
        JSONObject message = new JSONObject(true);
        message.put("type", type);
        message.put("content", text);
        message.put("mid", Store.newId());
        message.put("time", System.currentTimeMillis());
        JSONObject params = new JSONObject(true);
        params.put("msg_type", msgType);
        params.put("identify_id", identifyId);
        params.put("company_id", companyId);
        for (int i = 0; i + 1 < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        message.put("params", params);
        server.gateway.push(userId, "onChat", message);
    }
}
