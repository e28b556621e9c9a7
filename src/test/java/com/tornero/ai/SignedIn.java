package com.tornero.ai;

import com.alibaba.fastjson.JSONObject;
import com.smart.base.UserSession;
import com.smart.content.RegisterUserInfo;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import java.time.LocalDate;

/** The signed-in state that the jobs after the start begin from, made as the start tests make it. */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * A user with the password secret12, through the back end's own actions, with a company of that name paid for a
     * year by the test's own call, signed in with that company chosen, as the app finds its session when it starts;
     * gives the company's id.
     */
    public static String as(StubServer server, String phone, String companyName) {
        RegisterUserInfo user = ServerApi.register(phone, "User " + phone, "secret12", "", null);
        String id = ServerApi.createCompany(user.getData().getId(), user.getData().getToken(), companyName).getData()
                .getCompany_info().getId();
        JSONObject company = server.store.get("companies", id);
        company.put("payed_time", LocalDate.now().plusYears(1).toString());
        server.store.put("companies", company);
        UserProfile profile = ServerApi.newLogin(phone, "secret12").getData();
        profile.setCom_info(profile.getCompany().get(0));
        profile.setCompany(null);
        UserSession.setCurrentUser(profile, false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
        return id;
    }
}
