/*
 * Replacement back end (stand-in for the app's server): projects (with each user's favourites,
 * their tasks' and files' counts; their people get an item of the project feed and are told when
 * one is made or changed), copies of projects, work plans (each with its period worked out from its
 * time) and the tasks they hold, and the daily logs (one per user and day, with its entries,
 * comments and evaluations) with their overview's counts by member and department.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class Projects {
    /** The work plan list's tab labels: in progress, done, not done (the statuses 0, 1, 2), followed. */
    static final Map<String, String> PLAN_TABS = Map.of("进行中", "0", "已完成", "1", "未完成", "2", "关注", "followed");

    private static final String[] UIDS = {"owner_uids", "member_uids", "follower_uids"};

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("createProject", call -> {
            JSONObject project = store.get("projects", call.param("project_id"));
            String event = project == null ? "create_project" : "edit_project";
            if (project == null) {
                project = Routes.stamp(new JSONObject(true), call);
                project.put("is_archive", "0");
                project.put("table_apps", new JSONArray());
            }
            project.put("from_group_id", call.param("group_id"));
            for (String field : new String[] {"title", "content", "date_start", "date_end"}) {
                project.put(field, call.param(field));
            }
            for (String field : UIDS) {
                project.put(field, ids(call.param(field)));
            }
            project.put("ext_info", StubServer.array(Routes.value(call.param("custom_items"))));
            store.put("projects", project);
            told(server, call, project, event);
            return StubServer.success(view(store, project, call));
        });
        server.handle("copyProject", call -> {
            JSONObject source = store.get("projects", call.param("project_id"));
            if (source == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONObject copy = Routes.stamp(new JSONObject(true), call);
            copy.put("from_group_id", call.param("group_id"));
            copy.put("title", call.param("title"));
            copy.put("content", call.param("content"));
            copy.put("date_start", call.param("date_start"));
            copy.put("date_end", call.param("date_end"));
            copy.put("is_archive", "0");
            copy.put("table_apps", source.get("table_apps"));
            copy.put("ext_info", source.get("ext_info"));
            for (String field : UIDS) {
                copy.put(field, ids(call.param(field)));
            }
            store.put("projects", copy);
            if (Boolean.parseBoolean(call.param("copy_tasks"))) {
                for (JSONObject task : store.all("tasks")) {
                    if (source.getString("id").equals(task.getString("project_id"))) {
                        JSONObject taskCopy = JSON.parseObject(task.toJSONString());
                        taskCopy.remove("id");
                        taskCopy.put("project_id", copy.getString("id"));
                        taskCopy.put("comments", new JSONArray());
                        if (!Boolean.parseBoolean(call.param("copy_end_date"))) {
                            taskCopy.put("end_date", "");
                        }
                        if (!Boolean.parseBoolean(call.param("copy_owners"))) {
                            taskCopy.put("owners", new JSONArray());
                        }
                        for (Object owner : StubServer.array(taskCopy.get("owners"))) {
                            if (!Boolean.parseBoolean(call.param("copy_state"))) {
                                ((JSONObject) owner).put("statu", Tasks.NORMAL);
                            }
                        }
                        if (!Boolean.parseBoolean(call.param("copy_state"))) {
                            taskCopy.put("statu", Tasks.NORMAL);
                        }
                        store.put("tasks", taskCopy);
                    }
                }
            }
            return StubServer.success(view(store, copy, call));
        });
        server.handle("archiveProject", call -> project(store, call, p -> p.put("is_archive", Boolean.parseBoolean(call.param("archived")) ? "1" : "0")));
        server.handle("updateProjectFollowers", call -> project(store, call, p -> p.put("follower_uids", ids(call.param("follower_uids")))));
        server.handle("addTableApp", call -> linkTableApp(store, call, true));
        server.handle("deleteTableApp", call -> linkTableApp(store, call, false));
        server.handle("favOrUnFavProject", call -> {
            JSONObject answer = project(store, call, p -> {
                JSONObject favs = p.getJSONObject("favs") == null ? new JSONObject(true) : p.getJSONObject("favs");
                if (Boolean.parseBoolean(call.param("favorite"))) {
                    favs.put(Tasks.me(call), Tasks.now());
                } else {
                    favs.remove(Tasks.me(call));
                }
                p.put("favs", favs);
            });
            if (answer.containsKey("data")) {
                JSONObject data = new JSONObject(true);
                data.put("fav_created", answer.getJSONObject("data").getString("fav_created"));
                answer.put("data", data);
            }
            return answer;
        });
        server.handle("setAssigner", call -> {
            JSONObject project = store.get("projects", call.param("project_id"));
            return project == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(view(store, project, call));
        });
        server.handle("searchProjects", call -> projects(store, call, p -> !"1".equals(p.getString("is_archive"))));
        server.handle("getArchivedProjectListPaged", call -> projects(store, call, p -> "1".equals(p.getString("is_archive"))));
        server.handle("getProjectList", call -> {
            boolean archived = Boolean.parseBoolean(call.param("archived"));
            boolean favorite = Boolean.parseBoolean(call.param("favorite"));
            boolean cross = Boolean.parseBoolean(call.param("cross"));
            boolean all = Boolean.parseBoolean(call.param("all"));
            String group = call.param("group_id");
            return projects(store, call, p -> archived == "1".equals(p.getString("is_archive"))
                    && (!favorite || isFav(p, call)) && (!cross || p.getString("from_group_id").isEmpty())
                    && (all || group.isEmpty() || group.equals(p.getString("from_group_id"))));
        });
        server.handle("getAllProjectCount", call -> counts(store, call, p -> true));
        server.handle("getCrossGroupProjectCount", call -> counts(store, call, p -> p.getString("from_group_id").isEmpty()));
        server.handle("getFavoriteProjectCount", call -> counts(store, call, p -> isFav(p, call)));

        server.handle("upsertWorkPlan", call -> {
            JSONObject plan = store.get("workplans", call.param("plan_id"));
            boolean created = plan == null;
            plan = created ? new JSONObject(true) : plan;
            Object given = Routes.value(call.param("plan"));
            if (given instanceof JSONObject) {
                ((JSONObject) given).remove("id");
                plan.putAll((JSONObject) given);
            }
            period(plan.getJSONObject("time"));
            if (created) {
                // The creator and a new plan's status are the server's, not the blank ones the app sends.
                Routes.stamp(plan, call);
                plan.put("status", "0");
            }
            return StubServer.success(plan(store, store.put("workplans", plan), false));
        });
        server.handle("getWorkPlanList", call -> {
            List<JSONObject> plans = new ArrayList<>();
            // The list's tabs ask by their labels: a status, or the plans the caller follows.
            String filter = PLAN_TABS.getOrDefault(call.param("filter"), call.param("filter"));
            for (JSONObject plan : store.all("workplans")) {
                if (call.companyId.equals(plan.getString("company_id")) && (filter.isEmpty() || filter.equals("all")
                        || Routes.has(plan, "status", filter) || Routes.has(plan, "owner_uids", Tasks.me(call))
                        && filter.equals("mine") || Routes.has(plan, "follower_uids", Tasks.me(call)) && filter.equals("followed"))) {
                    plans.add(plan(store, plan, false));
                }
            }
            return Routes.listAnswer(plans, call, null, null);
        });
        server.handle("getWorkPlanDetail", call -> {
            JSONObject plan = store.get("workplans", call.param("plan_id"));
            return plan == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(plan(store, plan, "1".equals(call.param("with_tree"))));
        });
        server.handle("changeWorkPlanField", call -> {
            JSONObject plan = store.get("workplans", call.param("plan_id"));
            if (plan == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            plan.put(call.param("field"), Routes.value(call.param("value")));
            return StubServer.success(plan(store, store.put("workplans", plan), false));
        });
        server.handle("addOrRemoveTasksToWorkPlan", call -> {
            if (store.get("workplans", call.param("plan_id")) == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            boolean remove = call.param("action").contains("remove") || call.param("action").equals("0");
            for (String id : Routes.split(call.param("task_ids"))) {
                JSONObject task = store.get("tasks", id);
                if (task != null) {
                    task.put("workplan_id", remove ? "" : call.param("plan_id"));
                    store.put("tasks", task);
                }
            }
            return StubServer.success(null);
        });

        server.handle("addPersonalDailyContent", call -> {
            JSONObject log = log(store, call, Tasks.me(call), call.param("date"), true);
            JSONObject entry = new JSONObject(true);
            entry.put("id", Store.newId());
            entry.put("type", "log");
            entry.put("content", call.param("content"));
            entry.put("created", Store.stamp());
            JSONArray entries = StubServer.array(log.get("wr_list"));
            entries.add(entry);
            log.put("wr_list", entries);
            log.put("content", call.param("content"));
            log.put("followers", ids(call.param("follower_uids")));
            return StubServer.success(store.put("daylogs", log));
        });
        // The daily-log overview: each member's count of entries by day; those who left; each department's.
        server.handle("listPersonalDailyLogs", call -> logs(store, call, l -> true, call.param("day_part"), false));
        server.handle("listPersonalDailyLogs4Leave", call -> {
            JSONObject company = store.get("companies", call.companyId);
            JSONArray members = company == null ? new JSONArray() : StubServer.array(company.get("members"));
            return logs(store, call, l -> !members.contains(l.getString("user_id")), call.param("day_part"), false);
        });
        server.handle("listDeptDailyLogs", call -> logs(store, call, l -> true, call.param("date_param"), true));
        server.handle("saveRecord", call -> {
            // A member's day with nothing written yet reads as an empty log; a department's day lists its members' entries.
            JSONObject log = log(store, call, call.param("member_id"), call.param("date"), true);
            if (log != null) {
                log = log.clone();
                log.put("wr_list", entries(store, log));
                log.put("wr_sum", String.valueOf(log.getJSONArray("wr_list").size()));
            }
            return log == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(log);
        });
        server.handle("addDailyLogComment", call -> {
            // A comment on a day with nothing written yet makes its empty log, as saveRecord reads it.
            JSONObject log = log(store, call, call.param("member_id"), call.param("date"), true);
            if (log == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONObject comment = Routes.stamp(new JSONObject(true), call);
            comment.put("id", Store.newId());
            comment.put("content", call.param("content"));
            comment.put("file_url", call.param("file_url"));
            comment.put("created", Store.stamp());
            JSONArray comments = StubServer.array(log.get("comments"));
            comments.add(comment);
            log.put("comments", comments);
            store.put("daylogs", log);
            Crm.tell(server, call, log.getString("user_id").isEmpty() ? List.of() : List.of(log.getString("user_id")), "dailylog", "dailylog_comment",
                    "user_" + log.getString("user_id") + "_" + log.getString("date"), call.param("content"), null);
            return StubServer.success(comment);
        });
        server.handle("addDailyLogEvaluation", call -> {
            JSONObject log = log(store, call, call.param("member_id"), call.param("date"), call.param("member_id").isEmpty());
            if (log == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONArray evaluations = StubServer.array(log.get("evaluations"));
            evaluations.remove(Tasks.me(call));
            if ("1".equals(call.param("evaluate"))) {
                evaluations.add(Tasks.me(call));
            }
            log.put("evaluations", evaluations);
            return StubServer.success(store.put("daylogs", log));
        });
    }

    private interface Change {
        void apply(JSONObject project);
    }

    static JSONArray ids(String joined) {
        return new JSONArray(new ArrayList<Object>(Routes.split(joined)));
    }

    /** The project's owners, members and followers (but the caller) get an item of the project feed and are told. */
    private static void told(StubServer server, StubServer.Call call, JSONObject project, String event) {
        Set<String> people = new LinkedHashSet<>();
        for (String field : UIDS) {
            people.addAll(StubServer.array(project.get(field)).toJavaList(String.class));
        }
        people.remove(Tasks.me(call));
        for (String uid : people) {
            Feeds.record(server.store, uid, call.user, "project_notice", "project", event, "project_" + project.getString("id"),
                    project.getString("company_id"), project.getString("title"));
            Flows.notice(server, uid, "project_notice", event, "project_" + project.getString("id"), project.getString("company_id"),
                    call.user.getString("nickname") + ": " + project.getString("title"), new String[0]);
        }
    }

    private static boolean isFav(JSONObject project, StubServer.Call call) {
        return project.getJSONObject("favs") != null && project.getJSONObject("favs").containsKey(Tasks.me(call));
    }

    /** The project as the app reads it: the caller's favourite mark and its tasks' counts. */
    private static JSONObject view(Store store, JSONObject project, StubServer.Call call) {
        JSONObject view = project.clone();
        view.remove("favs");
        view.put("is_fav", isFav(project, call) ? "1" : "0");
        view.put("fav_created", isFav(project, call) ? project.getJSONObject("favs").getString(Tasks.me(call)) : "");
        JSONObject group = store.get("groups", project.getString("from_group_id"));
        view.put("from_group_name", group == null ? "" : group.getString("group_name"));
        view.put("is_crossdep", String.valueOf(project.getString("from_group_id").isEmpty()));
        long[] counts = taskCounts(store, "project_id", project.getString("id"));
        view.put("total_count", String.valueOf(counts[0]));
        view.put("complete_count", String.valueOf(counts[1]));
        view.put("progress", String.valueOf(counts[0] == 0 ? 0 : counts[1] * 100 / counts[0]));
        // The files uploaded to the project's folder (its id).
        view.put("file_count", String.valueOf(store.all("group_files").stream().filter(f -> project.getString("id").equals(f.getString("folder_id"))).count()));
        return view;
    }

    /** How many tasks name the id under key, and how many of them are complete. */
    private static long[] taskCounts(Store store, String key, String id) {
        long[] counts = new long[2];
        for (JSONObject task : store.all("tasks")) {
            if (id.equals(task.getString(key))) {
                counts[0]++;
                counts[1] += Tasks.COMPLETE.equals(task.getString("statu")) ? 1 : 0;
            }
        }
        return counts;
    }

    private static JSONObject project(Store store, StubServer.Call call, Change change) {
        JSONObject project = store.get("projects", call.param("project_id"));
        if (project == null) {
            return StubServer.failure("ERROR_BE_DELETED");
        }
        change.apply(project);
        return StubServer.success(view(store, store.put("projects", project), call));
    }

    /** Links a table app to a project, or with type 1 to the customer of that id, whose view then lists it as a project's does. */
    private static JSONObject linkTableApp(Store store, StubServer.Call call, boolean add) {
        if (!"1".equals(call.param("type"))) {
            return project(store, call, p -> tableApp(store, p, call, add));
        }
        JSONObject customer = store.get("customers", call.param("project_id"));
        if (customer == null) {
            return StubServer.failure("ERROR_BE_DELETED");
        }
        tableApp(store, customer, call, add);
        return StubServer.success(store.put("customers", customer));
    }

    private static void tableApp(Store store, JSONObject project, StubServer.Call call, boolean add) {
        JSONArray apps = StubServer.array(project.get("table_apps"));
        apps.removeIf(a -> a instanceof JSONObject && call.param("item_id").equals(((JSONObject) a).getString("app_id")));
        if (add) {
            JSONObject app = new JSONObject(true);
            // The link kind (project or customer) stays out of type, which the app reads as the field kind to filter by.
            app.put("app_id", call.param("item_id"));
            // the linked row shows the app's own name and icon
            JSONObject defined = store.get("table_apps", call.param("item_id"));
            if (defined != null) {
                app.put("name", defined.getString("name"));
                app.put("icon_url", defined.getString("icon_url"));
            }
            apps.add(app);
        }
        project.put("table_apps", apps);
    }

    /** The company's projects that match: under data, the caller's favourites also under favs. */
    private static JSONObject projects(Store store, StubServer.Call call, Predicate<JSONObject> filter) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray favs = new JSONArray();
        for (JSONObject project : store.all("projects")) {
            if (call.companyId.equals(project.getString("company_id")) && filter.test(project)
                    && project.getString("title").toLowerCase().contains(call.param("keyword").toLowerCase())) {
                found.add(view(store, project, call));
                if (isFav(project, call)) {
                    favs.add(view(store, project, call));
                }
            }
        }
        JSONObject answer = Routes.listAnswer(found, call, null, null);
        answer.put("favs", favs);
        return answer;
    }

    private static JSONObject counts(Store store, StubServer.Call call, Predicate<JSONObject> filter) {
        long projects = 0;
        long archived = 0;
        for (JSONObject project : store.all("projects")) {
            if (call.companyId.equals(project.getString("company_id")) && filter.test(project)) {
                boolean isArchived = "1".equals(project.getString("is_archive"));
                archived += isArchived ? 1 : 0;
                projects += isArchived ? 0 : 1;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("project_count", String.valueOf(projects));
        data.put("archive_count", String.valueOf(archived));
        return StubServer.success(data);
    }

    /** A work plan with its task counts, and (withTree) its sub-plans. */
    private static JSONObject plan(Store store, JSONObject plan, boolean withTree) {
        JSONObject view = plan.clone();
        for (Map.Entry<String, String> tab : PLAN_TABS.entrySet()) {
            if (tab.getValue().equals(plan.getString("status"))) {
                view.put("status_str", tab.getKey());
            }
        }
        long[] counts = taskCounts(store, "workplan_id", plan.getString("id"));
        view.put("task_count", String.valueOf(counts[0]));
        view.put("task_complete_count", String.valueOf(counts[1]));
        JSONArray subs = new JSONArray();
        if (withTree) {
            for (JSONObject sub : store.all("workplans")) {
                if (plan.getString("id").equals(sub.getString("parent_id"))) {
                    subs.add(plan(store, sub, true));
                }
            }
        }
        view.put("plan_subs", subs);
        return view;
    }

    /**
     * The user's log of the day, or with no user the department's (group_id) day, which keeps its own comments and
     * likes (made when create is set and there is none).
     */
    static JSONObject log(Store store, StubServer.Call call, String userId, String date, boolean create) {
        String id = userId.isEmpty() ? "group_" + call.param("group_id") + "_" + date : userId + "_" + date;
        JSONObject log = store.get("daylogs", id);
        JSONObject user = store.get("users", userId);
        if (log == null && create && (user != null || userId.isEmpty() && store.get("groups", call.param("group_id")) != null)) {
            log = new JSONObject(true);
            log.put("id", id);
            log.put("user_id", userId);
            log.put("nickname", user == null ? "" : user.getString("nickname"));
            log.put("avatar", user == null ? "" : user.getString("avatar"));
            log.put("company_id", call.companyId);
            log.put("group_id", call.param("group_id"));
            log.put("date", date);
            log.put("wr_list", new JSONArray());
            log.put("comments", new JSONArray());
            log.put("evaluations", new JSONArray());
        }
        return log;
    }

    /** A day's entries: a member's written ones and his work records of that date; a department's, all its members'. */
    private static JSONArray entries(Store store, JSONObject log) {
        JSONArray entries = new JSONArray();
        String date = log.getString("date");
        JSONObject group = store.get("groups", log.getString("group_id"));
        for (Object uid : !log.getString("user_id").isEmpty() ? List.of(log.getString("user_id"))
                : group == null ? new JSONArray() : StubServer.array(group.get("users"))) {
            JSONObject own = store.get("daylogs", uid + "_" + date);
            entries.addAll(StubServer.array(own == null ? null : own.get("wr_list")));
            for (JSONObject record : store.all("work_records")) {
                if (uid.equals(record.getString("user_id")) && record.getString("created").startsWith(date)
                        && log.getString("company_id").equals(record.getString("company_id"))) {
                    entries.add(record);
                }
            }
        }
        return entries;
    }

    /**
     * The counts of the logs' entries on the given days ('|'-joined; when none, today and the two
     * days before, which the overview shows), by day: one item a user, or (byGroup) a department
     * with the sum of its users'.
     */
    private static JSONObject logs(Store store, StubServer.Call call, Predicate<JSONObject> filter, String days, boolean byGroup) {
        List<String> wanted = Routes.split(days);
        if (wanted.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                wanted.add(LocalDate.now().minusDays(i).toString());
            }
        }
        Map<String, JSONArray> byDay = new LinkedHashMap<>();
        for (String day : wanted) {
            byDay.put(day, new JSONArray());
        }
        for (JSONObject log : store.all("daylogs")) {
            if (call.companyId.equals(log.getString("company_id")) && !log.getString("user_id").isEmpty() && filter.test(log)
                    && wanted.contains(log.getString("date"))) {
                JSONObject item = new JSONObject(true);
                item.put("user_id", log.getString("user_id"));
                item.put("nickname", log.getString("nickname"));
                item.put("group_id", log.getString("group_id"));
                item.put("wr_count", String.valueOf(entries(store, log).size()));
                byDay.get(log.getString("date")).add(item);
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONArray> day : byDay.entrySet()) {
            JSONObject entry = new JSONObject(true);
            entry.put("date", day.getKey());
            entry.put("list", byGroup ? groupCounts(store, call, day.getValue()) : day.getValue());
            data.add(entry);
        }
        return StubServer.success(data);
    }

    /** For each of the company's departments, the sum of its users' counts. */
    private static JSONArray groupCounts(Store store, StubServer.Call call, JSONArray userCounts) {
        JSONArray groups = new JSONArray();
        for (JSONObject group : store.all("groups")) {
            if (call.companyId.equals(group.getString("company_id")) && !"1".equals(group.getString("is_temp"))) {
                long count = 0;
                for (Object item : userCounts) {
                    JSONObject userCount = (JSONObject) item;
                    count += Routes.has(group, "users", userCount.getString("user_id")) ? userCount.getLongValue("wr_count") : 0;
                }
                JSONObject entry = new JSONObject(true);
                entry.put("group_id", group.getString("id"));
                entry.put("wr_count", String.valueOf(count));
                groups.add(entry);
            }
        }
        return groups;
    }

    /**
     * A work plan's period from its time as the app sent it: the type (year, quarter, month, else a
     * week; a custom one comes with its dates) and show: "2026", "2026-3" (the quarter), "2026-03",
     * "2026-3-2" (the month's second week, as the default locale counts weeks).
     */
    static void period(JSONObject time) {
        if (time == null || time.getString("show") == null || time.getString("show").isEmpty() || "custom".equals(time.getString("type"))) {
            return;
        }
        String[] show = time.getString("show").split("-");
        int[] parts = {1, 1, 1};
        for (int i = 0; i < Math.min(3, show.length); i++) {
            parts[i] = Routes.number(show[i], 1);
        }
        LocalDate start;
        LocalDate end;
        switch (String.valueOf(time.getString("type"))) {
            case "year":
                start = LocalDate.of(parts[0], 1, 1);
                end = start.plusYears(1).minusDays(1);
                break;
            case "quarter":
                start = LocalDate.of(parts[0], (parts[1] - 1) * 3 + 1, 1);
                end = start.plusMonths(3).minusDays(1);
                break;
            case "month":
                start = LocalDate.of(parts[0], parts[1], 1);
                end = start.plusMonths(1).minusDays(1);
                break;
            default:
                // The days of the month in its week of that number.
                TemporalField week = WeekFields.of(Locale.getDefault()).weekOfMonth();
                LocalDate first = LocalDate.of(parts[0], parts[1], 1);
                start = null;
                end = null;
                for (LocalDate day = first; day.getMonthValue() == first.getMonthValue(); day = day.plusDays(1)) {
                    if (day.get(week) == parts[2]) {
                        start = start == null ? day : start;
                        end = day;
                    }
                }
                if (start == null) {
                    return;
                }
        }
        time.put("date_start", start + " 00:00:00");
        time.put("date_end", end + " 23:59:59");
    }
}
