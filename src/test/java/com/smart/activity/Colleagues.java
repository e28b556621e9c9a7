package com.smart.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.tornero.ai.StartDriver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Steps that the job tests of this package share: a colleague who joins, signing in to a company, opening a route. */
final class Colleagues {

    private Colleagues() {
    }

    /** A user (password secret12) who asked to join the company and whom its signed-in manager let in; gives the user's id. */
    static String join(StubServer server, String phone, String companyId) {
        UserProfile manager = UserSession.getCurrentUser();
        UserSession.setCurrentUser(null, false);
        UserProfile user = ServerApi.register(phone, "User " + phone, "secret12", "", null).getData();
        ServerApi.userApply(user.getId(), user.getToken(), companyId, "");
        UserSession.setCurrentUser(manager, false);
        ServerApi.approveJoinApply(server.store.find("join_applies", "user_id", user.getId()).getString("id"),
                manager.getId(), manager.getToken(), "1");
        return user.getId();
    }

    /**
     * Signs in as the user, who then chose the company, as the app finds its session when it starts; the user signed in
     * before logs out first, as the app's log-out does on the device (its per-user state goes with the session).
     */
    static void signIn(String phone, String companyId) {
        UserSession.setCurrentUser(null, false);
        // The call service's sign-out answer arrives before the next sign-in, as it does in real time.
        shadowOf(Looper.getMainLooper()).idle();
        UserProfile user = ServerApi.newLogin(phone, "secret12").getData();
        for (OrganizationInfoContent company : user.getCompany()) {
            if (company.getId().equals(companyId)) {
                user.setCom_info(company);
            }
        }
        UserSession.setCurrentUser(user, false);
        UserSession.refreshSavedUser(RuntimeEnvironment.getApplication());
    }

    /**
     * Confirms the dialog shown last by its positive button, as a user taps it; fails when the button isn't shown (a
     * blank label, one of the app's hidden strings, hides it), so no test gets past a button a user can't see.
     */
    static void confirm(StartDriver app) throws Exception {
        Button positive = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the dialog's positive button is not shown", positive.isShown());
        positive.performClick();
        app.command("wait");
    }

    /** Opens a route from the screen on top, as the assistant bar and the app grid do, and lets the app answer. */
    static void open(StartDriver app, String route) throws Exception {
        Router.getInstance().open(route);
        app.command("wait");
    }
}
