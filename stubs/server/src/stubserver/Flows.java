/*
 * Replacement back end (stand-in for the app's server): approvals (flows) and the items of table
 * and custom-flow apps. A flow waits on one approver at a time (cur_apr_uid, with aprs_info as its
 * record): approve passes it on or ends it, reject ends it, transfer hands it to another user, the
 * applicant may recall it. A table item goes through its blocks (user_list) at curr_pos the same
 * way. The next approver is told through the gateway.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Flows {
    static final String PENDING = "0";
    static final String PASSED = "1";
    static final String REJECTED = "2";
    static final String TRANSFERRED = "3";
    static final String RECALLED = "5";

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("submitFlowInfo", call -> {
            // As the app sends it: the type under title, the form (item) under dept_id, its rows
            // under flow_id, the followers under remark and a template's id under type_id.
            Object item = Routes.value(call.param("dept_id"));
            String title = item instanceof JSONObject ? ((JSONObject) item).getString("title") : null;
            JSONObject type = store.get("flow_types", call.param("type_id"));
            String typeName = type == null ? call.param("title") : type.getString("title");
            JSONObject flow = newFlow(store, call, title == null ? typeName : title, call.param("type_id"), typeName, call.param("title"));
            flow.put("desc", Routes.value(call.param("build_describe_json")));
            flow.put("item", item instanceof JSONObject ? item : null);
            flow.put("items", Routes.value(call.param("flow_id")) instanceof JSONArray ? Routes.value(call.param("flow_id")) : null);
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
            if (action.equals(REJECTED)) {
                return StubServer.success(finish(store, flow, REJECTED));
            }
            if (action.equals(TRANSFERRED) || !call.param("extra").isEmpty()) {
                approver.put("to_user_id", call.param("extra"));
                return StubServer.success(start(server, flow, Routes.split(call.param("extra"))));
            }
            List<String> next = new ArrayList<>();
            for (Object queued : StubServer.array(flow.remove("queued_uids"))) {
                next.add(String.valueOf(queued));
            }
            return StubServer.success(next.isEmpty() ? finish(store, flow, PASSED) : start(server, flow, next));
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

        // A new row of a table app, or a new record of a custom flow app (its blocks under approvers).
        StubServer.Handler newItem = call -> {
            JSONObject item = Routes.stamp(new JSONObject(true), call);
            item.put("app_id", call.param("app_id"));
            JSONArray blocks = StubServer.array(Routes.value(call.param(call.params.containsKey("user_list") ? "user_list" : "approvers")));
            item.put("user_list", blocks);
            item.put("follower_uids", new JSONArray(new ArrayList<Object>(Routes.split(call.param("follower_uids")))));
            item.put("confirm_uids", new JSONArray());
            item.put("status", PENDING);
            item.put("curr_pos", "");
            store.put("table_items", item);
            item.put("show_id", String.valueOf(store.all("table_items").size()));
            advance(server, item, 0);
            return StubServer.success(store.put("table_items", item));
        };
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
            List<String> chosen = Routes.split(call.param("zhuban") + "|" + call.param("leader"));
            if (!chosen.isEmpty() && position + 1 < blocks.size() && blocks.get(position + 1) instanceof JSONObject) {
                blocks.getJSONObject(position + 1).put("excel_user_ids", new JSONArray(new ArrayList<Object>(chosen)));
            }
            act(server, call, item, position, call.param("action"), call.param("message"));
        }));
    }

    private interface Change {
        void apply(JSONObject item);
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

    /** The flow waits on the first of the approvers; the others follow in turn. */
    private static JSONObject start(StubServer server, JSONObject flow, List<String> approvers) {
        if (approvers.isEmpty()) {
            return finish(server.store, flow, PASSED);
        }
        JSONArray record = flow.getJSONArray("aprs_info");
        JSONObject approver = new JSONObject(true);
        approver.put("apr_id", Store.newId());
        approver.put("user_id", approvers.get(0));
        approver.put("status", PENDING);
        approver.put("level", String.valueOf(record.size() + 1));
        approver.put("from_user_id", flow.getString("flow_uid"));
        approver.put("to_user_id", "");
        approver.put("desc", "");
        approver.put("dtime", "");
        record.add(approver);
        flow.put("cur_apr_uid", approvers.get(0));
        JSONArray queued = StubServer.array(flow.get("queued_uids"));
        queued.addAll(0, approvers.subList(1, approvers.size()));
        flow.put("queued_uids", queued);
        server.store.put("flows", flow);
        notice(server, approvers.get(0), "flow_notice", "need_handle_flow", "flow_" + flow.getString("id"), flow.getString("company_id"));
        Feeds.approval(server.store, flow, approvers.get(0));
        return flow;
    }

    private static JSONObject finish(Store store, JSONObject flow, String status) {
        flow.put("flow_status", status);
        flow.put("cur_apr_uid", "");
        flow.remove("queued_uids");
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
        return StubServer.success(store.put("table_items", item));
    }

    /** New values for the item's blocks: by excel_key, from a JSON object or array. */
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
                        b.putAll((JSONObject) value);
                    }
                }
            }
        }
        item.put("user_list", blocks);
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
        if (PASSED.equals(action) || "agree".equals(action)) {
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
                for (String uid : approvers(blocks.getJSONObject(i))) {
                    notice(server, uid, "apps_notice", "tableitem_need2sign", "tableitem_" + item.getString("id"),
                            item.getString("company_id"), "module", "tableapp" + item.getString("app_id"), "item_id", item.getString("id"));
                }
                return;
            }
        }
        item.put("curr_pos", "");
        item.put("status", PASSED);
    }

    /** A notice pushed to the user as the app's gateway messages carry it, with more params by name and value. */
    static void notice(StubServer server, String userId, String type, String msgType, String identifyId, String companyId, String... more) {
        JSONObject message = new JSONObject(true);
        message.put("type", type);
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
