/*
 * Replacement back end (stand-in for the maker's web front end, which can't be had): the pages that the app's web
 * screen (WebAppActivity) opens under its development address, http://<address>/mobile/. A flow app's records
 * (createApp/list/<app_id>/<user>/<token>), a new record (createApp/add/...) and a record (createApp/detail/<id>/...,
 * which the list opens) are plain pages from the folder stubs/server/web (setting stub.web), with what they show put in
 * from the store as JSON; they call the bridge that the app adds (NativeInterface) and show what the app calls back.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

class WebPages {

    /** Answers a page for /mobile/createApp/<kind>/<id>/<user id>/<token or JWT>; jwtUser gives a JWT's user. */
    static void serve(Store store, HttpExchange exchange, Function<String, JSONObject> jwtUser) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        JSONObject page = new JSONObject(true);
        String kind = path.length == 7 && path[2].equals("createApp") ? path[3] : "";
        JSONObject user = path.length == 7 ? jwtUser.apply(path[6]) : null;
        if (user == null && path.length == 7) {
            user = store.get("users", path[5]);
            user = user != null && path[6].equals(user.getString("token")) ? user : null;
        }
        String companyId = exchange.getRequestHeaders().getFirst("COMPANY-ID");
        if (user != null && (companyId == null || companyId.isEmpty())) {
            companyId = user.getString("company_id");
        }
        int status = 200;
        if (!kind.matches("list|add|detail")) {
            kind = "none";
            status = 404;
        } else if (user == null || !user.getString("id").equals(path[5])) {
            kind = "none";
            status = 403;
        } else {
            page.put("base", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/mobile");
            page.put("uid", path[5]);
            page.put("token", path[6]);
            page.put("company", companyId);
            JSONObject record = kind.equals("detail") ? store.get("table_items", path[4]) : null;
            record = record != null && companyId.equals(record.getString("company_id")) ? record : null;
            page.put("record", record);
            page.put("app", app(store, companyId, record != null ? record.getString("app_id") : path[4]));
            if (kind.equals("list")) {
                page.put("mine", records(store, companyId, path[4], user.getString("id"), true));
                page.put("waiting", records(store, companyId, path[4], user.getString("id"), false));
            }
        }
        String html = new String(Files.readAllBytes(new File(StubServer.setting("stub.web", "stubs/server/web"), kind + ".html")
                .toPath()), StandardCharsets.UTF_8);
        byte[] body = html.replace("__PAGE__", JSON.toJSONString(page).replace("</", "<\\/")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The company's flow app of that id, as its config holds it; null for none. */
    private static JSONObject app(Store store, String companyId, String appId) {
        JSONObject config = Crm.applicationConfig(store, companyId);
        for (String list : new String[] {"iflow_list", "iflow2_list"}) {
            for (Object app : config.getJSONArray(list)) {
                if (appId.equals(((JSONObject) app).getString("app_id"))) {
                    return (JSONObject) app;
                }
            }
        }
        return null;
    }

    /** The app's records in the company that the user made (mine), or else that wait on the user (its step names them). */
    private static JSONArray records(Store store, String companyId, String appId, String userId, boolean mine) {
        JSONArray found = new JSONArray();
        for (JSONObject record : store.all("table_items")) {
            if (!companyId.equals(record.getString("company_id")) || !appId.equals(record.getString("app_id"))) {
                continue;
            }
            boolean waiting = false;
            for (Object block : StubServer.array(record.get("user_list"))) {
                JSONObject step = (JSONObject) block;
                List<Object> users = StubServer.array(step.get("excel_user_ids"));
                waiting |= "0".equals(record.getString("status")) && step.getString("excel_key").equals(record.getString("curr_pos"))
                        && (users.contains(userId) || userId.equals(step.getString("excel_user_id")));
            }
            if (mine ? userId.equals(record.getString("user_id")) : waiting) {
                found.add(record);
            }
        }
        return found;
    }
}
