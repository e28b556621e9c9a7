/*
 * Replacement back end (stand-in for the app's server): companies, their members and managers,
 * join applications, departments and chat groups (a tree by parent_id; members in no department
 * are kept in the company's no-department group, group_special "no_group"), and the company sync that
 * the app runs after each log-in (company_info, groups_tree, the temp groups and the chats since a
 * time). A company is unpaid: each paid time it sends is a day already past, and no trial is given.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

class Companies {
    static void register(StubServer server) {
        Store store = server.store;
        StubServer.Handler createCompany = call -> {
            JSONObject company = new JSONObject(true);
            company.put("company_name", call.param("org_name"));
            company.put("company_logo", call.param("company_logo"));
            company.put("config_init", call.param("config_init").isEmpty() ? null : Routes.value(call.param("config_init")));
            company.put("creator_uid", call.user.getString("id"));
            company.put("creator_nickname", call.user.getString("nickname"));
            company.put("managers", list(call.user.getString("id")));
            company.put("members", new JSONArray());
            company.put("payed_level", "");
            company.put("payed_time", unpaid());
            JSONObject crm = new JSONObject(true);
            crm.put("group_id", "");
            crm.put("payed_level", "");
            crm.put("payed_time", unpaid());
            company.put("module_crm", crm);
            company.put("can_invite", "1");
            company.put("disable_trans", "0");
            company.put("atd_config", Folders.atdConfig());
            store.put("companies", company);
            company.put("company_id", company.getString("id"));
            company.put("show_id", String.valueOf(100000 + store.all("companies").size()));
            JSONObject root = newGroup(store, call, company.getString("id"), call.param("org_name"), "");
            company.put("root_group", root.getString("id"));
            store.put("companies", company);
            noDepartment(store, company);
            join(store, company, call.user.getString("id"));
            call.user.put("company_id", company.getString("id"));
            store.put("users", call.user);
            JSONObject data = new JSONObject(true);
            data.put("company_info", companyView(store, company, call.user.getString("id")));
            data.put("groups_tree", tree(store, store.get("groups", root.getString("id"))));
            JSONObject answer = StubServer.success(data);
            answer.put("jwt", server.issueJwt(call.user, company.getString("id")));
            return answer;
        };
        server.handle("createCompany", createCompany);
        // The demo account's company is made by the same code.
        server.handle("getDemoAccount", call -> Accounts.demoAccount(server, call, createCompany));
        server.handle("getUserCompanies", call -> {
            // The caller's companies, then those the caller applied to and waits for (is_apply "1").
            List<Object> ids = new ArrayList<>(StubServer.array(call.user.get("companies")));
            for (JSONObject apply : store.all("join_applies")) {
                if (apply.getString("user_id").equals(call.user.getString("id")) && apply.getString("state").equals("1")
                        && !ids.contains(apply.getString("company_id"))) {
                    ids.add(apply.getString("company_id"));
                }
            }
            JSONArray companies = new JSONArray();
            for (Object id : ids) {
                JSONObject company = store.get("companies", String.valueOf(id));
                if (company != null) {
                    companies.add(companyView(store, company, call.user.getString("id")));
                }
            }
            return StubServer.success(companies);
        });
        server.handle("searchCompanies", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject company : store.all("companies")) {
                if (company.getString("company_name").contains(call.param("keyword"))
                        || company.getString("show_id").equals(call.param("keyword"))) {
                    found.add(companyView(store, company, call.user.getString("id")));
                }
            }
            return Routes.listAnswer(found, call, "items", null);
        });
        server.handle("userApply", call -> {
            JSONObject company = store.get("companies", call.param("organization_id"));
            if (company == null) {
                return StubServer.failure("COMPANY_INFO_ERROR");
            }
            JSONObject apply = Routes.stamp(new JSONObject(true), call);
            apply.put("company_id", company.getString("id"));
            apply.put("msg", call.param("reason"));
            // The app's states: 1 pending, 2 agreed, 3 refused, 4 cancelled by the applicant.
            apply.put("state", "1");
            apply.put("handler_uid", "");
            Feeds.joinRequest(server, store.put("join_applies", apply));
            return StubServer.success(store.put("join_applies", apply));
        });
        server.handle("cancelApply", call -> {
            // The managers' list keeps it, as cancelled.
            for (JSONObject apply : store.all("join_applies")) {
                if (apply.getString("company_id").equals(call.param("organization_id"))
                        && apply.getString("user_id").equals(call.user.getString("id")) && apply.getString("state").equals("1")) {
                    apply.put("state", "4");
                    store.put("join_applies", apply);
                    Feeds.joinAnswered(server, apply);
                }
            }
            return StubServer.success(null);
        });
        server.handle("getJoinApplyList", call -> {
            JSONArray applies = new JSONArray();
            for (JSONObject apply : store.all("join_applies")) {
                if (apply.getString("company_id").equals(call.companyId)) {
                    applies.add(apply);
                }
            }
            return StubServer.success(applies);
        });
        server.handle("approveJoinApply", call -> {
            JSONObject apply = store.get("join_applies", call.param("apply_id"));
            JSONObject company = apply == null ? null : store.get("companies", apply.getString("company_id"));
            if (company == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            if (!managers(company).contains(call.user.getString("id"))) {
                return StubServer.failure("ERROR_NO_AUTHORITY");
            }
            // One already answered: 60039 agreed, 60040 refused (the app's codes).
            if (!apply.getString("state").equals("1")) {
                return StubServer.failure(apply.getString("state").equals("2") ? "60039"
                        : apply.getString("state").equals("3") ? "60040" : "ERROR_BE_DELETED");
            }
            apply.put("state", call.param("approve").equals("1") ? "2" : "3");
            apply.put("handler_uid", call.user.getString("id"));
            store.put("join_applies", apply);
            Feeds.joinAnswered(server, apply);
            JSONObject user = store.get("users", apply.getString("user_id"));
            JSONObject member = new JSONObject(true);
            member.put("user_id", user.getString("id"));
            member.put("nickname", user.getString("nickname"));
            member.put("avatar", user.getString("avatar"));
            if (call.param("approve").equals("1")) {
                join(store, company, apply.getString("user_id"));
            }
            return StubServer.success(member);
        });
        server.handle("setOrganizationManagers", call -> manage(store, call, call.param("user_ids")));
        server.handle("setOrCancelCompanyManager", call -> manage(store, call, call.param("manager_id")));
        StubServer.Handler delCompanyMember = call -> {
            JSONObject company = store.get("companies", call.companyId);
            if (company == null || !managers(company).contains(call.user.getString("id"))) {
                return StubServer.failure("ERROR_NO_AUTHORITY");
            }
            String member = call.param("member_id");
            StubServer.array(company.get("members")).remove(member);
            managers(company).remove(member);
            store.put("companies", company);
            for (JSONObject group : store.all("groups")) {
                if (company.getString("id").equals(group.getString("company_id")) && StubServer.array(group.get("users")).remove(member)) {
                    StubServer.array(group.get("admins")).remove(member);
                    store.put("groups", group);
                }
            }
            JSONObject user = store.get("users", member);
            if (user != null) {
                StubServer.array(user.get("companies")).remove(company.getString("id"));
                if (company.getString("id").equals(user.getString("company_id"))) {
                    user.put("company_id", "");
                }
                store.put("users", user);
            }
            return StubServer.success(null);
        };
        server.handle("delCompanyMember", delCompanyMember);
        StubServer.Handler memberInfo = call -> {
            JSONObject user = store.get("users", call.param("member_id"));
            JSONObject company = store.get("companies", call.companyId);
            if (user == null || company == null || !StubServer.array(company.get("members")).contains(user.getString("id"))) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONObject info = StubServer.profile(user);
            info.remove("token");
            info.put("user_id", user.getString("id"));
            // The phone the card offers to call: the sign-up phone, else the first bound one.
            JSONArray phones = StubServer.array(user.get("phones"));
            info.put("phoneno", user.getString("phone") != null ? user.getString("phone") : phones.isEmpty() ? "" : phones.getString(0));
            info.put("company_role", company.getString("creator_uid").equals(user.getString("id")) ? "2"
                    : managers(company).contains(user.getString("id")) ? "1" : "0");
            return StubServer.success(info);
        };
        server.handle("getCompanyUserInfo", memberInfo);
        server.handle("getMemberInfo", memberInfo);
        server.handle("getInviteUrl", call -> {
            JSONObject invite = Routes.stamp(new JSONObject(true), call);
            invite.put("group_id", call.param("group_id"));
            store.put("invites", invite);
            JSONObject data = new JSONObject(true);
            data.put("invite_url", server.baseUrl() + "invite/" + invite.getString("id"));
            return StubServer.success(data);
        });
        server.handle("getCompanyNewMsgHint", call -> {
            // Companies of the caller, other than the current one, with messages the caller hasn't read.
            JSONArray ids = new JSONArray();
            for (Object id : StubServer.array(call.user.get("companies"))) {
                if (!id.equals(call.companyId) && Chats.unread(store, call.user.getString("id"), String.valueOf(id)) > 0) {
                    ids.add(id);
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("company_ids", ids);
            data.put("clean_device", false);
            return StubServer.success(data);
        });
        server.handle("getCompanySyncInfo", call -> {
            JSONObject company = store.get("companies", call.companyId);
            String me = call.user.getString("id");
            if (company == null || !StubServer.array(company.get("members")).contains(me)) {
                return StubServer.failure("NOT_COMPANY_USER");
            }
            JSONObject answer = StubServer.success(null);
            sortNoDepartment(store, company);
            answer.put("company_info", companyView(store, company, me));
            answer.put("groups_tree", tree(store, store.get("groups", company.getString("root_group"))));
            answer.put("groups_version", version(store, company));
            JSONArray temps = new JSONArray();
            for (JSONObject group : store.all("groups")) {
                if ("1".equals(group.getString("is_temp")) && company.getString("id").equals(group.getString("company_id"))
                        && StubServer.array(group.get("users")).contains(me)) {
                    temps.add(tree(store, group));
                }
            }
            answer.put("groups_temp", temps);
            answer.put("msgs", Chats.since(store, company.getString("id"), me, Long.parseLong("0" + call.param("time").replaceAll("\\D", ""))));
            answer.put("msg_latest_time", String.valueOf(System.currentTimeMillis()));
            answer.put("tasks_update", Feeds.unread(store, me, company.getString("id")));
            answer.put("flow_list", Flows.waiting(store, company.getString("id"), me));
            return answer;
        });

        server.handle("submitAnnouncement", call -> {
            // For the listed users (the whole company when none are listed).
            JSONObject company = store.get("companies", call.companyId);
            JSONObject ann = Routes.stamp(new JSONObject(true), call);
            ann.put("title", call.param("title"));
            ann.put("content", call.param("content"));
            ann.put("files", Routes.value(call.param("files").isEmpty() ? "[]" : call.param("files")));
            ann.put("is_urgent", call.param("is_public").equals("1") || call.param("is_public").equals("true") ? "1" : "0");
            ann.put("author_user_id", call.user.getString("id"));
            ann.put("author_nickname", call.user.getString("nickname"));
            ann.put("issue_time", Tasks.now());
            // The app names departments under user_ids (none: the whole company); their users read it.
            List<String> groups = Routes.split(call.param("user_ids"));
            JSONArray readers = new JSONArray();
            for (String id : groups) {
                JSONObject group = store.get("groups", id);
                for (Object uid : group == null ? new JSONArray() : StubServer.array(group.get("users"))) {
                    if (!readers.contains(uid)) {
                        readers.add(uid);
                    }
                }
            }
            ann.put("group_ids", groups.isEmpty() ? list("all") : new JSONArray(new ArrayList<Object>(groups)));
            ann.put("user_ids", groups.isEmpty() && company != null ? StubServer.array(company.get("members")) : readers);
            ann.put("read_ids", Companies.list(call.user.getString("id")));
            store.put("announcements", ann);
            ann.put("ann_id", ann.getString("id"));
            store.put("announcements", ann);
            for (Object uid : ann.getJSONArray("user_ids")) {
                Flows.notice(server, String.valueOf(uid), "ann_notice", "ann_notice", "ann_" + ann.getString("id"), call.companyId, ann.getString("title"), new String[0]);
            }
            Feeds.announcement(store, ann);
            return StubServer.success(announcement(ann, call.user.getString("id")));
        });
        server.handle("getAnnouncementList", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject ann : store.all("announcements")) {
                if (call.companyId.equals(ann.getString("company_id")) && (ann.getJSONArray("user_ids").contains(call.user.getString("id"))
                        || call.user.getString("id").equals(ann.getString("author_user_id")))) {
                    found.add(announcement(ann, call.user.getString("id")));
                }
            }
            return Routes.listAnswer(found, call, null, null);
        });
        StubServer.Handler annDetail = call -> {
            JSONObject ann = store.get("announcements", call.param("announcement_id"));
            if (ann == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONArray read = ann.getJSONArray("read_ids");
            if (!read.contains(call.user.getString("id"))) {
                read.add(call.user.getString("id"));
                store.put("announcements", ann);
            }
            // The reader's feed item for it is read too, so the sync counts it no more.
            for (JSONObject feed : store.all("feeds")) {
                if (("ann_" + ann.getString("id")).equals(feed.getJSONObject("params").getString("identify_id"))
                        && call.user.getString("id").equals(feed.getString("user_id")) && feed.getString("is_read").equals("0")) {
                    feed.put("is_read", "1");
                    store.put("feeds", feed);
                    Feeds.pushCount(server, feed.getString("user_id"), feed.getString("company_id"));
                }
            }
            return StubServer.success(announcement(ann, call.user.getString("id")));
        };
        server.handle("getAnnDetail", annDetail);
        server.handle("getAnnouncementDetail", annDetail);
        server.handle("remindAnnRead", call -> {
            JSONObject ann = store.get("announcements", call.param("announcement_id"));
            if (ann == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            for (Object uid : ann.getJSONArray("user_ids")) {
                if (!ann.getJSONArray("read_ids").contains(uid)) {
                    Flows.notice(server, String.valueOf(uid), "ann_notice", "ann_notice", "ann_" + ann.getString("id"), call.companyId, ann.getString("title"), new String[0]);
                }
            }
            return StubServer.success(null);
        });

        server.handle("createGroup", call -> {
            JSONObject parent = store.get("groups", call.param("parent_id"));
            if (parent == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            return StubServer.success(tree(store, newGroup(store, call, parent.getString("company_id"), call.param("name"), parent.getString("id"))));
        });
        server.handle("deleteGroup", call -> {
            JSONObject group = store.get("groups", call.param("group_id"));
            if (group == null || group.getString("parent_id").isEmpty() && !"1".equals(group.getString("is_temp"))) {
                return StubServer.failure(group == null ? "ERROR_BE_DELETED" : "ERROR_NO_AUTHORITY");
            }
            for (JSONObject sub : store.all("groups")) {
                if (group.getString("id").equals(sub.getString("parent_id"))) {
                    sub.put("parent_id", group.getString("parent_id"));
                    store.put("groups", sub);
                }
            }
            store.remove("groups", group.getString("id"));
            touch(store, group);
            sortNoDepartment(store, store.get("companies", group.getString("company_id")));
            return StubServer.success(null);
        });
        server.handle("changeGroupName", call -> setGroupField(store, call, "group_name", call.param("new_name")));
        server.handle("changeGroupPic", call -> setGroupField(store, call, "group_pic", call.param("url")));
        server.handle("setParentGroup", call -> setGroupField(store, call, "parent_id", call.param("parent_id")));
        server.handle("setUserGroups", call -> {
            // The member (group_id names the user here) is put into exactly the listed departments.
            String member = call.param("group_id");
            List<String> wanted = Routes.split(call.param("group_ids"));
            for (JSONObject group : store.all("groups")) {
                if (!call.companyId.equals(group.getString("company_id")) || "1".equals(group.getString("is_temp"))
                        || group.getString("parent_id").isEmpty()) {
                    continue;
                }
                JSONArray users = StubServer.array(group.get("users"));
                boolean in = users.contains(member);
                if (in != wanted.contains(group.getString("id"))) {
                    if (in) {
                        users.remove(member);
                    } else {
                        users.add(member);
                    }
                    group.put("users", users);
                    store.put("groups", group);
                }
            }
            sortNoDepartment(store, store.get("companies", call.companyId));
            return StubServer.success(null);
        });
        StubServer.Handler addMembers = call -> members(store, call, call.param("user_ids"), "users", true);
        server.handle("addGroupMembers", addMembers);
        server.handle("addGroupMembersWithNewUser", addMembers);
        // Taken out of the no-department group, a member leaves the company (as the app takes it).
        StubServer.Handler delGroupMember = call -> {
            JSONObject group = store.get("groups", call.param("group_id"));
            return group != null && "no_group".equals(group.getString("group_special")) ? delCompanyMember.handle(call)
                    : members(store, call, call.param("member_id"), "users", false);
        };
        server.handle("delGroupMember", delGroupMember);
        server.handle("deleteGroupMember", delGroupMember);
        server.handle("delTempGroupMembers", call -> members(store, call, call.param("member_ids"), "users", false));
        server.handle("setGroupAdmin", call -> members(store, call, call.param("member_id"), "admins", true));
        server.handle("removeGroupAdmin", call -> members(store, call, call.param("member_id"), "admins", false));
        server.handle("createGroupMembers", call -> {
            // New members, each "user id or phone or e-mail|nickname|department id": each becomes a user (found by id or
            // account when it exists) and joins the company and the department (else the group named, else the root).
            JSONArray added = new JSONArray();
            for (Object item : StubServer.array(Routes.value(call.param("members_json")))) {
                String[] member = (String.valueOf(item) + "||").split("\\|", -1);
                JSONObject group = store.get("groups", member[2].isEmpty() ? call.param("group_id") : member[2]);
                JSONObject company = store.get("companies", group == null ? call.companyId : group.getString("company_id"));
                if (company == null) {
                    return StubServer.failure("ERROR_BE_DELETED");
                }
                group = group == null ? store.get("groups", company.getString("root_group")) : group;
                JSONObject user = store.get("users", member[0]);
                user = user == null ? store.find("users", "account", member[0]) : user;
                if (user == null) {
                    user = new JSONObject(true);
                    user.put("account", member[0]);
                    user.put(member[0].contains("@") ? "email" : "phone", member[0]);
                    user.put("nickname", member[1]);
                    user.put("avatar", "");
                    user.put("tuishiben_id", Accounts.nextTuishibenId(store));
                    user.put("token", Store.newId());
                    user.put("company_id", company.getString("id"));
                    // new until the member changes the password that 忘记密码 sends (editPassword)
                    user.put("is_new_user", "1");
                    store.put("users", user);
                }
                join(store, company, user.getString("id"));
                group = store.get("groups", group.getString("id"));
                JSONArray users = StubServer.array(group.get("users"));
                if (!users.contains(user.getString("id"))) {
                    users.add(user.getString("id"));
                }
                group.put("users", users);
                store.put("groups", group);
                sortNoDepartment(store, company);
                added.add(groupUser(user, group.getString("id"), 0));
            }
            return StubServer.success(added);
        });
        server.handle("createTempGroup", call -> {
            JSONObject group = newGroup(store, call, call.companyId, call.param("nicknames"), "");
            group.put("is_temp", "1");
            JSONArray users = list(call.user.getString("id"));
            for (String id : Routes.split(call.param("user_ids"))) {
                if (!users.contains(id)) {
                    users.add(id);
                }
            }
            group.put("users", users);
            store.put("groups", group);
            return StubServer.success(tree(store, group));
        });
        server.handle("replaceTempGroupMembers", call -> {
            JSONObject group = store.get("groups", call.param("group_id"));
            if (group == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONArray users = new JSONArray();
            users.addAll(Routes.split(call.param("user_ids")));
            if (!users.contains(call.user.getString("id"))) {
                users.add(call.user.getString("id"));
            }
            group.put("users", users);
            store.put("groups", group);
            return StubServer.success(tree(store, group));
        });
    }

    /**
     * An announcement as the caller sees it: its readers who read it and who didn't (the author is no reader), and
     * whether the caller read it.
     */
    private static JSONObject announcement(JSONObject ann, String userId) {
        JSONObject view = ann.clone();
        JSONArray read = new JSONArray();
        JSONArray unread = new JSONArray();
        for (Object uid : ann.getJSONArray("user_ids")) {
            if (!uid.equals(ann.getString("author_user_id"))) {
                (ann.getJSONArray("read_ids").contains(uid) ? read : unread).add(uid);
            }
        }
        view.put("read_ids", read);
        view.put("unread_ids", unread);
        view.put("read_num", String.valueOf(read.size()));
        view.put("unread_num", String.valueOf(unread.size()));
        view.put("is_read", ann.getJSONArray("read_ids").contains(userId) ? "1" : "0");
        return view;
    }

    /** A day already past, as the app reads paid times (yyyy-MM-dd): the plan isn't paid. */
    static String unpaid() {
        return LocalDate.now().minusDays(1).toString();
    }

    static JSONArray list(String id) {
        JSONArray array = new JSONArray();
        array.add(id);
        return array;
    }

    static JSONArray managers(JSONObject company) {
        JSONArray managers = StubServer.array(company.get("managers"));
        company.put("managers", managers);
        return managers;
    }

    /** The user becomes a member of the company and of its root department. */
    static void join(Store store, JSONObject company, String userId) {
        JSONArray members = StubServer.array(company.get("members"));
        if (!members.contains(userId)) {
            members.add(userId);
        }
        company.put("members", members);
        company.put("person_num", String.valueOf(members.size()));
        store.put("companies", company);
        JSONObject root = store.get("groups", company.getString("root_group"));
        if (root != null && !StubServer.array(root.get("users")).contains(userId)) {
            JSONArray users = StubServer.array(root.get("users"));
            users.add(userId);
            root.put("users", users);
            store.put("groups", root);
        }
        JSONObject user = store.get("users", userId);
        JSONArray companies = StubServer.array(user.get("companies"));
        if (!companies.contains(company.getString("id"))) {
            companies.add(company.getString("id"));
        }
        user.put("companies", companies);
        store.put("users", user);
        sortNoDepartment(store, company);
    }

    /** The company's group of members in no department (group_special no_group, under the root), made when missing. */
    static JSONObject noDepartment(Store store, JSONObject company) {
        for (JSONObject group : store.all("groups")) {
            if (company.getString("id").equals(group.getString("company_id")) && "no_group".equals(group.getString("group_special"))) {
                return group;
            }
        }
        StubServer.Call call = new StubServer.Call();
        call.user = store.get("users", company.getString("creator_uid"));
        JSONObject group = newGroup(store, call, company.getString("id"), "未分组", company.getString("root_group"));
        group.put("group_special", "no_group");
        return store.put("groups", group);
    }

    /** The no-department group holds the company's members who are in none of its departments. */
    static void sortNoDepartment(Store store, JSONObject company) {
        if (company == null) {
            return;
        }
        JSONObject none = noDepartment(store, company);
        JSONArray users = new JSONArray();
        for (Object member : StubServer.array(company.get("members"))) {
            boolean placed = false;
            for (JSONObject group : store.all("groups")) {
                placed |= company.getString("id").equals(group.getString("company_id")) && !group.getString("parent_id").isEmpty()
                        && !"no_group".equals(group.getString("group_special")) && StubServer.array(group.get("users")).contains(member);
            }
            if (!placed) {
                users.add(member);
            }
        }
        if (!users.equals(StubServer.array(none.get("users")))) {
            none.put("users", users);
            store.put("groups", none);
        }
    }

    static JSONObject companyView(Store store, JSONObject company, String userId) {
        JSONObject view = company.clone();
        view.put("person_num", String.valueOf(StubServer.array(company.get("members")).size()));
        view.put("is_member", StubServer.array(company.get("members")).contains(userId) ? "1" : "0");
        boolean applied = false;
        for (JSONObject apply : store.all("join_applies")) {
            applied |= apply.getString("company_id").equals(company.getString("id")) && apply.getString("user_id").equals(userId)
                    && apply.getString("state").equals("1");
        }
        view.put("is_apply", applied ? "1" : "0");
        // The switches that 组织管理 and 消息功能设置 store on the company, read by the app from its ext_config.
        JSONObject config = new JSONObject(true);
        for (String field : new String[] {"can_invite", "disable_trans"}) {
            if (company.getString(field) != null) {
                config.put(field, company.getString(field));
            }
        }
        view.put("ext_config", config);
        view.remove("members");
        return view;
    }

    private static JSONObject newGroup(Store store, StubServer.Call call, String companyId, String name, String parentId) {
        JSONObject group = new JSONObject(true);
        group.put("company_id", companyId);
        group.put("group_name", name);
        group.put("group_pic", "");
        group.put("parent_id", parentId);
        group.put("creator", call.user.getString("id"));
        group.put("creator_nickname", call.user.getString("nickname"));
        group.put("is_temp", "0");
        group.put("group_special", "");
        group.put("users", new JSONArray());
        group.put("admins", new JSONArray());
        store.put("groups", group);
        group.put("group_id", group.getString("id"));
        return store.put("groups", group);
    }

    /** The group as the app reads it (GroupInfo): its users as GroupUsers and its sub-groups. */
    static JSONObject tree(Store store, JSONObject group) {
        if (group == null) {
            return null;
        }
        JSONObject view = group.clone();
        JSONArray users = new JSONArray();
        for (Object id : StubServer.array(group.get("users"))) {
            JSONObject user = store.get("users", String.valueOf(id));
            if (user != null) {
                int role = id.equals(group.getString("creator")) ? 2 : StubServer.array(group.get("admins")).contains(id) ? 1 : 0;
                users.add(groupUser(user, group.getString("id"), role));
            }
        }
        view.put("group_users", users);
        view.put("person_num", String.valueOf(users.size()));
        JSONArray subs = new JSONArray();
        JSONObject none = null;
        if (!"1".equals(group.getString("is_temp"))) {
            for (JSONObject sub : store.all("groups")) {
                if (group.getString("id").equals(sub.getString("parent_id")) && "no_group".equals(sub.getString("group_special"))) {
                    none = tree(store, sub);
                } else if (group.getString("id").equals(sub.getString("parent_id"))) {
                    subs.add(tree(store, sub));
                }
            }
        }
        if (none != null) {
            // last, where the app keeps it
            subs.add(none);
        }
        view.put("group_subs", subs);
        view.remove("users");
        view.remove("admins");
        return view;
    }

    static JSONObject groupUser(JSONObject user, String groupId, int role) {
        JSONObject member = new JSONObject(true);
        member.put("user_id", user.getString("id"));
        member.put("nickname", user.getString("nickname"));
        member.put("avatar", user.getString("avatar"));
        member.put("phone", user.getString("phone"));
        member.put("phoneno", user.getString("phone"));
        member.put("email", user.getString("email"));
        member.put("group_id", groupId);
        member.put("user_role", role);
        member.put("statu", "1-normal");
        return member;
    }

    /** The version of the company's group tree: the time of its last change. */
    private static String version(Store store, JSONObject company) {
        long latest = company.getLongValue("groups_changed");
        for (JSONObject group : store.all("groups")) {
            if (company.getString("id").equals(group.getString("company_id"))) {
                latest = Math.max(latest, group.getLongValue("modified"));
            }
        }
        return String.valueOf(latest);
    }

    private static void touch(Store store, JSONObject group) {
        JSONObject company = store.get("companies", group.getString("company_id"));
        if (company != null) {
            company.put("groups_changed", System.currentTimeMillis());
            store.put("companies", company);
        }
    }

    private static JSONObject setGroupField(Store store, StubServer.Call call, String field, String value) {
        JSONObject group = store.get("groups", call.param("group_id"));
        if (group == null) {
            return StubServer.failure("ERROR_BE_DELETED");
        }
        if (field.equals("parent_id") && (value.equals(group.getString("id")) || store.get("groups", value) == null)) {
            return StubServer.failure("ERROR_TOO_MANY_LEVEL");
        }
        group.put(field, value);
        return StubServer.success(tree(store, store.put("groups", group)));
    }

    /** Adds or removes ids in a group's users or admins. */
    private static JSONObject members(Store store, StubServer.Call call, String ids, String field, boolean add) {
        JSONObject group = store.get("groups", call.param("group_id"));
        if (group == null) {
            return StubServer.failure("ERROR_BE_DELETED");
        }
        JSONArray members = StubServer.array(group.get(field));
        JSONObject company = store.get("companies", group.getString("company_id"));
        for (String id : Routes.split(ids)) {
            members.remove(id);
            if (add) {
                members.add(id);
                if (company != null && field.equals("users")) {
                    join(store, company, id);
                }
            } else if (field.equals("users")) {
                StubServer.array(group.get("admins")).remove(id);
            }
        }
        group.put(field, members);
        store.put("groups", group);
        sortNoDepartment(store, company);
        return StubServer.success(tree(store, group));
    }

    /** Company managers: "set" adds the ids, "cancel" removes them. */
    private static JSONObject manage(Store store, StubServer.Call call, String ids) {
        JSONObject company = store.get("companies", call.companyId);
        if (company == null || !managers(company).contains(call.user.getString("id"))) {
            return StubServer.failure("ERROR_NO_AUTHORITY");
        }
        JSONArray managers = managers(company);
        for (String id : Routes.split(ids)) {
            managers.remove(id);
            if (!call.param("action").equals("cancel")) {
                managers.add(id);
            }
        }
        if (managers.isEmpty()) {
            managers.add(company.getString("creator_uid"));
        }
        return StubServer.success(companyView(store, store.put("companies", company), call.user.getString("id")));
    }
}
