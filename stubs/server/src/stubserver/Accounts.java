/*
 * Replacement back end (stand-in for the app's server): the actions that need code — sign-up,
 * log-in and verify codes (nothing is sent: a code is kept in the store), companies, uploads,
 * and the outside services that can't be had (third-party sign-in answers EXT_UNAVAILABLE;
 * payments keep their orders and are never paid).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;

class Accounts {
    /** Actions that need no signed-in caller. */
    static final Set<String> OPEN = Set.of("register", "newLogin", "regByTuishibenId", "getLatestTuishibenId",
            "getDemoAccount", "checkVerifyKeyOrPull", "getPhoneVerifyKey", "getVoiceVerify", "checkVerifyKey",
            "resendVerifyEmail", "resetPwd", "getUserInfoByThirdAccount", "getGoogleAccessToken",
            "getWeiboAccessToken", "getWechatAccessToken", "getOpenId", "getLatestVersion");
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("register", call -> {
            String account = call.param("login_name");
            if (account.isEmpty() || call.param("password").isEmpty()) {
                return StubServer.failure("PARAM_ERROR");
            }
            if (store.find("users", "account", account) != null) {
                return StubServer.failure("60000");
            }
            JSONObject user = new JSONObject(true);
            user.put("account", account);
            user.put(account.contains("@") ? "email" : "phone", account);
            user.put("nickname", call.param("nickname"));
            user.put("avatar", call.param("avatar"));
            setPassword(user, call.param("password"));
            user.put("token", Store.newId());
            user.put("company_id", "");
            store.put("users", user);
            return signedIn(server, user);
        });
        server.handle("newLogin", call -> {
            JSONObject user = store.find("users", "account", call.param("account"));
            if (user == null || !hash(user.getString("salt"), call.param("password")).equals(user.getString("password_hash"))) {
                return StubServer.failure("LOGIN_FAILED");
            }
            return signedIn(server, user);
        });
        server.handle("editPassword", call -> {
            JSONObject user = call.user;
            if (!hash(user.getString("salt"), call.param("old_password")).equals(user.getString("password_hash"))) {
                return StubServer.failure("PASSWORD_ERROR");
            }
            setPassword(user, call.param("new_password"));
            user.put("token", Store.newId());
            store.put("users", user);
            return signedIn(server, user);
        });
        server.handle("logout", call -> {
            call.user.put("token", Store.newId());
            store.put("users", call.user);
            return StubServer.success(null);
        });
        server.handle("checkVerifyKeyOrPull", call -> {
            JSONObject user = store.find("users", "account", call.param("account"));
            JSONObject data = new JSONObject(true);
            data.put("isRegister", user == null ? "0" : "1");
            data.put("nickname", user == null ? "" : user.getString("nickname"));
            return StubServer.success(data);
        });
        StubServer.Handler issueCode = call -> {
            JSONObject code = new JSONObject(true);
            code.put("id", call.param("phone"));
            code.put("code", String.format("%06d", RANDOM.nextInt(1000000)));
            code.put("expires", System.currentTimeMillis() + 10 * 60 * 1000);
            store.put("verify_codes", code);
            return StubServer.success(null);
        };
        server.handle("getPhoneVerifyKey", issueCode);
        server.handle("getVoiceVerify", issueCode);
        server.handle("checkVerifyKey", call -> {
            JSONObject code = store.get("verify_codes", call.param("phone"));
            if (code == null || code.getLongValue("expires") < System.currentTimeMillis()
                    || !code.getString("code").equals(call.param("code"))) {
                return StubServer.failure("VERIFY_ERROR");
            }
            store.remove("verify_codes", call.param("phone"));
            return StubServer.success(null);
        });
        server.handle("createCompany", call -> {
            JSONObject company = Routes.fields(Routes.stamp(new JSONObject(true), call), call);
            company.remove("company_id");
            company.put("creator_id", call.user.getString("id"));
            // The company is unpaid: its paid time is a day already past, and no trial is granted.
            company.put("payed_time", System.currentTimeMillis() - 24L * 3600 * 1000);
            store.put("companies", company);
            company.put("company_id", company.getString("id"));
            store.put("companies", company);
            JSONObject root = new JSONObject(true);
            root.put("company_id", company.getString("id"));
            root.put("group_name", company.getString("name"));
            root.put("parent_id", "");
            JSONArray users = new JSONArray();
            users.add(call.user.getString("id"));
            root.put("users", users);
            root.put("managers", users);
            store.put("groups", root);
            JSONArray companies = StubServer.array(call.user.get("companies"));
            companies.add(company.getString("id"));
            call.user.put("companies", companies);
            call.user.put("company_id", company.getString("id"));
            store.put("users", call.user);
            JSONObject answer = StubServer.success(company);
            answer.put("jwt", server.issueJwt(call.user, company.getString("id")));
            return answer;
        });
        server.handle("uploadFile", call -> StubServer.success(server.saveFile(call, server.baseUrl())));
        StubServer.Handler unavailable = call -> StubServer.failure("EXT_UNAVAILABLE");
        for (String action : new String[] {"getUserInfoByThirdAccount", "getGoogleAccessToken", "getWeiboAccessToken",
                "getWechatAccessToken", "getOpenId", "updateOpenToken"}) {
            server.handle(action, unavailable);
        }
    }

    /** The answer to a sign-in: the profile with the user's companies, a token and a JWT. */
    private static JSONObject signedIn(StubServer server, JSONObject user) {
        JSONObject profile = StubServer.profile(user);
        JSONArray companies = new JSONArray();
        for (Object id : StubServer.array(user.get("companies"))) {
            JSONObject company = server.store.get("companies", String.valueOf(id));
            if (company != null) {
                companies.add(company);
            }
        }
        profile.put("company", companies);
        profile.put("com_info", server.store.get("companies", user.getString("company_id")));
        JSONObject answer = StubServer.success(profile);
        answer.put("jwt", server.issueJwt(user, user.getString("company_id")));
        answer.put("is_verify", "1");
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
