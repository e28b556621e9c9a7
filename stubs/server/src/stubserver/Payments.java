/*
 * Replacement back end (stand-in for the app's server): payments, coupons, agents and promotion,
 * which can't be had here. Orders and uses are kept as records and nothing is ever paid: a
 * company's paid times stay a day already past, after any order or coupon too. The price table
 * is a data file beside it, stubs/server/pay_levels.json (setting stub.pay.levels). Also the app's
 * latest version, which is the setting stub.app.version, else the version the app says it has.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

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
            // An unknown code is a success without data, which the screen shows as not found.
            return StubServer.success(store.find("agents", "code", call.param("agent_code")));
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
            // The companies made by users who signed up through the caller's link or code, and those of them paid for.
            long invited = 0;
            long paid = 0;
            double fee = 0;
            for (JSONObject company : store.all("companies")) {
                JSONObject creator = store.get("users", company.getString("creator_uid"));
                if (creator != null && Tasks.me(call).equals(creator.getString("promoter"))) {
                    invited++;
                    paid += company.getString("payed_time").compareTo(LocalDate.now().toString()) > 0 ? 1 : 0;
                    for (JSONObject order : store.all("orders")) {
                        if (company.getString("id").equals(order.getString("company_id")) && "paid".equals(order.getString("status"))) {
                            fee += Double.parseDouble(order.getString("price"));
                        }
                    }
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("total_count", String.valueOf(invited));
            data.put("notpay_count", String.valueOf(invited - paid));
            data.put("pay_count", String.valueOf(paid));
            data.put("pay_fee", BigDecimal.valueOf(fee).stripTrailingZeros().toPlainString());
            data.put("trans", trans);
            return StubServer.success(data);
        });
        server.handle("getPayLevelInfoAndMemo", call -> {
            // The price table that this stand-in holds (stub.pay.levels): the module's levels, else the plan's.
            JSONArray table = JSON.parseArray(new String(Files.readAllBytes(
                    Paths.get(StubServer.setting("stub.pay.levels", "stubs/server/pay_levels.json"))), StandardCharsets.UTF_8));
            JSONArray levels = new JSONArray();
            for (String module : new String[] {call.param("payment_module"), ""}) {
                for (Object level : table) {
                    if (module.equals(((JSONObject) level).getString("payment_module"))) {
                        levels.add(level);
                    }
                }
                if (!levels.isEmpty()) {
                    break;
                }
            }
            return StubServer.success(levels);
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

    /**
     * A company whose paid plan ends within the next seven days is told once for that end, in its company chat (its
     * root group's room): a system message (group_pay_will_exipre) with the days left, whose row offers the renewal.
     */
    static void willExpire(StubServer server) {
        synchronized (server.store) {
            for (JSONObject company : server.store.all("companies")) {
                String end = company.getString("payed_time");
                long days;
                try {
                    days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(end.substring(0, 10)));
                } catch (RuntimeException e) {
                    continue;
                }
                if (days < 1 || days > 7 || end.equals(company.getString("expire_told"))) {
                    continue;
                }
                JSONObject params = new JSONObject(true);
                params.put("msg_type", "group_pay_will_exipre");
                params.put("company_id", company.getString("id"));
                JSONObject message = new JSONObject(true);
                message.put("type", "system");
                message.put("content", "本群专业版将于" + days + "天后到期");
                message.put("company_id", company.getString("id"));
                message.put("rid", company.getString("root_group"));
                message.put("target", "*");
                message.put("params", params);
                server.gateway.deliver(message, "");
                company.put("expire_told", end);
                server.store.put("companies", company);
            }
        }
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
