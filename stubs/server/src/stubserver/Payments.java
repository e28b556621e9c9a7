/*
 * Replacement back end (stand-in for the app's server): payments, coupons, agents and promotion,
 * which can't be had here. Orders and uses are kept as records and nothing is ever paid: a
 * company's paid times stay a day already past, after any order or coupon too. Also the app's
 * latest version, which is the setting stub.app.version, else the version the app says it has.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class Payments {
    static void register(StubServer server) {
        Store store = server.store;
        server.handle("createPay", call -> {
            JSONObject order = Routes.fields(Routes.stamp(new JSONObject(true), call), call);
            order.put("status", "unpaid");
            store.put("orders", order);
            order.put("order_no", order.getString("id"));
            store.put("orders", order);
            JSONObject data = new JSONObject(true);
            data.put("pay_amount", call.param("price"));
            data.put("pay_amonut_real", call.param("price"));
            JSONObject answer = StubServer.success(data);
            answer.put("order_no", order.getString("order_no"));
            return answer;
        });
        server.handle("getCouponInfo", call -> {
            JSONObject coupon = coupon(store, call);
            JSONObject company = store.get("companies", call.companyId);
            if (coupon == null || company == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONObject data = new JSONObject(true);
            data.put("fee", coupon.getString("fee"));
            data.put("add_days", coupon.getString("add_days"));
            data.put("payed_time", company.getString("payed_time"));
            data.put("payed_level", company.getString("payed_level"));
            return StubServer.success(data);
        });
        server.handle("useCoupon", call -> {
            JSONObject coupon = coupon(store, call);
            JSONObject company = store.get("companies", call.companyId);
            if (coupon == null || company == null || !coupon.getString("used_by").isEmpty()) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            coupon.put("used_by", call.companyId);
            store.put("coupons", coupon);
            unpaid(store, company);
            return StubServer.success(null);
        });
        server.handle("getAgentInfo", call -> {
            JSONObject agent = store.find("agents", "code", call.param("agent_code"));
            return agent == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(agent);
        });
        server.handle("bindAgentCode", call -> {
            JSONObject agent = store.find("agents", "code", call.param("code"));
            JSONObject company = store.get("companies", call.companyId);
            if (agent == null || company == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            company.put("agent", agent);
            store.put("companies", company);
            return StubServer.success(agent);
        });
        server.handle("getPromoInfo", call -> {
            JSONArray trans = new JSONArray();
            for (JSONObject withdrawal : store.all("promo_withdrawals")) {
                if (call.user.getString("id").equals(withdrawal.getString("user_id"))) {
                    trans.add(withdrawal);
                }
            }
            long invited = store.all("users").stream().filter(u -> call.user.getString("id").equals(u.getString("promoter"))).count();
            JSONObject data = new JSONObject(true);
            data.put("total_count", String.valueOf(invited));
            data.put("notpay_count", String.valueOf(invited));
            data.put("pay_count", "0");
            data.put("pay_fee", "0");
            data.put("trans", trans);
            return StubServer.success(data);
        });
        server.handle("getPromoUrl", call -> StubServer.success(server.baseUrl() + "promo/" + call.user.getString("id")));
        server.handle("getLatestVersion", call -> {
            JSONObject answer = StubServer.success(null);
            answer.put("version_code", StubServer.setting("stub.app.version", call.param("current_version_code")));
            answer.put("version", answer.getString("version_code"));
            answer.put("notice", "");
            answer.put("force_update", "0");
            return answer;
        });
    }

    private static JSONObject coupon(Store store, StubServer.Call call) {
        JSONObject coupon = store.find("coupons", "code", call.param("coupon_code"));
        if (coupon != null) {
            coupon.putIfAbsent("used_by", "");
        }
        return coupon;
    }

    /** The company's paid times (its CRM module's too) are set to a day already past. */
    static void unpaid(Store store, JSONObject company) {
        company.put("payed_time", Companies.unpaid());
        JSONObject crm = company.getJSONObject("module_crm");
        if (crm != null) {
            crm.put("payed_time", Companies.unpaid());
        }
        store.put("companies", company);
    }
}
