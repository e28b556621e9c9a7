/*
 * Replacement back end (stand-in for the app's server): sign-up, log-in, the user's own profile
 * and contacts, verify codes (nothing is sent: a code is kept in the store, in
 * <data>/verify_codes.json), uploads, and third-party sign-in, which can't be had here
 * (it answers EXT_UNAVAILABLE).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

class Accounts {
    /** Actions that need no signed-in caller. */
    static final Set<String> OPEN = Set.of("register", "newLogin", "regByTuishibenId", "getLatestTuishibenId",
            "getDemoAccount", "checkVerifyKeyOrPull", "getPhoneVerifyKey", "getVoiceVerify", "checkVerifyKey",
            "resendVerifyEmail", "resetPwd", "getUserInfoByThirdAccount", "getGoogleAccessToken",
            "getWeiboAccessToken", "getWechatAccessToken", "getOpenId", "getLatestVersion");
    private static final String[][] NOTICES = {{"notice_today_todo", "today_todo"}, {"notice_write_status", "write_status"},
            {"notice_watch_analysis", "watch_analysis"}};
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("register", call -> {
            if (call.param("login_name").isEmpty() || call.param("password").isEmpty()) {
                return StubServer.failure("PARAM_ERROR");
            }
            JSONObject user = newUser(store, call.param("login_name"), call.param("nickname"), call.param("avatar_url"), call.param("password"));
            return user == null ? StubServer.failure("60000") : chooses(signedIn(server, user));
        });
        server.handle("getLatestTuishibenId", call -> {
            // The next free quick-register id, held for the caller by a check token.
            JSONObject counter = store.get("counters", "tuishiben_id");
            if (counter == null) {
                counter = new JSONObject(true);
                counter.put("id", "tuishiben_id");
            }
            counter.put("value", counter.getIntValue("value") + 1);
            store.put("counters", counter);
            JSONObject id = new JSONObject(true);
            id.put("id", String.valueOf(10000000 + counter.getIntValue("value")));
            id.put("tuishiben_id", id.getString("id"));
            id.put("check_token", Store.newId());
            return StubServer.success(store.put("tuishiben_ids", id));
        });
        server.handle("regByTuishibenId", call -> {
            JSONObject id = store.get("tuishiben_ids", call.param("tuishiben_id"));
            if (id == null || !id.getString("check_token").equals(call.param("check_token")) || call.param("password").isEmpty()) {
                return StubServer.failure("VERIFY_ERROR");
            }
            JSONObject user = newUser(store, id.getString("tuishiben_id"), call.param("nickname"), call.param("avatar_url"), call.param("password"));
            if (user == null) {
                return StubServer.failure("60000");
            }
            user.put("tuishiben_id", id.getString("tuishiben_id"));
            store.remove("tuishiben_ids", id.getString("id"));
            return chooses(signedIn(server, store.put("users", user)));
        });
        server.handle("getDemoAccount", call -> {
            // A test account for the phone, with a test company; the phone's code must check out.
            if (!useCode(store, call.param("phone"), call.param("verify"))) {
                return StubServer.failure("VERIFY_ERROR");
            }
            JSONObject user = store.find("users", "account", call.param("phone"));
            if (user == null) {
                user = newUser(store, call.param("phone"), call.param("phone"), "", Store.newId());
                user.put("is_new_user", "1");
            }
            user.put("is_test_company", "1");
            user.put("contact_me", call.param("contact_me_checked"));
            return signedIn(server, store.put("users", user));
        });
        server.handle("newLogin", call -> {
            JSONObject user = store.find("users", "account", call.param("account"));
            if (user == null || !hash(user.getString("salt"), call.param("password")).equals(user.getString("password_hash"))) {
                // the app's codes: 60002 no such account, 60003 wrong password
                return StubServer.failure(user == null ? "60002" : "60003");
            }
            return chooses(signedIn(server, user));
        });
        server.handle("editPassword", call -> {
            JSONObject user = call.user;
            if (!hash(user.getString("salt"), call.param("old_password")).equals(user.getString("password_hash"))) {
                return StubServer.failure("PASSWORD_ERROR");
            }
            setPassword(user, call.param("new_password"));
            user.put("token", Store.newId());
            user.put("jwt_ver", user.getIntValue("jwt_ver") + 1);
            store.put("users", user);
            return chooses(signedIn(server, user));
        });
        StubServer.Handler logout = call -> {
            call.user.put("token", Store.newId());
            call.user.put("jwt_ver", call.user.getIntValue("jwt_ver") + 1);
            store.put("users", call.user);
            return StubServer.success(null);
        };
        server.handle("logout", logout);
        server.handle("cleanSuccessFeedback", logout);
        server.handle("getUserInfo", call -> {
            if (call.param("member_id").isEmpty()) {
                return signedIn(server, call.user);
            }
            JSONObject user = store.get("users", call.param("member_id"));
            return user == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(Companies.groupUser(user, "", 0));
        });
        server.handle("changeUserInfo", call -> {
            call.user.put(call.param("field"), call.param("url"));
            return StubServer.success(StubServer.profile(store.put("users", call.user)));
        });
        server.handle("submitCommonNoticeSetting", call -> {
            for (String[] notice : NOTICES) {
                call.user.put(notice[0], call.param(notice[1]));
            }
            return StubServer.success(StubServer.profile(store.put("users", call.user)));
        });
        server.handle("bindContact", call -> contact(store, call, true));
        server.handle("deleteContact", call -> contact(store, call, false));
        server.handle("unbindAccount", call -> {
            for (String key : new String[] {"_uid", "_nickname", "_valid", "_token"}) {
                call.user.remove(call.param("type") + key);
            }
            return StubServer.success(StubServer.profile(store.put("users", call.user)));
        });
        server.handle("searchRegisteredUsers", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject user : store.all("users")) {
                if (!call.param("keyword").isEmpty() && (user.getString("account").equals(call.param("keyword"))
                        || String.valueOf(user.get("nickname")).contains(call.param("keyword")))) {
                    found.add(Companies.groupUser(user, "", 0));
                }
            }
            return Routes.listAnswer(found, call, "items", null);
        });
        server.handle("checkVerifyKeyOrPull", call -> {
            JSONObject user = store.find("users", "account", call.param("account"));
            JSONObject data = new JSONObject(true);
            data.put("isRegister", user == null ? "0" : "1");
            data.put("nickname", user == null ? "" : user.getString("nickname"));
            if (user == null) {
                // a new account gets its first code here: the verify screen only counts down
                issue(store, call.param("account"));
            }
            return StubServer.success(data);
        });
        StubServer.Handler issueCode = call -> {
            issue(store, call.param("phone"));
            return StubServer.success(null);
        };
        server.handle("getPhoneVerifyKey", issueCode);
        server.handle("getVoiceVerify", issueCode);
        server.handle("resendVerifyEmail", call -> {
            issue(store, call.param("check_email"));
            return StubServer.success(null);
        });
        server.handle("resetPwd", call -> {
            if (store.find("users", "account", call.param("account")) == null) {
                return StubServer.failure("60002");
            }
            issue(store, call.param("account"));
            return StubServer.success(null);
        });
        server.handle("checkVerifyKey", call -> useCode(store, call.param("phone_number"), call.param("code"))
                ? StubServer.success(null) : StubServer.failure("VERIFY_ERROR"));
        server.handle("uploadFile", call -> StubServer.success(server.saveFile(call, server.baseUrl())));
        StubServer.Handler unavailable = call -> {
            // The third-party sign-in services can't be had: the attempt is kept as a record only.
            JSONObject attempt = new JSONObject(true);
            attempt.put("action", call.action);
            attempt.put("account_type", call.param("account_type"));
            attempt.put("user_id", call.user == null ? "" : call.user.getString("id"));
            store.put("third_party_signins", attempt);
            return StubServer.failure("EXT_UNAVAILABLE");
        };
        for (String action : new String[] {"getUserInfoByThirdAccount", "getGoogleAccessToken", "getWeiboAccessToken",
                "getWechatAccessToken", "getOpenId", "updateOpenToken"}) {
            server.handle(action, unavailable);
        }
    }

    /** A new user with the account, or null when the account is taken. */
    private static JSONObject newUser(Store store, String account, String nickname, String avatar, String password) {
        if (store.find("users", "account", account) != null) {
            return null;
        }
        JSONObject user = new JSONObject(true);
        user.put("account", account);
        user.put(account.contains("@") ? "email" : "phone", account);
        user.put("nickname", nickname);
        user.put("avatar", avatar);
        setPassword(user, password);
        user.put("token", Store.newId());
        user.put("company_id", "");
        user.put("companies", new JSONArray());
        return store.put("users", user);
    }

    /** Keeps a new code for the phone, e-mail or account (ten minutes); nothing is sent. */
    private static void issue(Store store, String key) {
        JSONObject code = new JSONObject(true);
        code.put("id", key);
        code.put("code", String.format("%06d", RANDOM.nextInt(1000000)));
        code.put("expires", System.currentTimeMillis() + 10 * 60 * 1000);
        store.put("verify_codes", code);
    }

    /** Whether the code is the one kept for the key; a right code is used up. */
    private static boolean useCode(Store store, String key, String given) {
        JSONObject code = store.get("verify_codes", key);
        if (code == null || code.getLongValue("expires") < System.currentTimeMillis() || !code.getString("code").equals(given)) {
            return false;
        }
        store.remove("verify_codes", key);
        return true;
    }

    /** Adds or removes an e-mail (emails_check) or phone (phones) of the user. */
    private static JSONObject contact(Store store, StubServer.Call call, boolean add) {
        String contact = call.param("contact");
        boolean email = call.param("contact_type").contains("mail") || contact.contains("@");
        JSONArray list = StubServer.array(call.user.get(email ? "emails_check" : "phones"));
        list.removeIf(c -> contact.equals(c instanceof JSONObject ? ((JSONObject) c).getString("email") : c));
        if (add && email) {
            JSONObject check = new JSONObject(true);
            check.put("email", contact);
            check.put("checked", "0");
            list.add(check);
            issue(store, contact);
        } else if (add) {
            list.add(contact);
        }
        call.user.put(email ? "emails_check" : "phones", list);
        return StubServer.success(StubServer.profile(store.put("users", call.user)));
    }

    /** The answer to a sign-in: the profile with the user's companies, a token and a JWT. */
    private static JSONObject signedIn(StubServer server, JSONObject user) {
        JSONObject profile = StubServer.profile(user);
        JSONArray companies = new JSONArray();
        for (Object id : StubServer.array(user.get("companies"))) {
            JSONObject company = server.store.get("companies", String.valueOf(id));
            if (company != null) {
                companies.add(Companies.companyView(server.store, company, user.getString("id")));
            }
        }
        profile.put("company", companies);
        JSONObject current = server.store.get("companies", user.getString("company_id"));
        profile.put("com_info", current == null ? null : Companies.companyView(server.store, current, user.getString("id")));
        JSONObject answer = StubServer.success(profile);
        answer.put("jwt", server.issueJwt(user, user.getString("company_id")));
        answer.put("is_verify", "1");
        return answer;
    }

    /** A sign-in's answer names no company: the user chooses one next (SwitchOrganization). */
    private static JSONObject chooses(JSONObject answer) {
        answer.getJSONObject("data").remove("com_info");
        return answer;
    }

    private static void setPassword(JSONObject user, String password) {
        user.put("salt", Store.newId());
        user.put("password_hash", hash(user.getString("salt"), password));
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
