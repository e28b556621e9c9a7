package com.tornero.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import com.smart.net.ServerConfig;

import stubserver.StubServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app: boots it through its manifest in Robolectric, launches
 * the launcher screen, prints the texts the screen shows, and takes typed lines:
 * {@code tap <id-name or text>}, {@code type <id-name> <text>}, {@code back},
 * {@code shot <file.png>}, {@code quit}. Started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

    /**
     * The host's tabs: TabHost, TabActivity and ActivityGroup run their own code (Robolectric's shadows of them only
     * record the calls), and a tab's screen is started as the host starts any screen; named in robolectric.properties.
     */
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class TabScreens {
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> screen = started.get(id);
            if (screen == null) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).create().start().postCreate(null);
                started.put(id, screen);
            }
            if (screen != current && resumed) {
                if (current != null) {
                    current.pause();
                }
                screen.resume();
            }
            current = screen;
            return screen.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected void dispatchResume() {
            if (!resumed && current != null) {
                current.resume();
            }
            resumed = true;
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && current != null) {
                current.pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> screen : started.values()) {
                screen.stop().destroy();
            }
            started.clear();
            current = null;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        File data = new File(System.getProperty("stub.data", Files.createTempDirectory("stub-data").toString()));
        StubServer server = startBackEnd(data);
        System.out.println("back end: " + server.baseUrl() + " data: " + data);
        Result result = JUnitCore.runClasses(StartDriver.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the replacement back end on free loopback ports and points the app's setting at it. */
    public static StubServer startBackEnd(File data) throws Exception {
        StubServer server = StubServer.start(0, 0, data);
        System.setProperty(ServerConfig.SERVER_BASE, server.baseUrl());
        System.setProperty(ServerConfig.GATE_HOST, "127.0.0.1");
        System.setProperty(ServerConfig.GATE_PORT, String.valueOf(server.gateway.gatePort()));
        System.setProperty(ServerConfig.BROKER_URL, server.broker.lookupUrl());
        return server;
    }

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !screens.isEmpty(); ) {
            show();
            System.out.print("> ");
            System.out.flush();
            if ((line = in.readLine()) == null || line.trim().equals("quit")) {
                break;
            }
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Launches the launcher screen, as the host does, its storage mounted. */
    public void launch() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screens.push(Robolectric.buildActivity(InitActivity.class).setup());
        settle();
    }

    /** The screen on top. */
    public Activity top() {
        return screens.peek().get();
    }

    /** Runs a typed line, then lets the app answer. */
    public void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                View view = find(line.substring(4).trim());
                if (view == null) {
                    System.out.println("no such view");
                } else {
                    tap(view);
                }
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                top().onBackPressed();
                break;
            case "shot":
                View decor = top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                System.out.println("commands: tap <id-name or text>, type <id-name> <text>, back, shot <file.png>, quit");
        }
        settle();
    }

    /** Runs the main looper, its clock kept with the real one, while the app's background work posts its answers. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            startServices();
            follow();
        }
    }

    /** Runs the services the app started, as the host would. */
    private void startServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            try {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                System.out.println("no service " + name);
            }
        }
    }

    /** Starts the screen the top one asked for, and drops the ones that finished. */
    private void follow() {
        if (!screens.isEmpty() && top() instanceof ActivityGroup) {
            Activity tab = ((ActivityGroup) top()).getCurrentActivity();
            if (tab != null && tab.isFinishing()) {
                top().finish();
            }
        }
        while (!screens.isEmpty() && top().isFinishing()) {
            Activity done = screens.pop().pause().stop().destroy().get();
            if (!screens.isEmpty()) {
                result(done, screens.peek().get());
                screens.peek().restart().start().resume();
            }
        }
        for (ActivityController<? extends Activity> screen : screens) {
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    if (clearTop(type, next)) {
                        return;
                    }
                    screens.peek().pause().stop();
                    screens.push(Robolectric.buildActivity(type, next).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("no screen " + next.getComponent().getClassName());
                }
                return;
            }
        }
    }

    /**
     * A touch on the view: the nearest clickable view from it outwards takes the click, as a touch gives; a list's row
     * gives the list's item click.
     */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
        }
    }

    /** Hands a finished screen's result to the screen that started it for one, as the host does. */
    private static void result(Activity done, Activity caller) {
        try {
            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (NullPointerException e) {
            if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches")) {
                throw e;
            }
        }
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP and a screen of that type in the stack, closes the screens above
     * it; a single-top one then gets the intent, any other is closed and started anew.
     */
    private boolean clearTop(Class<? extends Activity> type, Intent next) {
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        boolean found = false;
        for (ActivityController<? extends Activity> screen : screens) {
            found |= screen.get().getClass() == type;
        }
        if (!found) {
            return false;
        }
        while (top().getClass() != type) {
            screens.pop().pause().stop().destroy();
        }
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            screens.peek().pause().newIntent(next).resume();
        } else {
            screens.pop().pause().stop().destroy();
            screens.push(Robolectric.buildActivity(type, next).setup());
        }
        return true;
    }

    /** The view of that id name or text, on the dialog shown last or else on the top screen. */
    public View find(String name) {
        Deque<View> roots = roots();
        if (top() instanceof ActivityGroup && ((ActivityGroup) top()).getCurrentActivity() != null) {
            // a tab's screen has its own window, which the group's id look-up doesn't enter
            roots.add(((ActivityGroup) top()).getCurrentActivity().getWindow().getDecorView());
        }
        for (View root : roots) {
            int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
            View view = id != 0 ? root.findViewById(id) : null;
            view = view != null ? view : findText(root, name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The windows a user sees: the dialogs still shown, last first, then the top screen. */
    private Deque<View> roots() {
        Deque<View> roots = new ArrayDeque<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.push(dialog.getWindow().getDecorView());
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() {
        System.out.println("== " + top().getClass().getSimpleName());
        for (View root : roots()) {
            print(root);
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText()
                    : text.getHint() != null && text.getHint().length() > 0 ? "(" + text.getHint() + ")" : null;
            if (shown != null) {
                System.out.println("  [" + (view instanceof EditText ? "edit " : "") + idName(view) + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
