/*
 * Replacement back end (stand-in for the app's server): the parts of the CRM that the generic
 * operations can't do (customers made in a batch, the company's CRM settings and department,
 * opportunities of a sales target, sales targets by the caller's role and stamped by the server,
 * work records by list (the company's for none) and their evaluations and counts), customers with the counts of what names
 * them, the customers a user owns, follows or (a CRM manager) finds ownerless, a customer company
 * with its customers and opportunities, the app settings kept per company or user (star apps,
 * common apps, saved filters, table apps, the application config with its default groups), the
 * company's apps as the assistant finds them, and the tutorials shipped beside the back end. The users that a
 * customer, work record, opportunity, sales target or work plan names are told of its comments, and a customer's or
 * target's new owners and followers of it.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class Crm {
    /** The groups that the app sorts its apps into (AppSettings.getAppGroupMap), while the company has stored none. */
    private static final String[] APP_GROUPS = {"工作协同", "销售管理", "办公流程", "自建应用", "帮助"};
    /** The sales targets' field that names the caller in each role. */
    private static final Map<String, String> ROLES = Map.of("owner", "owner_uids", "creator", "creator_uid", "follower", "follower_uids");
    /** The built-in apps by name, each with the route that opens the screen that its tile in the app grid opens. */
    private static final String[][] APPS = {
        {"任务", "job/list/0"}, {"项目", "project/alllist/0"}, {"文件", "file/alllist"}, {"考勤", "kaoqin/list/1"},
        {"公告", "annouce/list"}, {"申请", "shenpi/list/0"}, {"日报", "log/list/0"}, {"执行力", "analysis/list"},
        {"日历", "calendar/detail"}, {"工作计划", "workplan/list"}, {"工作记录", "workrecord/list/0/0/0"},
        {"工作板", "workboard/info"}, {"邮箱", "email/alllist/0"}, {"客户", "customer/alllist/0"},
        {"销售团队", "salesteam/list/1"}, {"销售机会", "opportunity/alllist/0"}, {"销售目标", "salegoal/list/0"},
        {"拜访演示", "csp/list/0"}, {"新手教程", "noviceguide/list"}, {"Dreamix客服", "customservice/list"}};

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("batchCreateCustomers", call -> {
            JSONArray made = new JSONArray();
            for (Object item : StubServer.array(Routes.value(call.param("obj_json")))) {
                JSONObject customer = Routes.stamp(new JSONObject(true), call);
                customer.putAll((JSONObject) item);
                customer.remove("id");
                customer.putIfAbsent("owner_uids", Companies.list(Tasks.me(call)));
                made.add(store.put("customers", customer));
                given(server, call, null, customer);
            }
            return StubServer.success(made);
        });
        server.handle("updateCustomer", call -> {
            // The row's update, then the customer's new owners and followers are told.
            JSONObject before = store.get("customers", call.param("customer_id"));
            before = before == null ? null : before.clone();
            JSONObject answer = server.routes.handle(call);
            JSONObject customer = store.get("customers", call.param("customer_id"));
            if (before != null && customer != null) {
                if (!String.valueOf(before.get("status_str")).equals(String.valueOf(customer.get("status_str")))) {
                    // 最近推进 reads when the status last changed, to the minute as the app stamps it.
                    customer.put("status_change_time", Store.stamp().substring(0, 16));
                    store.put("customers", customer);
                }
                given(server, call, before, customer);
            }
            return answer;
        });
        // Comments tell the users that the commented document names (its author, owners, followers).
        comments(server, "addCustomerComment", "customers", "customer_id", "customer", "owner_uids", "follower_uids");
        comments(server, "addWorkRecordComment", "work_records", "record_id", "workrecord", "user_id");
        comments(server, "createSaleChanceComment", "opportunities", "sale_chance_id", "salechance", "user_id");
        comments(server, "createSalesTargetComment", "sale_targets", "target_id", "salestarget", "creator_uid", "owner_uids", "follower_uids");
        comments(server, "createWorkPlanComment", "workplans", "plan_id", "workplan", "user_id");
        server.handle("getSalesOpportunityDetail", call -> {
            // The stored opportunity with its attachments as files.
            JSONObject chance = store.get("opportunities", call.param("opportunity_id"));
            if (chance == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            return StubServer.success(withFiles(store, chance));
        });
        server.handle("getByCategory", call -> {
            // The stored work record with its attachments as files.
            JSONObject record = store.get("work_records", call.param("record_id"));
            return record == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(withFiles(store, record));
        });
        server.handle("getCustomerDetail", call -> {
            // The stored customer with its attachments as files, and the counts of the work records, tasks (open and done)
            // and opportunities that name it.
            JSONObject customer = store.get("customers", call.param("customer_id"));
            if (customer == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            String id = customer.getString("id");
            JSONObject detail = withFiles(store, customer);
            detail.put("workrecord_count", String.valueOf(store.all("work_records").stream().filter(r -> id.equals(r.getString("customer_id"))).count()));
            List<JSONObject> tasks = new ArrayList<>(Tasks.visible(store, call));
            tasks.removeIf(t -> !id.equals(t.getString("customer_id")));
            detail.put("task_count", String.valueOf(tasks.stream().filter(t -> !Tasks.COMPLETE.equals(t.getString("statu"))).count()));
            detail.put("complete_count", String.valueOf(tasks.stream().filter(t -> Tasks.COMPLETE.equals(t.getString("statu"))).count()));
            detail.put("sale_chance_count", String.valueOf(store.all("opportunities").stream().filter(o -> id.equals(o.getString("customer_id"))).count()));
            return StubServer.success(detail);
        });
        server.handle("listOwnCustomers", call -> {
            // The company's customers that the caller owns or follows, and for a CRM manager (a company manager, or the
            // creator or an admin of the CRM department) those that nobody owns.
            JSONObject company = store.get("companies", call.companyId);
            JSONObject crm = company == null ? null : company.getJSONObject("module_crm");
            JSONObject team = crm == null ? null : store.get("groups", crm.getString("group_id"));
            boolean manager = company != null && Companies.managers(company).contains(Tasks.me(call)) || team != null
                    && (Tasks.me(call).equals(team.getString("creator")) || StubServer.array(team.get("admins")).contains(Tasks.me(call)));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject customer : store.all("customers")) {
                if (call.companyId.equals(customer.getString("company_id")) && (Routes.has(customer, "owner_uids", Tasks.me(call))
                        || Routes.has(customer, "follower_uids", Tasks.me(call)) || manager && StubServer.array(customer.get("owner_uids")).isEmpty())) {
                    found.add(customer);
                }
            }
            return Routes.listAnswer(found, call, null, null);
        });
        server.handle("getCrmCustomerCompanyDetail", call -> {
            // The customer company with its attachments as files (com_info), its customers and the first page of its
            // opportunities (the app asks for the next pages by getCustomerComSalesOpportunities).
            JSONObject company = store.get("crm_companies", call.param("customer_com_id"));
            if (company == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            List<JSONObject> customers = new ArrayList<>();
            for (JSONObject customer : store.all("customers")) {
                if (company.getString("id").equals(customer.getString("customer_com_id"))) {
                    customers.add(customer);
                }
            }
            List<JSONObject> chances = new ArrayList<>();
            for (JSONObject chance : store.all("opportunities")) {
                if (company.getString("id").equals(chance.getString("customer_com_id"))) {
                    chances.add(chance);
                }
            }
            call.params.put("size", "20"); // the first page, as getCustomerComSalesOpportunities pages them
            JSONObject data = new JSONObject(true);
            data.put("com_info", withFiles(store, company));
            data.put("customers", customers);
            data.put("sale_chance_list", Routes.listAnswer(chances, call, null, null).get("data"));
            return StubServer.success(data);
        });
        server.handle("submitMultiFields", call -> {
            // A work record; one written on a customer's page (customer_id) is a customer's record, type "2".
            JSONObject record = Routes.fields(Routes.stamp(new JSONObject(true), call), call);
            record.put("file_ids", new JSONArray(new ArrayList<Object>(Routes.split(call.param("file_ids")))));
            if (!call.param("customer_id").isEmpty()) {
                record.put("type", "2");
            }
            if (!call.param("loc_name").isEmpty()) {
                // The record's page reads its place as location, longitude first.
                record.put("location", new JSONArray(new ArrayList<Object>(List.of(call.param("lng"), call.param("lat")))));
            }
            JSONObject customer = store.get("customers", call.param("customer_id"));
            if (customer != null) {
                // 最近联系 reads the customer's latest work record's time.
                customer.put("latest_wr_time", Store.stamp().substring(0, 16));
                store.put("customers", customer);
            }
            // The writer's day in 日报 lists and counts his work records from now on.
            store.put("daylogs", Projects.log(store, call, Tasks.me(call), Store.stamp().substring(0, 10), true));
            return StubServer.success(store.put("work_records", record));
        });
        server.handle("getDemoList", call -> {
            // The tutorials shipped beside the back end (stubs/server/guides: guides.tsv names each one's title and zip,
            // which holds its steps in profile.txt and their GIFs, as the app downloads and unpacks it), each zip kept
            // as a file the first time it is listed.
            File shipped = new File(StubServer.setting("stub.guides", "stubs/server/guides"));
            File list = new File(shipped, "guides.tsv");
            for (String line : list.exists() ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
                String[] shown = line.split("\t");
                if (shown.length == 2 && !line.startsWith("#") && store.find("guides", "title", shown[0]) == null) {
                    StubServer.Call upload = new StubServer.Call();
                    upload.user = call.user;
                    upload.fileName = shown[1];
                    upload.file = Files.readAllBytes(new File(shipped, shown[1]).toPath());
                    JSONObject guide = new JSONObject(true);
                    guide.put("title", shown[0]);
                    guide.put("zip", shown[1]);
                    guide.put("file_id", server.saveFile(upload, server.baseUrl()).getString("id"));
                    store.put("guides", guide);
                }
            }
            List<JSONObject> guides = new ArrayList<>();
            for (JSONObject guide : store.all("guides")) {
                JSONObject view = guide.clone();
                view.put("android", server.baseUrl() + "files/" + guide.getString("file_id") + "/" + guide.getString("zip"));
                guides.add(view);
            }
            return Routes.listAnswer(guides, call, null, null);
        });
        server.handle("getCrmConfig", call -> StubServer.success(config(store, call)));
        server.handle("createCrmConfig", call -> setConfig(store, call, "source_config", call.param("source_names")));
        server.handle("updateCustomerStatusConfig", call -> setConfig(store, call, "customer_status_config", call.param("statuses")));
        server.handle("updateSalePhaseConfig", call -> setConfig(store, call, "phase_config", call.param("steps")));
        server.handle("requestWithFlag", call -> {
            // The CRM module's department and the day it was opened; its paid time stays a day already past.
            JSONObject company = store.get("companies", call.companyId);
            if (company == null || !Companies.managers(company).contains(Tasks.me(call))) {
                return StubServer.failure("ERROR_NO_AUTHORITY");
            }
            JSONObject crm = company.getJSONObject("module_crm") == null ? new JSONObject(true) : company.getJSONObject("module_crm");
            crm.put("group_id", call.param("group_id"));
            crm.putIfAbsent("init_date", Store.stamp());
            crm.putIfAbsent("payed_time", Companies.unpaid());
            company.put("module_crm", crm);
            store.put("companies", company);
            JSONObject data = new JSONObject(true);
            data.put("module_crm", crm);
            return StubServer.success(data);
        });
        server.handle("getSalesOpportunitiesByTargetId", call -> {
            JSONObject target = store.get("sale_targets", call.param("target_id"));
            JSONArray owners = target == null ? new JSONArray() : StubServer.array(Routes.value(String.valueOf(target.getOrDefault("owner_uids", "[]"))));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject chance : store.all("opportunities")) {
                if (call.companyId.equals(chance.getString("company_id")) && owners.contains(chance.getString("user_id"))) {
                    found.add(chance);
                }
            }
            return Routes.listAnswer(found, call, null, null);
        });
        server.handle("getSalesOpportunityAllList", call -> {
            // The list's tab comes as page_size (1 in progress, 2 won, 3 lost) and its filter and sort as config
            // (SortOptionContent); pages hold 20, as the list asks for the next page.
            String tab = call.param("page_size");
            Object given = Routes.value(call.param("config"));
            JSONObject config = given instanceof JSONObject ? (JSONObject) given : new JSONObject();
            boolean won = "2".equals(tab);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject chance : store.all("opportunities")) {
                boolean lost = "1".equals(chance.getString("is_miss"));
                boolean done = !lost && "100".equals(chance.getString("sale_phase_value"));
                if (!call.companyId.equals(chance.getString("company_id")) || ("3".equals(tab) ? !lost : won ? !done : lost || done)
                        || !within(chance, "sale_phase_value", config.getString("sortWeight"), config.getString("sortWeight"))
                        || !StubServer.array(config.get("sortValues")).isEmpty()
                                && !StubServer.array(config.get("sortValues")).contains(chance.getString("user_id"))
                        || !within(chance, "sale_source", config.getString("sortMode"), config.getString("sortMode"))
                        || !within(chance, "customer_com_id", config.getString("sortStatus"), config.getString("sortStatus"))
                        || !within(chance, "created", config.getString("sortScope"), config.getString("sortRank"))
                        || !within(chance, won ? "real_deal_date" : "estimated_deal_date", config.getString(won ? "sortColumn" : "sortLabel"),
                                config.getString(won ? "sortIndex" : "sortHint"))
                        || !inRange(chance.getString(won ? "real_deal_sum" : "estimated_deal_sum"), config.getString(won ? "sortNote" : "sortGroup"),
                                config.getString(won ? "sortTag" : "sortDirection"))) {
                    continue;
                }
                found.add(chance);
            }
            // sortField: 1 estimated date, 2 estimated sum, 3 phase's chance, 4 created, 5 real date, 6 real sum; sortOrder -1 descends.
            String field = new String[] {"created", "estimated_deal_date", "estimated_deal_sum", "sale_phase_value", "created", "real_deal_date",
                    "real_deal_sum"}[Math.floorMod(Routes.number(String.valueOf(config.getOrDefault("sortField", "4")), 4), 7)];
            boolean numeric = field.endsWith("_sum") || field.endsWith("_value");
            Comparator<JSONObject> order = numeric ? Comparator.comparingDouble(c -> amount(c.getString(field)))
                    : Comparator.comparing(c -> String.valueOf(c.getOrDefault(field, "")));
            found.sort("-1".equals(config.getString("sortOrder")) ? order.reversed() : order);
            int page = Math.max(1, Routes.number(call.param("page"), 1));
            JSONObject data = new JSONObject(true);
            List<JSONObject> shown = found.subList(Math.min(found.size(), (page - 1) * 20), Math.min(found.size(), page * 20));
            data.put("list", new JSONArray(new ArrayList<Object>(shown)));
            data.put("count", String.valueOf(found.size()));
            return StubServer.success(data);
        });
        for (String action : new String[] {"upsertSaleChance", "updateSaleChancePartial"}) {
            // The row's save, then the sales targets' progress counts the deals won.
            server.handle(action, call -> {
                JSONObject answer = server.routes.handle(call);
                progress(store, call.companyId);
                return answer;
            });
        }
        server.handle("saveSaleTarget", call -> {
            // The app's fields merged into the target, then the server's marks: who created it and when.
            JSONObject old = store.get("sale_targets", call.param("target_id"));
            JSONObject target = Routes.stamp(new JSONObject(true), call);
            if (old != null) {
                target.putAll(old);
            }
            Object given = Routes.value(call.param("target"));
            if (given instanceof JSONObject) {
                target.putAll((JSONObject) given);
            }
            target.put("id", call.param("target_id"));
            target.put("company_id", call.companyId);
            target.put("created", old == null ? Store.stamp() : old.getString("created"));
            target.put("creator_uid", old == null ? Tasks.me(call) : old.getString("creator_uid"));
            target.put("creator_nickname", old == null ? call.user.getString("nickname") : old.getString("creator_nickname"));
            store.put("sale_targets", target);
            progress(store, call.companyId);
            for (String field : new String[] {"owner_uids", "follower_uids"}) {
                List<String> added = ids(target, field);
                added.removeAll(old == null ? new ArrayList<String>() : ids(old, field));
                tell(server, call, added, "salestarget", field.equals("owner_uids") ? "salestarget_owner" : "salestarget_follow",
                        target.getString("id"), target.getString("title"), null);
            }
            return StubServer.success(target);
        });
        server.handle("searchByKeywordAndId", call -> {
            // The list's tabs ask by the caller's role: owner, creator or follower.
            String field = ROLES.get(call.param("keyword"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject target : store.all("sale_targets")) {
                if (call.companyId.equals(target.getString("company_id")) && field != null && Routes.has(target, field, Tasks.me(call))) {
                    found.add(target);
                }
            }
            return Routes.listAnswer(found, call, null, null);
        });
        StubServer.Handler records = call -> {
            // The work records of a customer, a department or a user (list_id), else the company's; 20 a page, those
            // made before the last one shown (keyword, its time) for the next page.
            String list = call.param("list_id");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject record : store.all("work_records")) {
                if (call.companyId.equals(record.getString("company_id")) && (list.isEmpty() || list.equals(record.getString("customer_id"))
                        || list.equals(record.getString("group_id")) || list.equals(record.getString("user_id")))
                        && (call.param("keyword").isEmpty() || record.getString("created").compareTo(call.param("keyword")) < 0)) {
                    found.add(record);
                }
            }
            call.params.put("size", "20");
            return Routes.listAnswer(found, call, null, null);
        };
        for (String action : new String[] {"searchByKeywordInCategory", "filterByKeywordInCategory", "queryByKeywordInCategory", "listByCategory"}) {
            server.handle(action, records);
        }
        server.handle("addWorkRecordEvaluation", call -> {
            JSONObject record = store.get("work_records", call.param("record_id"));
            if (record == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            // The likes as the app keeps them: the ids of the users who gave one.
            JSONArray evaluations = StubServer.array(record.get("evaluations"));
            evaluations.remove(Tasks.me(call));
            if (Routes.number(call.param("evaluate"), 0) > 0) {
                evaluations.add(Tasks.me(call));
            }
            record.put("evaluations", evaluations);
            return StubServer.success(store.put("work_records", record));
        });
        server.handle("getAllCanViewWorkRecordsCount", call -> {
            long since = Long.parseLong("0" + call.param("time").replaceAll("\\D", ""));
            long count = store.all("work_records").stream().filter(r -> call.companyId.equals(r.getString("company_id"))
                    && Store.millis(r.getString("created")) > since && !Tasks.me(call).equals(r.getString("user_id"))).count();
            JSONObject answer = StubServer.success(String.valueOf(count));
            answer.put("time", String.valueOf(System.currentTimeMillis()));
            answer.put("total_count", String.valueOf(count));
            return answer;
        });

        server.handle("uploadConfig", call -> {
            JSONObject config = appConfig(store, call, call.param("config_type"), call.param("is_company"));
            config.put("config", Routes.value(call.param("config")));
            config.put("recent_scheme", call.param("recent_scheme"));
            return StubServer.success(store.put("app_configs", config));
        });
        server.handle("getStarAppConfig", call -> appList(store, call, "starApp_config"));
        server.handle("getCommonAppConfig", call -> appList(store, call, "commonApp_config"));
        server.handle("getApplicationConfig", call -> StubServer.success(applicationConfig(store, call.companyId)));
        server.handle("getAiAppMapList", call -> StubServer.success(apps(store, call.companyId)));
    }

    /** A copy of the stored document with its file_ids as files, each shown as the app draws it (showType pic or files). */
    private static JSONObject withFiles(Store store, JSONObject doc) {
        JSONObject detail = doc.clone();
        JSONArray files = new JSONArray();
        for (Object id : StubServer.array(doc.get("file_ids"))) {
            JSONObject file = store.get("group_files", String.valueOf(id));
            if (file != null) {
                JSONObject item = file.clone();
                item.put("file_id", file.getString("id"));
                // a picture: the app's photo type (1) or a picture type
                item.put("showType", Folders.isPic(file) || "1".equals(file.getString("type")) ? "pic" : "files");
                files.add(item);
            }
        }
        detail.put("files", files);
        return detail;
    }

    /**
     * The customer's owners and followers that it didn't have before (none before: a new customer) are told, the notice
     * carrying the customer, which the app keeps in its list.
     */
    private static void given(StubServer server, StubServer.Call call, JSONObject before, JSONObject customer) {
        for (String field : new String[] {"owner_uids", "follower_uids"}) {
            List<String> added = ids(customer, field);
            added.removeAll(before == null ? new ArrayList<String>() : ids(before, field));
            tell(server, call, added, "customer", field.equals("owner_uids") ? "customer_owner" : "customer_follow", customer.getString("id"),
                    customer.getString("name"), customer);
        }
    }

    /** The action's comment (its row in routes.tsv), then the users that the document's fields name are told of it. */
    private static void comments(StubServer server, String action, String collection, String idParam, String module, String... fields) {
        server.handle(action, call -> {
            JSONObject answer = server.routes.handle(call);
            JSONObject doc = server.store.get(collection, call.param(idParam));
            if (answer.containsKey("data") && doc != null) {
                List<String> users = new ArrayList<>();
                for (String field : fields) {
                    users.addAll(ids(doc, field));
                }
                tell(server, call, users, module, module + "_comment", doc.getString("id"), call.param("content"), null);
            }
            return answer;
        });
    }

    /** The user ids in the document's field: a list of them, or one. */
    /**
     * Each of the company's sales targets gets its achieved amount (sum_real): the sum of the deals won (phase 100,
     * not lost) by its owners or its departments' members, on a day within its dates (the deal's date, else the day
     * it was last saved).
     */
    private static void progress(Store store, String companyId) {
        for (JSONObject target : store.all("sale_targets")) {
            if (!companyId.equals(target.getString("company_id"))) {
                continue;
            }
            List<String> people = ids(target, "owner_uids");
            for (String groupId : ids(target, "group_ids")) {
                JSONObject group = store.get("groups", groupId);
                for (Object member : group == null ? new JSONArray() : StubServer.array(group.get("users"))) {
                    people.add(String.valueOf(member));
                }
            }
            String start = String.valueOf(target.getOrDefault("date_start", ""));
            String end = String.valueOf(target.getOrDefault("date_end", ""));
            double sum = 0;
            for (JSONObject chance : store.all("opportunities")) {
                String date = !String.valueOf(chance.getOrDefault("real_deal_date", "")).isEmpty() ? chance.getString("real_deal_date")
                        : new SimpleDateFormat("yyyy-MM-dd").format(new Date(chance.getLongValue("modified")));
                date = date.substring(0, Math.min(10, date.length()));
                if (companyId.equals(chance.getString("company_id")) && "100".equals(chance.getString("sale_phase_value"))
                        && !"1".equals(chance.getString("is_miss")) && people.contains(chance.getString("user_id"))
                        && date.compareTo(start.substring(0, Math.min(10, start.length()))) >= 0
                        && (end.isEmpty() || date.compareTo(end.substring(0, Math.min(10, end.length()))) <= 0)) {
                    String real = chance.getString("real_deal_sum");
                    sum += amount(real == null || real.isEmpty() ? chance.getString("estimated_deal_sum") : real);
                }
            }
            target.put("sum_real", new BigDecimal(sum).setScale(2, RoundingMode.HALF_UP).toPlainString());
            store.put("sale_targets", target);
        }
    }

    private static List<String> ids(JSONObject doc, String field) {
        Object held = doc.get(field) instanceof String ? Routes.value(doc.getString(field)) : doc.get(field);
        List<String> ids = new ArrayList<>();
        if (held instanceof List) {
            for (Object id : (List<?>) held) {
                ids.add(String.valueOf(id));
            }
        } else if (held != null && !String.valueOf(held).isEmpty()) {
            ids.add(String.valueOf(held));
        }
        return ids;
    }

    /**
     * Tells each user (once, and not the caller) what the caller did, as NotificationHelper and the history feed read
     * it: a feed item of the module ("<module>_<id>") in the user's 历史动态, and a notice of its kind ("<module>_notice")
     * whose text is the item's line, with the customer it concerns (or null).
     */
    static void tell(StubServer server, StubServer.Call call, List<String> users, String module, String msgType, String id, String subject,
            JSONObject customer) {
        for (String uid : new LinkedHashSet<>(users)) {
            if (uid.equals(Tasks.me(call))) {
                continue;
            }
            Feeds.record(server.store, uid, call.user, module + "_notice", module, msgType, module + "_" + id, call.companyId, subject);
            JSONObject message = new JSONObject(true);
            message.put("type", module + "_notice");
            message.put("content", call.user.getString("nickname") + ": " + subject);
            message.put("mid", Store.newId());
            message.put("time", System.currentTimeMillis());
            JSONObject params = new JSONObject(true);
            params.put("msg_type", msgType);
            params.put("identify_id", module + "_" + id);
            params.put("company_id", call.companyId);
            params.put("customer", customer);
            message.put("params", params);
            server.gateway.push(uid, "onChat", message);
        }
    }

    /** Whether the document's field lies from low to high (each empty for no bound; dates compared by their day). */
    private static boolean within(JSONObject doc, String field, String low, String high) {
        String value = doc.getString(field) == null ? "" : doc.getString(field);
        String day = field.endsWith("created") || field.endsWith("_date") ? value.substring(0, Math.min(10, value.length())) : value;
        return (low == null || low.isEmpty() || day.compareTo(low) >= 0) && (high == null || high.isEmpty() || day.compareTo(high) <= 0);
    }

    /** Whether the amount lies from low to high (each empty for no bound). */
    private static boolean inRange(String value, String low, String high) {
        return (low == null || low.isEmpty() || amount(value) >= amount(low)) && (high == null || high.isEmpty() || amount(value) <= amount(high));
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text == null ? "" : text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The company's application config as the app reads it: what was stored for it, else the groups that the app
     * sorts apps into, with the company's table apps.
     */
    static JSONObject applicationConfig(Store store, String companyId) {
        JSONObject saved = store.get("app_configs", "application_config_" + companyId);
        JSONObject stored = saved == null || saved.getJSONObject("config") == null ? new JSONObject(true) : saved.getJSONObject("config");
        JSONObject data = new JSONObject(true);
        data.putAll(stored);
        data.putIfAbsent("app_groups", new JSONArray(new ArrayList<Object>(Arrays.asList(APP_GROUPS))));
        for (String list : new String[] {"table_app_list", "shortcut_list", "iflow_list", "iflow2_list", "web_app_list"}) {
            data.put(list, new JSONArray(new ArrayList<Object>(StubServer.array(stored.get(list)))));
        }
        for (JSONObject app : store.all("table_apps")) {
            if (companyId.equals(app.getString("company_id")) && !data.getJSONArray("table_app_list").contains(app)) {
                data.getJSONArray("table_app_list").add(app);
            }
        }
        return data;
    }

    /**
     * The company's apps as the assistant finds them, each with its name, aliases and the route that opens it: the
     * built-in apps that its config hasn't deleted, its table apps (their show ids as aliases) and its flow apps.
     */
    static JSONArray apps(Store store, String companyId) {
        JSONObject config = applicationConfig(store, companyId);
        List<String> deleted = new ArrayList<>();
        for (Object app : StubServer.array(config.get("delete_app_list"))) {
            deleted.add(((JSONObject) app).getString("app_id"));
        }
        JSONArray apps = new JSONArray();
        for (String[] app : APPS) {
            if (!deleted.contains(app[0])) {
                apps.add(app(app[0], app[1], null));
            }
        }
        for (Object app : config.getJSONArray("table_app_list")) {
            JSONObject table = (JSONObject) app;
            apps.add(app(table.getString("name"), "table/list/" + table.getString("app_id"), table.getString("show_id")));
        }
        for (String list : new String[] {"iflow_list", "iflow2_list"}) {
            for (Object app : config.getJSONArray(list)) {
                JSONObject flow = (JSONObject) app;
                apps.add(app(flow.getString("name"), "iflow/list/" + flow.getString("app_id") + "/" + flow.getString("name"), flow.getString("show_id")));
            }
        }
        return apps;
    }

    private static JSONObject app(String name, String route, String alias) {
        JSONObject app = new JSONObject(true);
        app.put("name", name);
        app.put("route_url", route);
        JSONArray aliases = new JSONArray();
        if (alias != null && !alias.isEmpty()) {
            aliases.add(alias);
        }
        app.put("aliases", aliases);
        return app;
    }

    private static JSONObject config(Store store, StubServer.Call call) {
        JSONObject config = store.get("crm_config", call.companyId);
        if (config == null) {
            config = new JSONObject(true);
            config.put("id", call.companyId);
            config.put("company_id", call.companyId);
            config.put("phase_config", new JSONArray());
            config.put("source_config", new JSONArray());
            config.put("customer_status_config", new JSONArray());
        }
        return config;
    }

    private static JSONObject setConfig(Store store, StubServer.Call call, String field, String value) {
        JSONObject company = store.get("companies", call.companyId);
        if (company == null || !Companies.managers(company).contains(Tasks.me(call))) {
            return StubServer.failure("ERROR_NO_AUTHORITY");
        }
        JSONObject config = config(store, call);
        config.put(field, Routes.value(value));
        return StubServer.success(store.put("crm_config", config));
    }

    /** A setting of the company (isCompany "1") or of the caller, by its type. */
    private static JSONObject appConfig(Store store, StubServer.Call call, String type, String isCompany) {
        String id = type + "_" + ("1".equals(isCompany) ? call.companyId : Tasks.me(call));
        JSONObject config = store.get("app_configs", id);
        if (config == null) {
            config = new JSONObject(true);
            config.put("id", id);
            config.put("company_id", call.companyId);
        }
        return config;
    }

    private static JSONObject appList(Store store, StubServer.Call call, String type) {
        JSONObject config = appConfig(store, call, type, "1");
        Object stored = config.get("config");
        JSONObject data = new JSONObject(true);
        data.put("data", stored instanceof JSONObject && ((JSONObject) stored).containsKey("data")
                ? ((JSONObject) stored).get("data") : StubServer.array(stored));
        JSONObject answer = StubServer.success(data);
        answer.put("id", config.getString("id"));
        return answer;
    }
}
