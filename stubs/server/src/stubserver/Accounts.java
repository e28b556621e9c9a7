/*
 * Replacement back end (stand-in for the app's server): sign-up, log-in, the user's own profile
 * and contacts, verify codes (nothing is sent: a code is kept in the store, in
 * <data>/verify_codes.json), a reset password (kept in <data>/sent_passwords.json), e-mail
 * confirmation links (kept in <data>/email_confirmations.json, served as the action
 * confirmEmail), the demo account, uploads, and third-party sign-in, which can't be had here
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
            "resendVerifyEmail", "resetPwd", "confirmEmail", "getUserInfoByThirdAccount", "getGoogleAccessToken",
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
            JSONObject user = store.find("users", "account", call.param("login_name"));
            if (user != null && "1".equals(user.getString("is_test_company"))) {
                // A demo account becomes a real one (RegisterFromTestAccount): the user's name and password.
                user.put("nickname", call.param("nickname"));
                user.put("avatar", call.param("avatar_url"));
                setPassword(user, call.param("password"));
                user.remove("is_test_company");
                user.remove("is_new_user");
                // The companies it made name their creator by the new name.
                for (JSONObject company : store.all("companies")) {
                    if (user.getString("id").equals(company.getString("creator_uid"))) {
                        company.put("creator_nickname", user.getString("nickname"));
                        store.put("companies", company);
                    }
                }
                return chooses(signedIn(server, store.put("users", user)));
            }
            user = newUser(store, call.param("login_name"), call.param("nickname"), call.param("avatar_url"), call.param("password"));
            if (user == null) {
                return StubServer.failure("60000");
            }
            if (call.param("login_name").contains("@")) {
                // An account signed up by e-mail stays unconfirmed (is_verify "0") until its link is opened.
                JSONArray emails = new JSONArray();
                emails.add(unconfirmed(server, user, call.param("login_name")));
                user.put("emails_check", emails);
                store.put("users", user);
            }
            return chooses(signedIn(server, user));
        });
        server.handle("getLatestTuishibenId", call -> {
            // The next free quick-register id, held for the caller by a check token.
            JSONObject id = new JSONObject(true);
            id.put("id", nextTuishibenId(store));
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
            // The ID is no phone (the colleague card offers to call the phone).
            user.remove("phone");
            store.remove("tuishiben_ids", id.getString("id"));
            return chooses(signedIn(server, store.put("users", user)));
        });
        server.handle("newLogin", call -> {
            // The account is the phone, the e-mail or the user's ID, or a bound phone or confirmed e-mail.
            JSONObject user = owner(store, call.param("account"));
            if (user == null || !hash(user.getString("salt"), call.param("password")).equals(user.getString("password_hash"))) {
                // the app's codes: 60002 no such account, 60003 wrong password
                return StubServer.failure(user == null ? "60002" : "60003");
            }
            Payments.willExpire(server);
            return chooses(signedIn(server, user));
        });
        server.handle("editPassword", call -> {
            JSONObject user = call.user;
            if (!hash(user.getString("salt"), call.param("old_password")).equals(user.getString("password_hash"))) {
                return StubServer.failure("PASSWORD_ERROR");
            }
            setPassword(user, call.param("new_password"));
            user.remove("is_new_user");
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
        server.handle("bindContact", call -> contact(server, call, true));
        server.handle("deleteContact", call -> contact(server, call, false));
        server.handle("unbindAccount", call -> {
            // A phone or e-mail (the app sends one of them, or else a third-party type) is removed as deleteContact does.
            if (!call.param("email").isEmpty() || !call.param("phone").isEmpty()) {
                call.params.put("contact", call.param("email").isEmpty() ? call.param("phone") : call.param("email"));
                return contact(server, call, false);
            }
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
            JSONObject user = owner(store, call.param("account"));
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
            // A phone that another real account uses is refused (the app's 60000); a demo account's phone is not taken.
            JSONObject owner = owner(store, call.param("phone"));
            if (owner != null && !"1".equals(owner.getString("is_test_company"))
                    && (call.user == null || !owner.getString("id").equals(call.user.getString("id")))) {
                return StubServer.failure("60000");
            }
            issue(store, call.param("phone"));
            return StubServer.success(null);
        };
        server.handle("getPhoneVerifyKey", issueCode);
        server.handle("getVoiceVerify", issueCode);
        server.handle("resendVerifyEmail", call -> {
            // A new link for the unconfirmed e-mail, the caller's or else another user's.
            String email = call.param("check_email");
            JSONObject owner = call.user != null && emailCheck(call.user, email) != null ? call.user : null;
            for (JSONObject user : store.all("users")) {
                owner = owner == null && emailCheck(user, email) != null ? user : owner;
            }
            if (owner == null || !"0".equals(emailCheck(owner, email).getString("checked"))) {
                return StubServer.failure("60002");
            }
            unconfirmed(server, owner, email);
            return StubServer.success(null);
        });
        server.handle("confirmEmail", call -> {
            // The kept link, opened as from the mailbox: the e-mail is confirmed and the link used up.
            JSONObject link = store.find("email_confirmations", "key", call.param("key"));
            JSONObject user = link == null ? null : store.get("users", link.getString("user_id"));
            JSONObject check = user == null ? null : emailCheck(user, link.getString("id"));
            if (check == null) {
                return StubServer.failure("VERIFY_ERROR");
            }
            check.put("checked", "1");
            store.put("users", user);
            store.remove("email_confirmations", link.getString("id"));
            return StubServer.success(check);
        });
        server.handle("resetPwd", call -> {
            // A new password for the account (a bound phone or confirmed e-mail leads to it too), "sent" by being kept
            // in sent_passwords under the account as typed.
            JSONObject user = owner(store, call.param("account"));
            if (user == null) {
                return StubServer.failure("60002");
            }
            JSONObject sent = new JSONObject(true);
            sent.put("id", call.param("account"));
            sent.put("password", String.format("%08d", RANDOM.nextInt(100000000)));
            setPassword(user, sent.getString("password"));
            store.put("users", user);
            store.put("sent_passwords", sent);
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
        user.put("tuishiben_id", nextTuishibenId(store));
        setPassword(user, password);
        user.put("token", Store.newId());
        user.put("company_id", "");
        user.put("companies", new JSONArray());
        return store.put("users", user);
    }

    /**
     * getDemoAccount: a demo account for the phone, whose code must check out (else 60018), in a demo company of the
     * chosen size that createCompany's own code makes; a phone that a real account uses is refused (60000).
     */
    static JSONObject demoAccount(StubServer server, StubServer.Call call, StubServer.Handler createCompany) throws Exception {
        Store store = server.store;
        if (!useCode(store, call.param("phone"), call.param("verify"))) {
            return StubServer.failure("60018");
        }
        JSONObject user = owner(store, call.param("phone"));
        if (user != null && !"1".equals(user.getString("is_test_company"))) {
            return StubServer.failure("60000");
        }
        if (user == null) {
            user = newUser(store, call.param("phone"), call.param("phone"), "", Store.newId());
            user.put("is_new_user", "1");
            user.put("is_test_company", "1");
        }
        user.put("contact_me", call.param("contact_me_checked"));
        store.put("users", user);
        if (StubServer.array(user.get("companies")).isEmpty()) {
            StubServer.Call create = new StubServer.Call();
            create.action = "createCompany";
            create.user = user;
            create.companyId = "";
            create.params.put("org_name", "演示单位");
            JSONObject config = new JSONObject(true);
            config.put("level", call.param("user_count"));
            create.params.put("config_init", config.toJSONString());
            createCompany.handle(create);
        }
        return signedIn(server, store.get("users", user.getString("id")));
    }

    /** The user whose account or ID it is, or who bound the phone or confirmed the e-mail; null when none. */
    private static JSONObject owner(Store store, String account) {
        JSONObject user = store.find("users", "account", account);
        user = user == null ? store.find("users", "tuishiben_id", account) : user;
        for (JSONObject other : store.all("users")) {
            JSONObject email = emailCheck(other, account);
            if (user == null && (StubServer.array(other.get("phones")).contains(account)
                    || email != null && "1".equals(email.getString("checked")))) {
                user = other;
            }
        }
        return user;
    }

    /** The next free ID (8 digits, which LoginActivity takes as an account), from one counter for all users. */
    static String nextTuishibenId(Store store) {
        JSONObject counter = store.get("counters", "tuishiben_id");
        if (counter == null) {
            counter = new JSONObject(true);
            counter.put("id", "tuishiben_id");
        }
        counter.put("value", counter.getIntValue("value") + 1);
        store.put("counters", counter);
        return String.valueOf(10000000 + counter.getIntValue("value"));
    }

    /** The user's entry for the e-mail in emails_check ({email, checked}), or null. */
    private static JSONObject emailCheck(JSONObject user, String email) {
        for (Object check : StubServer.array(user.get("emails_check"))) {
            if (check instanceof JSONObject && email.equals(((JSONObject) check).getString("email"))) {
                return (JSONObject) check;
            }
        }
        return null;
    }

    /**
     * An unconfirmed entry for the user's e-mail; its confirmation link (new each time) is kept in email_confirmations
     * under the e-mail, where the "mailbox" finds it; nothing is sent.
     */
    private static JSONObject unconfirmed(StubServer server, JSONObject user, String email) {
        JSONObject link = new JSONObject(true);
        link.put("id", email);
        link.put("user_id", user.getString("id"));
        link.put("key", Store.newId());
        link.put("link", server.baseUrl() + "services/rest/users/confirmEmail?key=" + link.getString("key"));
        server.store.put("email_confirmations", link);
        JSONObject check = new JSONObject(true);
        check.put("email", email);
        check.put("checked", "0");
        return check;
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
    private static JSONObject contact(StubServer server, StubServer.Call call, boolean add) {
        String contact = call.param("contact");
        boolean email = call.param("contact_type").contains("mail") || contact.contains("@");
        // An e-mail that leads to another account (its sign-up, or confirmed there) is refused as the phone's code is.
        JSONObject owner = add && email ? owner(server.store, contact) : null;
        if (owner != null && !owner.getString("id").equals(call.user.getString("id"))) {
            return StubServer.failure("60000");
        }
        JSONArray list = StubServer.array(call.user.get(email ? "emails_check" : "phones"));
        list.removeIf(c -> contact.equals(c instanceof JSONObject ? ((JSONObject) c).getString("email") : c));
        if (add && email) {
            list.add(unconfirmed(server, call.user, contact));
        } else if (add) {
            list.add(contact);
        }
        call.user.put(email ? "emails_check" : "phones", list);
        return StubServer.success(StubServer.profile(server.store.put("users", call.user)));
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
        JSONObject email = emailCheck(user, user.getString("account"));
        answer.put("is_verify", email != null && "0".equals(email.getString("checked")) ? "0" : "1");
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
