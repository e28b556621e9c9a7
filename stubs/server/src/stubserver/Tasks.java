/*
 * Replacement back end (stand-in for the app's server): tasks with their owners (each with a
 * status), followers and subtasks, the task lists and counts, the analysis figures made from the
 * stored tasks, and the work timer (one open session per user, answered under the id of its task;
 * each start and stop is pushed to the user through the gateway). A task's new owners get a feed
 * item (Feeds) and a task notice, and each owner records who added them (who_add); an owner's status
 * change tells the task's creator and followers, and an end within half an hour its owners who
 * haven't completed it (task_will_end), each with a feed item and a notice. Subtasks written with a
 * new task are tasks of their own under it.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

class Tasks {
    static final String COMPLETE = "5-complete";
    static final String NORMAL = "1-normal";

    static void register(StubServer server) {
        Store store = server.store;
        // The feeds, of which a task given to its owners is the first kind.
        Feeds.register(server);
        // The ends that draw near, tasks' and paid plans', looked for every half minute (and on each new task, or sign-in).
        Executors.newSingleThreadScheduledExecutor(run -> {
            Thread thread = new Thread(run, "task-ends");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> {
            try {
                willEnd(server);
                Payments.willExpire(server);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 30, 30, TimeUnit.SECONDS);
        server.handle("createTask", call -> create(server, call, ""));
        server.handle("createSubtask", call -> create(server, call, call.param("parent_id")));
        server.handle("createTaskRecord", call -> {
            call.params.put("content", call.param("name"));
            call.params.put("content_rich", call.param("description"));
            call.params.put("resource", call.param("file_urls"));
            call.params.put("resource_length", call.param("file_lengths"));
            call.params.put("from_group_id", call.param("group_id"));
            call.params.put("owner_user_ids", call.param("receiver_ids"));
            call.params.put("follower_user_ids", call.param("member_ids"));
            call.params.put("start_date", call.param("start_time"));
            call.params.put("end_date", call.param("end_time"));
            call.params.put("subtasks", call.param("job_details"));
            return create(server, call, "");
        });
        server.handle("newGetTaskByTaskId", call -> {
            JSONObject task = store.get("tasks", call.param("task_id"));
            return task == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(detail(store, task));
        });
        // The user's tasks: those they own, gave or follow (the 关注 tab keeps the followed ones).
        server.handle("getHomeTasks", call -> tasks(store, call, t -> isOwner(t, me(call)) || me(call).equals(t.getString("user_id"))
                || StubServer.array(t.get("followers")).contains(me(call))));
        server.handle("getGroupTasks", call -> {
            String key = call.param("group_key");
            return tasks(store, call, Boolean.parseBoolean(call.param("is_group")) || store.get("groups", key) != null
                    ? t -> key.equals(t.getString("from_group_id")) : between(me(call), key.replaceFirst("^p2p_", "")));
        });
        server.handle("getProjectTasks", call -> tasks(store, call, t -> call.param("project_id").equals(t.getString("project_id"))));
        server.handle("listCustomerTasks", call -> tasks(store, call, t -> call.param("customer_id").equals(t.getString("customer_id"))));
        server.handle("getTaskForWorkPlan", call -> {
            call.params.put(call.param("status").equals("completed") ? "completed" : "uncompleted", "true");
            return tasks(store, call, t -> call.param("workplan_id").equals(t.getString("workplan_id")));
        });
        server.handle("getUserCompletedTasksByDate", call -> {
            call.params.put("completed", "true");
            return tasks(store, call, t -> isOwner(t, me(call)) && t.getString("complete_date") != null
                    && t.getString("complete_date").startsWith(call.param("date")));
        });
        server.handle("getAdvanceTasks", call -> {
            JSONObject task = store.get("tasks", call.param("task_id"));
            List<String> before = task == null ? List.of() : Routes.split(String.valueOf(task.getOrDefault("prev_task_ids", "")));
            return tasks(store, call, t -> before.contains(t.getString("id")));
        });
        server.handle("searchTasks", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject task : visible(store, call)) {
                if (task.getString("content").toLowerCase().contains(call.param("keyword").toLowerCase())) {
                    found.add(view(store, task));
                }
            }
            return Routes.listAnswer(found, call, "items", null);
        });
        server.handle("addTaskOwners", call -> owners(server, call, call.param("user_ids"), false));
        server.handle("updateTaskOwners", call -> owners(server, call, call.param("user_ids"), true));
        server.handle("setJobOwners", call -> owners(server, call, call.param("user_ids"), true));
        server.handle("joinTaskOwner", call -> owners(server, call, call.param("owner_id").isEmpty() ? me(call) : call.param("owner_id"), false));
        server.handle("deleteTaskOwner", call -> update(store, call, task -> {
            JSONArray owners = task.getJSONArray("owners");
            owners.removeIf(o -> call.param("owner_id").equals(((JSONObject) o).getString("user_id")));
            settle(task);
        }));
        server.handle("addTaskFollowers", call -> followers(store, call, call.param("user_ids"), false));
        server.handle("setJobFollowers", call -> followers(store, call, call.param("user_ids"), true));
        server.handle("setTaskFollow", call -> update(store, call, task -> {
            JSONArray followers = StubServer.array(task.get("followers"));
            followers.remove(me(call));
            if (Boolean.parseBoolean(call.param("follow"))) {
                followers.add(me(call));
            }
            task.put("followers", followers);
        }));
        server.handle("changeOwnerStatus", call -> {
            JSONObject answer = update(store, call, task -> {
                JSONObject owner = owner(task, call.param("owner_id").isEmpty() ? me(call) : call.param("owner_id"));
                if (owner != null) {
                    owner.put("statu", call.param("status"));
                    owner.put("reason", call.param("reason"));
                    owner.put("remark", call.param("remark"));
                    owner.put("complete_date", call.param("status").equals(COMPLETE) ? now() : "");
                }
                settle(task);
            });
            JSONObject task = store.get("tasks", call.param("task_id"));
            if (task != null) {
                // The task's creator and followers, but the one who acted, are told, with a feed item each; the app
                // shows a completion only to the users named in show_notice_uids.
                JSONArray told = new JSONArray();
                List<Object> people = new ArrayList<>(StubServer.array(task.get("followers")));
                people.add(0, task.getString("user_id"));
                people.stream().map(String::valueOf).distinct().filter(uid -> !uid.equals(me(call))).forEach(told::add);
                for (Object uid : told) {
                    Feeds.record(store, String.valueOf(uid), call.user, "task_notice", "task", "owner_statu", task.getString("id"),
                            task.getString("company_id"), task.getString("content"));
                    JSONObject params = new JSONObject(true);
                    params.put("msg_type", "owner_statu");
                    params.put("value", call.param("status"));
                    params.put("statu", call.param("status"));
                    params.put("show_notice_uids", told);
                    notice(server, String.valueOf(uid), call.user, task, task.getString("content"), params);
                }
            }
            return answer;
        });
        server.handle("changeOwnerProgressOrDuration", call -> {
            JSONObject answer = update(store, call, task -> {
                JSONObject owner = owner(task, call.param("owner_id").isEmpty() ? me(call) : call.param("owner_id"));
                if (owner != null) {
                    // the owner's progress, his hours (duration, in minutes) or both, as the call gives them
                    for (String field : new String[] {"progress", "duration"}) {
                        if (!call.param(field).isEmpty()) {
                            owner.put(field, call.param(field));
                        }
                    }
                    owner.put("remark", call.param("remark"));
                }
            });
            answer.remove("data");
            answer.put("server_time", String.valueOf(System.currentTimeMillis() / 1000));
            return answer;
        });
        // A repeat set or cleared on the task's page ("no_cycle" or "" clears it); is_cycle follows the type.
        StubServer.Handler cycle = call -> update(store, call, task -> {
            task.put("cycle_type", call.param("cycle_type").equals("no_cycle") ? "" : call.param("cycle_type"));
            if (call.params.containsKey("cycle_end")) {
                task.put("cycle_end", call.param("cycle_end"));
            }
            task.put("is_cycle", repeats(task.getString("cycle_type")));
        });
        server.handle("changeTaskCycleDate", cycle);
        server.handle("updateCycle", cycle);
        server.handle("modifyTaskResource", call -> update(store, call, task -> {
            // Each resource keeps its length at its own place: a removed one takes its length along, an added one goes last with its own.
            edit(task, "resource", "", false);
            edit(task, "resource_length", "", false);
            JSONArray resources = task.getJSONArray("resource");
            JSONArray lengths = task.getJSONArray("resource_length");
            List<String> values = Routes.split(call.param("resource"));
            List<String> added = Routes.split(call.param("resource_length"));
            for (int i = 0; i < values.size(); i++) {
                int place = resources.indexOf(values.get(i));
                if (place >= 0) {
                    resources.remove(place);
                    if (place < lengths.size()) {
                        lengths.remove(place);
                    }
                }
                if (Boolean.parseBoolean(call.param("add"))) {
                    resources.add(values.get(i));
                    lengths.add(i < added.size() ? added.get(i) : "0");
                }
            }
        }));
        server.handle("modifyTaskFile", call -> update(store, call, task -> {
            edit(task, "file_ids", call.param("file_id"), Boolean.parseBoolean(call.param("add")));
            files(store, task);
        }));
        server.handle("addSubtask", call -> update(store, call, task -> {
            JSONObject sub = new JSONObject(true);
            sub.put("id", Store.newId());
            sub.put("content", call.param("content"));
            sub.put("statu", NORMAL);
            sub.put("created", Store.stamp());
            JSONArray subs = StubServer.array(task.get("subtasks"));
            subs.add(sub);
            task.put("subtasks", subs);
        }));
        server.handle("updateSubtask", call -> subtask(store, call, (subs, sub) -> sub.put(call.param("field"), call.param("value"))));
        server.handle("deleteSubtask", call -> subtask(store, call, (subs, sub) -> subs.remove(sub)));
        server.handle("addTaskComment", call -> {
            // Kept by the route table's comment operation, then pushed to the task's people.
            JSONObject answer = server.routes.handle(call);
            JSONObject task = store.get("tasks", call.param("task_id"));
            if (task != null && answer.containsKey("data")) {
                JSONObject message = new JSONObject(true);
                message.put("type", "task_notice");
                message.put("mid", answer.getJSONObject("data").getString("id"));
                message.put("from", me(call));
                message.put("nickname", call.user.getString("nickname"));
                message.put("avatar", call.user.getString("avatar"));
                message.put("content", call.param("content"));
                message.put("time", System.currentTimeMillis());
                JSONObject params = new JSONObject(true);
                params.put("msg_type", call.param("type"));
                params.put("identify_id", task.getString("id"));
                params.put("company_id", task.getString("company_id"));
                params.put("task_id", task.getString("id"));
                for (String field : new String[] {"file_url", "width", "height", "length"}) {
                    params.put(field, call.param(field));
                }
                message.put("task_id", task.getString("id"));
                message.put("params", params);
                List<String> people = new ArrayList<>();
                people.add(task.getString("user_id"));
                StubServer.array(task.get("owners")).forEach(o -> people.add(((JSONObject) o).getString("user_id")));
                StubServer.array(task.get("followers")).forEach(f -> people.add(String.valueOf(f)));
                people.stream().distinct().filter(uid -> !uid.equals(me(call))).forEach(uid -> server.gateway.push(uid, "onChat", message));
            }
            return answer;
        });
        server.handle("getTaskOwnerTimes", call -> {
            JSONObject task = store.get("tasks", call.param("task_id"));
            JSONArray times = new JSONArray();
            for (Object o : task == null ? new JSONArray() : task.getJSONArray("owners")) {
                JSONObject time = new JSONObject(true);
                time.put("user_id", ((JSONObject) o).getString("user_id"));
                time.put("time", ((JSONObject) o).getString("complete_date"));
                times.add(time);
            }
            return StubServer.success(times);
        });
        server.handle("voteTask", call -> {
            JSONObject task = store.get("tasks", call.param("task_id"));
            if (task == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONObject votes = task.getJSONObject("votes") == null ? new JSONObject(true) : task.getJSONObject("votes");
            votes.put(me(call), call.param("vote_type"));
            task.put("votes", votes);
            store.put("tasks", task);
            JSONObject data = new JSONObject(true);
            data.put("voters_cnt", String.valueOf(votes.values().stream().filter("task_vote_up"::equals).count()));
            data.put("middlers_cnt", String.valueOf(votes.values().stream().filter("task_vote_middle"::equals).count()));
            data.put("downers_cnt", String.valueOf(votes.values().stream().filter("task_vote_down"::equals).count()));
            // The worker is told by a private task notice, which the app keeps in their chat (p2p_msg).
            JSONObject params = new JSONObject(true);
            params.put("msg_type", call.param("vote_type"));
            params.put("task_id", task.getString("id"));
            params.put("identify_id", task.getString("id"));
            params.put("task_title", task.getString("content"));
            JSONObject message = Chats.message(call, "task_notice", call.user.getString("nickname") + "对任务" + task.getString("content"), params,
                    true, "", call.param("member_id"));
            message.put("task_id", task.getString("id"));
            server.gateway.deliver(message, me(call));
            data.put("p2p_msg", message);
            return StubServer.success(data);
        });
        server.handle("getGroupCount", call -> counts(store, call, t -> call.param("target_id").equals(t.getString("from_group_id"))
                || between(me(call), call.param("target_id").replaceFirst("^p2p_", "")).test(t), call.param("target_id")));
        server.handle("getP2pTaskCount", call -> counts(store, call, between(me(call), call.param("peer_id")), null));
        server.handle("getTaskCountByP2PUid", call -> counts(store, call, between(me(call), call.param("peer_id")), null));
        server.handle("getGroupProjectAndTaskCount", call -> counts(store, call, t -> call.param("group_id").equals(t.getString("from_group_id")), call.param("group_id")));
        server.handle("getWorkPlanTaskCount", call -> counts(store, call, t -> call.param("work_plan_id").equals(t.getString("workplan_id")), null));
        server.handle("getP2PTaskCount", call -> {
            JSONArray counts = new JSONArray();
            for (String uid : Routes.split(call.param("user_ids"))) {
                JSONObject count = new JSONObject(true);
                count.put("user_id", uid);
                count.put("expire_count", String.valueOf(visible(store, call).stream().filter(t -> isOwner(t, uid) && expired(t)).count()));
                counts.add(count);
            }
            return StubServer.success(counts);
        });
        server.handle("getCompletedTaskCount", call -> StubServer.success(String.valueOf(
                visible(store, call).stream().filter(t -> COMPLETE.equals(statu(owner(t, me(call))))).count())));

        server.handle("getUserAnalysisResult", call -> {
            List<JSONObject> tasks = visible(store, call);
            JSONObject data = figures(tasks, me(call));
            long assigned = tasks.stream().filter(t -> me(call).equals(t.getString("user_id"))).count();
            data.put("assign_task_count", String.valueOf(assigned));
            data.put("self_task_count", data.getString("total_count"));
            data.put("refresh_time", System.currentTimeMillis());
            // the score of each of the last seven days, by his tasks that end that day, today's first; the bounds of its grades
            JSONArray scores = new JSONArray();
            for (int i = 0; i < 7; i++) {
                JSONObject score = new JSONObject(true);
                score.put("today_score", figures(ending(tasks, LocalDate.now().minusDays(i), LocalDate.now().minusDays(i - 1)), me(call))
                        .getString("score"));
                score.put("dayis", LocalDate.now().minusDays(i).toString());
                scores.add(score);
            }
            data.put("scores", scores);
            data.put("today_score", scores.getJSONObject(0).getString("today_score"));
            data.putAll(level());
            return StubServer.success(data);
        });
        StubServer.Handler groupAnalysis = call -> {
            // The asked figure (period: complete_count, score, progress …) of the group's members, or of owner_id, over
            // their tasks that end in each period (date_key: day, month, else the week from Monday), newest first, for
            // as many periods as days asks; the summary of all their tasks; the level that grades a score.
            List<String> people = new ArrayList<>();
            for (Object uid : call.param("owner_id").isEmpty() ? groupMembers(store, call.param("group_id")) : Companies.list(call.param("owner_id"))) {
                people.add(String.valueOf(uid));
            }
            List<JSONObject> tasks = visible(store, call);
            JSONArray items = new JSONArray();
            LocalDate today = LocalDate.now();
            for (int i = 0; i < Math.max(1, Routes.number(call.param("days"), 30)); i++) {
                LocalDate from = call.param("date_key").equals("day") ? today.minusDays(i)
                        : call.param("date_key").equals("month") ? today.withDayOfMonth(1).minusMonths(i) : today.with(DayOfWeek.MONDAY).minusWeeks(i);
                LocalDate to = call.param("date_key").equals("day") ? from.plusDays(1) : call.param("date_key").equals("month") ? from.plusMonths(1) : from.plusWeeks(1);
                String figure = figures(ending(tasks, from, to), people).getString(call.param("period").isEmpty() ? "score" : call.param("period"));
                items.add(figure == null ? "0" : figure);
            }
            JSONObject data = new JSONObject(true);
            data.put("summary", figures(tasks, people));
            data.put("items", items);
            data.put("level", level());
            return StubServer.success(data);
        };
        server.handle("getGroupAnalysis", groupAnalysis);
        server.handle("getGroupUserAnalysis", groupAnalysis);
        server.handle("getGroupUserAnalysisSort", call -> {
            List<JSONObject> items = new ArrayList<>();
            for (Object uid : groupMembers(store, call.param("group_id"))) {
                JSONObject item = figures(visible(store, call), String.valueOf(uid));
                item.put("user_id", uid);
                items.add(item);
            }
            String sort = call.param("sort_field").isEmpty() ? "score" : call.param("sort_field");
            items.sort((a, b) -> Double.compare(b.getDoubleValue(sort), a.getDoubleValue(sort)));
            JSONObject data = new JSONObject(true);
            data.put("items", items);
            return StubServer.success(data);
        });
        server.handle("getGroupTopList", call -> {
            List<JSONObject> items = new ArrayList<>();
            for (Object uid : groupMembers(store, call.param("group_id"))) {
                JSONObject item = figures(visible(store, call), String.valueOf(uid));
                item.put("uids", Companies.list(String.valueOf(uid)));
                items.add(item);
            }
            JSONObject data = new JSONObject(true);
            for (String field : new String[] {"complete_count", "score", "progress"}) {
                items.sort((a, b) -> Double.compare(b.getDoubleValue(field), a.getDoubleValue(field)));
                data.put("top_" + field, items.isEmpty() ? null : items.get(0));
                data.put("down_" + field, items.isEmpty() ? null : items.get(items.size() - 1));
            }
            return StubServer.success(data);
        });

        server.handle("submitLocation", call -> {
            stopWork(server, call);
            JSONObject work = Routes.stamp(new JSONObject(true), call);
            work.put("task_id", call.param("task_id"));
            work.put("content", call.param("content"));
            work.put("timer", call.param("timer"));
            work.put("location", call.param("address"));
            work.put("lat", call.param("lat"));
            work.put("lng", call.param("lng"));
            work.put("from", "android");
            work.put("start_time", String.valueOf(System.currentTimeMillis() / 1000));
            work.put("end_time", "");
            store.put("work_sessions", work);
            pushWork(server, work, "start_work");
            return withServerTime(StubServer.success(shown(work)));
        });
        server.handle("checkOutWork", call -> withServerTime(StubServer.success(shown(stopWork(server, call)))));
        server.handle("getCount", call -> withServerTime(StubServer.success(shown(openWork(store, me(call))))));
        StubServer.Handler board = call -> {
            JSONObject data = new JSONObject(true);
            JSONObject company = store.get("companies", call.companyId);
            data.put("group", company == null ? null : Companies.tree(store, store.get("groups", company.getString("root_group"))));
            JSONArray users = new JSONArray();
            JSONArray works = new JSONArray();
            List<JSONObject> visible = visible(store, call);
            for (Object uid : company == null ? new JSONArray() : StubServer.array(company.get("members"))) {
                JSONObject user = store.get("users", String.valueOf(uid));
                JSONObject work = openWork(store, String.valueOf(uid));
                if (user != null) {
                    users.add(Companies.groupUser(user, "", 0));
                }
                if (work != null) {
                    // Whether the caller may see the task worked on ("false": the board hides its name).
                    JSONObject shown = shown(work);
                    shown.put("can_view", String.valueOf(visible.stream().anyMatch(t -> t.getString("id").equals(work.getString("task_id")))));
                    // The caller's own vote on the task worked on, which locks the board's vote icons.
                    JSONObject task = store.get("tasks", work.getString("task_id"));
                    JSONObject votes = task == null ? null : task.getJSONObject("votes");
                    shown.put("vote_click_type", votes == null || votes.getString(me(call)) == null ? "" : votes.getString(me(call)));
                    works.add(shown);
                }
            }
            data.put("users", users);
            data.put("works", works);
            return withServerTime(StubServer.success(data));
        };
        server.handle("getTeamWorking", board);
        server.handle("getWorkBoard", board);
        server.handle("getTeamWorkingCount", call -> {
            long now = System.currentTimeMillis() / 1000;
            long working = 0;
            // Today, this week (from Monday, as the app's month calendar sets its weeks) and this month, on the
            // server's calendar; a session counts in each for its part since the period began.
            ZoneId zone = ZoneId.systemDefault();
            LocalDate today = LocalDate.now(zone);
            long[] starts = {today.atStartOfDay(zone).toEpochSecond(), today.with(DayOfWeek.MONDAY).atStartOfDay(zone).toEpochSecond(),
                    today.withDayOfMonth(1).atStartOfDay(zone).toEpochSecond()};
            long[] minutes = new long[3];
            for (JSONObject work : store.all("work_sessions")) {
                if (!call.companyId.equals(work.getString("company_id"))) {
                    continue;
                }
                long start = work.getLongValue("start_time");
                long end = work.getString("end_time").isEmpty() ? now : work.getLongValue("end_time");
                working += work.getString("end_time").isEmpty() ? 1 : 0;
                for (int i = 0; i < 3; i++) {
                    minutes[i] += me(call).equals(work.getString("user_id")) ? Math.max(0, end - Math.max(start, starts[i])) / 60 : 0;
                }
            }
            // The caller's hours (the app shows them with "h"), and today's in minutes.
            JSONObject data = new JSONObject(true);
            data.put("working_count", String.valueOf(working));
            data.put("today", hours(minutes[0]));
            data.put("thisWeek", hours(minutes[1]));
            data.put("thisMonth", hours(minutes[2]));
            data.put("min_hour", String.valueOf(minutes[0]));
            return StubServer.success(data);
        });
    }

    private interface Change {
        void apply(JSONObject task);
    }

    private interface SubChange {
        void apply(JSONArray subtasks, JSONObject subtask);
    }

    /** Minutes as hours with one decimal, e.g. 90 gives "1.5". */
    static String hours(long minutes) {
        return String.valueOf(minutes / 60) + "." + (minutes % 60) / 6;
    }

    /** is_cycle for a repeat type: "1" but for none ("", "0"). */
    private static String repeats(String cycleType) {
        return cycleType.isEmpty() || cycleType.equals("0") ? "0" : "1";
    }

    static String me(StubServer.Call call) {
        return call.user.getString("id");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static JSONObject create(StubServer server, StubServer.Call call, String parentId) {
        Store store = server.store;
        JSONObject task = Routes.stamp(new JSONObject(true), call);
        for (String field : new String[] {"content", "content_rich", "source_type", "from_group_id", "customer_id", "end_date",
                "start_date", "schedule_duration", "level", "project_id", "visible", "notice_set", "cycle_type", "cycle_end", "workplan_id"}) {
            task.put(field, call.param(field));
        }
        // A customer's task comes with the customer in the group's place.
        if (task.getString("source_type").equals("customer_id") && task.getString("customer_id").isEmpty()) {
            task.put("customer_id", task.getString("from_group_id"));
            task.put("from_group_id", "");
        }
        for (String field : new String[] {"resource", "resource_length", "file_ids"}) {
            task.put(field, new JSONArray(new ArrayList<Object>(Routes.split(call.param(field)))));
        }
        task.put("parent_id", parentId);
        task.put("is_cycle", repeats(call.param("cycle_type")));
        task.put("owners", new JSONArray());
        for (String uid : Routes.split(call.param("owner_user_ids"))) {
            addOwner(store, task, uid, me(call));
        }
        task.put("followers", new JSONArray(new ArrayList<Object>(Routes.split(call.param("follower_user_ids")))));
        task.put("subtasks", new JSONArray());
        files(store, task);
        settle(task);
        store.put("tasks", task);
        given(server, call, task, Routes.split(call.param("owner_user_ids")));
        if (!parentId.isEmpty()) {
            JSONObject parent = store.get("tasks", parentId);
            if (parent != null) {
                JSONArray children = StubServer.array(parent.get("child_ids"));
                children.add(task.getString("id"));
                parent.put("child_ids", children);
                store.put("tasks", parent);
            }
        }
        // The subtasks written with it (the new-task screen's): each a task under it with its own owners, in the
        // task's group, customer and project unless it names its own.
        for (Object item : StubServer.array(Routes.value(call.param("subtasks")))) {
            StubServer.Call sub = new StubServer.Call();
            sub.action = call.action;
            sub.user = call.user;
            sub.companyId = call.companyId;
            if (item instanceof JSONObject) {
                ((JSONObject) item).forEach((field, value) -> sub.params.put(field, value == null ? "" : String.valueOf(value)));
            } else {
                sub.params.put("content", String.valueOf(item));
            }
            sub.params.putIfAbsent("file_ids", sub.param("file_id"));
            for (String field : new String[] {"source_type", "from_group_id", "customer_id", "project_id", "visible", "workplan_id"}) {
                if (sub.param(field).isEmpty()) {
                    sub.params.put(field, task.getString(field));
                }
            }
            create(server, sub, task.getString("id"));
        }
        willEnd(server);
        return StubServer.success(detail(store, store.get("tasks", task.getString("id"))));
    }

    /** Adds the user as an owner, recording who added them (who_add), unless already one. */
    private static void addOwner(Store store, JSONObject task, String uid, String by) {
        JSONObject user = store.get("users", uid);
        if (user != null && owner(task, uid) == null) {
            JSONObject owner = Companies.groupUser(user, task.getString("from_group_id"), 0);
            owner.put("statu", NORMAL);
            owner.put("complete_date", "");
            owner.put("who_add", by);
            task.getJSONArray("owners").add(owner);
        }
    }

    static JSONObject owner(JSONObject task, String uid) {
        for (Object o : StubServer.array(task.get("owners"))) {
            if (uid.equals(((JSONObject) o).getString("user_id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static String statu(JSONObject owner) {
        return owner == null ? "" : owner.getString("statu");
    }

    static boolean isOwner(JSONObject task, String uid) {
        return owner(task, uid) != null;
    }

    /** The task is complete when each owner is. */
    private static void settle(JSONObject task) {
        JSONArray owners = StubServer.array(task.get("owners"));
        boolean done = !owners.isEmpty() && owners.stream().allMatch(o -> COMPLETE.equals(((JSONObject) o).getString("statu")));
        task.put("statu", done ? COMPLETE : expired(task) ? "1-expire" : NORMAL);
        task.put("complete_date", done ? now() : "");
    }

    static boolean expired(JSONObject task) {
        String end = task.getString("end_date");
        return end != null && !end.isEmpty() && !COMPLETE.equals(task.getString("statu")) && end.compareTo(now()) < 0;
    }

    private static boolean done(JSONObject task) {
        return COMPLETE.equals(task.getString("statu"));
    }

    /** The files the task's file_ids name. */
    private static void files(Store store, JSONObject task) {
        JSONArray files = new JSONArray();
        for (Object id : StubServer.array(task.get("file_ids"))) {
            JSONObject file = store.get("group_files", String.valueOf(id));
            if (file != null) {
                files.add(file);
            }
        }
        task.put("files", files);
    }

    /** Adds or removes the '|'-joined values in the task's array field. */
    private static void edit(JSONObject task, String field, String values, boolean add) {
        JSONArray array = task.get(field) instanceof String ? new JSONArray(new ArrayList<Object>(Routes.split(task.getString(field))))
                : StubServer.array(task.get(field));
        for (String value : Routes.split(values)) {
            array.remove(value);
            if (add) {
                array.add(value);
            }
        }
        task.put(field, array);
    }

    /** The task as the lists show it: its arrays as arrays, its project's title. */
    static JSONObject view(Store store, JSONObject task) {
        JSONObject view = task.clone();
        for (String field : new String[] {"resource", "resource_length"}) {
            if (view.get(field) instanceof String) {
                view.put(field, new JSONArray(new ArrayList<Object>(Routes.split(view.getString(field)))));
            }
        }
        if (!done(task)) {
            view.put("statu", expired(task) ? "1-expire" : NORMAL);
        }
        JSONObject project = store.get("projects", task.getString("project_id"));
        view.put("project_title", project == null ? "" : project.getString("title"));
        view.put("end_date_normal", task.getString("end_date"));
        view.put("can_view", "1");
        view.remove("votes");
        return view;
    }

    private static JSONObject detail(Store store, JSONObject task) {
        JSONObject view = view(store, task);
        view.put("project", store.get("projects", task.getString("project_id")));
        JSONObject group = store.get("groups", task.getString("from_group_id"));
        view.put("from_group_name", group == null ? "" : group.getString("group_name"));
        view.put("parent_task", task.getString("parent_id").isEmpty() ? null : store.get("tasks", task.getString("parent_id")));
        // Its subtasks: the items written in it, then the tasks made under it.
        JSONArray subs = new JSONArray(new ArrayList<Object>(StubServer.array(task.get("subtasks"))));
        for (Object id : StubServer.array(task.get("child_ids"))) {
            JSONObject child = store.get("tasks", String.valueOf(id));
            if (child != null) {
                subs.add(view(store, child));
            }
        }
        view.put("subtasks", subs);
        // The comments as the chat-like feed that the task's page shows, newest first (the page turns them over).
        JSONArray feeds = new JSONArray();
        JSONArray comments = StubServer.array(task.get("comments"));
        for (int i = comments.size() - 1; i >= 0; i--) {
            JSONObject comment = comments.getJSONObject(i);
            JSONObject feed = new JSONObject(true);
            feed.put("mid", comment.getString("id"));
            feed.put("from", comment.getString("user_id"));
            feed.put("nickname", comment.getString("nickname"));
            feed.put("avatar", comment.getString("avatar"));
            feed.put("content", comment.getString("content"));
            feed.put("time", Store.millis(comment.getString("created")));
            feed.put("modified", comment.getString("created"));
            feed.put("type", "task_notice");
            JSONObject params = new JSONObject(true);
            params.put("msg_type", comment.getString("type"));
            params.put("identify_id", "task_" + task.getString("id"));
            for (String field : new String[] {"file_url", "width", "height", "length"}) {
                params.put(field, comment.getString(field));
            }
            feed.put("params", params);
            feeds.add(feed);
        }
        view.put("feeds", feeds);
        view.remove("comments");
        return view;
    }

    /** The company's tasks that the caller may see: all but the invisible ones of others. */
    static List<JSONObject> visible(Store store, StubServer.Call call) {
        List<JSONObject> tasks = new ArrayList<>();
        for (JSONObject task : store.all("tasks")) {
            if (call.companyId.equals(task.getString("company_id")) && (!"0".equals(task.getString("visible"))
                    || me(call).equals(task.getString("user_id")) || isOwner(task, me(call))
                    || StubServer.array(task.get("followers")).contains(me(call)))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private static Predicate<JSONObject> between(String me, String peer) {
        return t -> me.equals(t.getString("user_id")) && isOwner(t, peer) || peer.equals(t.getString("user_id")) && isOwner(t, me);
    }

    /** A list of tasks: completed=true keeps the done ones, uncompleted=true the others. */
    private static JSONObject tasks(Store store, StubServer.Call call, Predicate<JSONObject> filter) {
        boolean completed = Boolean.parseBoolean(call.param("completed"));
        boolean uncompleted = Boolean.parseBoolean(call.param("uncompleted"));
        List<JSONObject> found = new ArrayList<>();
        long complete = 0;
        for (JSONObject task : visible(store, call)) {
            if (filter.test(task)) {
                complete += done(task) ? 1 : 0;
                if (completed == uncompleted || done(task) == completed) {
                    found.add(view(store, task));
                }
            }
        }
        JSONObject answer = Routes.listAnswer(found, call, null, null);
        answer.put("complete_count", String.valueOf(complete));
        answer.put("total_count", String.valueOf(answer.getIntValue("total_count")));
        return answer;
    }

    private static JSONObject counts(Store store, StubServer.Call call, Predicate<JSONObject> filter, String groupId) {
        JSONObject data = new JSONObject(true);
        List<JSONObject> tasks = visible(store, call);
        data.put("task_count", String.valueOf(tasks.stream().filter(filter).filter(t -> !done(t)).count()));
        data.put("complete_count", String.valueOf(tasks.stream().filter(filter).filter(Tasks::done).count()));
        data.put("expire_count", String.valueOf(tasks.stream().filter(filter).filter(Tasks::expired).count()));
        long projects = 0;
        long archived = 0;
        for (JSONObject project : store.all("projects")) {
            if (groupId != null && groupId.equals(project.getString("from_group_id"))) {
                archived += "1".equals(project.getString("is_archive")) ? 1 : 0;
                projects += "1".equals(project.getString("is_archive")) ? 0 : 1;
            }
        }
        data.put("project_count", String.valueOf(projects));
        data.put("archive_count", String.valueOf(archived));
        return StubServer.success(data);
    }

    /** The owner's figures over the tasks: counts, on time or late, and a score (percent on time). */
    private static JSONObject figures(List<JSONObject> tasks, String uid) {
        long total = 0;
        long complete = 0;
        long onTime = 0;
        long today = 0;
        long progressed = 0;
        String day = now().substring(0, 10);
        for (JSONObject task : tasks) {
            JSONObject owner = owner(task, uid);
            if (owner == null) {
                continue;
            }
            total++;
            progressed += COMPLETE.equals(owner.getString("statu")) ? 100 : Routes.number(String.valueOf(owner.get("progress")), 0);
            if (COMPLETE.equals(owner.getString("statu"))) {
                complete++;
                String end = task.getString("end_date");
                onTime += end == null || end.isEmpty() || owner.getString("complete_date").compareTo(end) <= 0 ? 1 : 0;
                today += owner.getString("complete_date").startsWith(day) ? 1 : 0;
            }
        }
        JSONObject figures = new JSONObject(true);
        figures.put("total_count", String.valueOf(total));
        figures.put("complete_count", String.valueOf(complete));
        figures.put("total_complete_count", String.valueOf(complete));
        figures.put("not_complete_count", String.valueOf(total - complete));
        figures.put("on_time_count", String.valueOf(onTime));
        figures.put("after_time_count", String.valueOf(complete - onTime));
        figures.put("today_count", String.valueOf(today));
        figures.put("score", String.valueOf(total == 0 ? 0 : onTime * 100 / total));
        figures.put("progress", String.valueOf(total == 0 ? 0 : complete * 100 / total));
        // the share of his tasks' work that is done, by the progress each owner gives (a completed task is all done)
        figures.put("percent", String.valueOf(total == 0 ? 0 : progressed / total));
        return figures;
    }

    /** The tasks that end (with no end, were made) on a day from the first up to the last, which is left out. */
    private static List<JSONObject> ending(List<JSONObject> tasks, LocalDate from, LocalDate to) {
        List<JSONObject> ending = new ArrayList<>();
        for (JSONObject task : tasks) {
            String end = task.getString("end_date") == null || task.getString("end_date").isEmpty() ? task.getString("created") : task.getString("end_date");
            if (end.substring(0, 10).compareTo(from.toString()) >= 0 && end.substring(0, 10).compareTo(to.toString()) < 0) {
                ending.add(task);
            }
        }
        return ending;
    }

    /** The bounds of a score's grades. */
    private static JSONObject level() {
        JSONObject level = new JSONObject(true);
        for (String[] grade : new String[][] {{"perfect", "80", "100"}, {"good", "60", "80"}, {"bad", "0", "60"}}) {
            level.put(grade[0] + "_min", grade[1]);
            level.put(grade[0] + "_max", grade[2]);
        }
        return level;
    }

    /** The figures of the people's tasks together, as figures() counts one person's. */
    private static JSONObject figures(List<JSONObject> tasks, List<String> people) {
        JSONObject sum = new JSONObject(true);
        long progressed = 0;
        for (String uid : people) {
            JSONObject one = figures(tasks, uid);
            progressed += one.getLongValue("percent") * one.getLongValue("total_count");
            one.forEach((name, value) -> sum.put(name, String.valueOf(sum.getLongValue(name) + Long.parseLong(String.valueOf(value)))));
        }
        long total = sum.getLongValue("total_count");
        sum.put("percent", String.valueOf(total == 0 ? 0 : progressed / total));
        sum.put("score", String.valueOf(total == 0 ? 0 : sum.getLongValue("on_time_count") * 100 / total));
        sum.put("progress", String.valueOf(total == 0 ? 0 : sum.getLongValue("complete_count") * 100 / total));
        return sum;
    }

    private static JSONArray groupMembers(Store store, String groupId) {
        JSONObject group = store.get("groups", groupId);
        return group == null ? new JSONArray() : StubServer.array(group.get("users"));
    }

    private static JSONObject update(Store store, StubServer.Call call, Change change) {
        JSONObject task = store.get("tasks", call.param("task_id"));
        if (task == null) {
            return StubServer.failure("ERROR_BE_DELETED");
        }
        change.apply(task);
        return StubServer.success(view(store, store.put("tasks", task)));
    }

    private static JSONObject subtask(Store store, StubServer.Call call, SubChange change) {
        for (JSONObject task : store.all("tasks")) {
            JSONArray subs = StubServer.array(task.get("subtasks"));
            for (Object sub : subs) {
                if (call.param("subtask_id").equals(((JSONObject) sub).getString("id"))) {
                    change.apply(subs, (JSONObject) sub);
                    task.put("subtasks", subs);
                    return StubServer.success(view(store, store.put("tasks", task)));
                }
            }
        }
        return StubServer.failure("ERROR_BE_DELETED");
    }

    /** Owners of a task (or, for the CRM screens that use the same call, of a customer). */
    private static JSONObject owners(StubServer server, StubServer.Call call, String ids, boolean replace) {
        Store store = server.store;
        JSONObject customer = store.get("tasks", call.param("task_id")) == null ? store.get("customers", call.param("task_id")) : null;
        if (customer != null) {
            return setIds(store, "customers", customer, "owner_uids", ids, replace);
        }
        List<String> added = new ArrayList<>();
        JSONObject answer = update(store, call, task -> {
            List<String> wanted = Routes.split(ids);
            if (replace) {
                task.getJSONArray("owners").removeIf(o -> !wanted.contains(((JSONObject) o).getString("user_id")));
            }
            for (String uid : wanted) {
                if (!isOwner(task, uid)) {
                    added.add(uid);
                }
                addOwner(store, task, uid, me(call));
            }
            settle(task);
        });
        JSONObject task = store.get("tasks", call.param("task_id"));
        if (task != null) {
            given(server, call, task, added);
        }
        return answer;
    }

    /** The task's new owners, but the one who gave it, get a feed item and a task notice each. */
    private static void given(StubServer server, StubServer.Call call, JSONObject task, List<String> owners) {
        for (String uid : owners) {
            if (uid.equals(me(call)) || !isOwner(task, uid)) {
                continue;
            }
            Feeds.record(server.store, uid, call.user, "task_notice", "task", "add_owner", task.getString("id"),
                    task.getString("company_id"), task.getString("content"));
            JSONObject params = new JSONObject(true);
            params.put("msg_type", "add_owner");
            notice(server, uid, call.user, task, task.getString("content"), params);
        }
    }

    /**
     * A task notice pushed to the user as the app's gateway messages carry it: the task's bare id (which the
     * notification opens), the text it shows, who acted (none for the back end's own) and the params by name.
     */
    private static void notice(StubServer server, String uid, JSONObject from, JSONObject task, String content, JSONObject params) {
        JSONObject message = new JSONObject(true);
        message.put("type", "task_notice");
        message.put("mid", Store.newId());
        message.put("time", System.currentTimeMillis());
        message.put("from", from == null ? "" : from.getString("id"));
        message.put("nickname", from == null ? "" : from.getString("nickname"));
        message.put("task_id", task.getString("id"));
        message.put("content", content);
        params.put("identify_id", task.getString("id"));
        params.put("company_id", task.getString("company_id"));
        params.put("task_id", task.getString("id"));
        message.put("params", params);
        server.gateway.push(uid, "onChat", message);
    }

    /**
     * Each owner who hasn't completed a task that ends within the next half hour is told once for that end
     * (task_will_end), with a feed item; a task's new end is told again.
     */
    static void willEnd(StubServer server) {
        synchronized (server.store) {
            long now = System.currentTimeMillis();
            for (JSONObject task : server.store.all("tasks")) {
                String end = task.getString("end_date");
                long at;
                try {
                    at = end == null || end.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(end).getTime();
                } catch (java.text.ParseException e) {
                    at = 0;
                }
                if (done(task) || at < now || at - now > 30 * 60 * 1000 || end.equals(task.getString("will_end_told"))) {
                    continue;
                }
                String content = "任务即将到期: " + task.getString("content");
                for (Object o : StubServer.array(task.get("owners"))) {
                    JSONObject owner = (JSONObject) o;
                    if (!COMPLETE.equals(owner.getString("statu"))) {
                        Feeds.record(server.store, owner.getString("user_id"), "", "task_notice", "task", "task_will_end",
                                task.getString("id"), task.getString("company_id"), content);
                        JSONObject params = new JSONObject(true);
                        params.put("msg_type", "task_will_end");
                        notice(server, owner.getString("user_id"), null, task, content, params);
                    }
                }
                task.put("will_end_told", end);
                server.store.put("tasks", task);
            }
        }
    }

    private static JSONObject followers(Store store, StubServer.Call call, String ids, boolean replace) {
        JSONObject task = store.get("tasks", call.param("task_id"));
        JSONObject customer = task == null ? store.get("customers", call.param("task_id")) : null;
        if (customer != null) {
            return setIds(store, "customers", customer, "follower_uids", ids, replace);
        }
        return task == null ? StubServer.failure("ERROR_BE_DELETED") : setIds(store, "tasks", task, "followers", ids, replace);
    }

    private static JSONObject setIds(Store store, String collection, JSONObject doc, String field, String ids, boolean replace) {
        JSONArray array = replace ? new JSONArray() : StubServer.array(doc.get(field));
        for (String id : Routes.split(ids)) {
            if (!array.contains(id)) {
                array.add(id);
            }
        }
        doc.put(field, array);
        return StubServer.success(store.put(collection, doc));
    }

    private static JSONObject openWork(Store store, String uid) {
        for (JSONObject work : store.all("work_sessions")) {
            if (uid.equals(work.getString("user_id")) && work.getString("end_time").isEmpty()) {
                return work;
            }
        }
        return null;
    }

    private static JSONObject stopWork(StubServer server, StubServer.Call call) {
        JSONObject work = openWork(server.store, me(call));
        if (work != null) {
            work.put("end_time", String.valueOf(System.currentTimeMillis() / 1000));
            server.store.put("work_sessions", work);
            pushWork(server, work, "stop_work");
        }
        return work;
    }

    private static void pushWork(StubServer server, JSONObject work, String msgType) {
        JSONObject message = new JSONObject(true);
        message.put("type", "working_notice");
        message.put("mid", Store.newId());
        message.put("time", System.currentTimeMillis());
        JSONObject params = shown(work);
        params.put("msg_type", msgType);
        params.put("server_time", String.valueOf(System.currentTimeMillis() / 1000));
        message.put("params", params);
        server.gateway.push(work.getString("user_id"), "onChat", message);
    }

    /**
     * A work session as the app reads it: its id is the id of the task worked on, which the work board and the
     * task's timer open, and which the app sends back to stop it (one open session per user).
     */
    private static JSONObject shown(JSONObject work) {
        JSONObject shown = work == null ? null : work.clone();
        if (shown != null) {
            shown.put("id", work.getString("task_id"));
        }
        return shown;
    }

    private static JSONObject withServerTime(JSONObject answer) {
        answer.put("server_time", String.valueOf(System.currentTimeMillis() / 1000));
        return answer;
    }
}
