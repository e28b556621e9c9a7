package com.tornero.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.WindowManagerImpl;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import com.android.providers.calendar.CalendarProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import com.android.providers.media.MediaScannerReceiver;
import com.smart.base.calendarDatabase.Calendar;
import com.smart.net.ServerConfig;

import stubserver.StubServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of running the app: boots it through its manifest in Robolectric, launches
 * the launcher screen, prints the texts the screen shows, with the windows over it and toasts, and takes typed lines:
 * {@code tap <id-name or text>}, {@code longpress <id-name or text>}, {@code swipe <id-name or text> left|right|up|down},
 * {@code type <id-name or hint> <text>}, {@code enter <id-name or hint>}, {@code back}, {@code home}, {@code notifications},
 * {@code location <lat> <lon>}, {@code wifi <name> <bssid>},
 * {@code say <text>}, {@code contact <name> <phone or e-mail>}, {@code picture <file>}, {@code shot <file.png>},
 * {@code quit}. Started by the README's start command.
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
        @RealObject
        private LocalActivityManager manager;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;
        private boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> screen = started.get(id);
            if (screen == null) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent);
                // the tab host is the tab's parent, as getParent() gives it on a phone
                shadowOf(screen.get()).setParent(ReflectionHelpers.getField(manager, "mParent"));
                screen.create().start().postCreate(null);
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
        if (!Object.class.getModule().isOpen("java.io", StartDriver.class.getModule())) {
            // exec:java runs in Maven's own JVM, which takes no --add-opens; the native graphics decode files through
            // java.io.FileDescriptor's fd, so the driver runs in a JVM of its own that opens it
            List<String> java = new ArrayList<>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.io=ALL-UNNAMED"));
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("stub.") || name.startsWith("robolectric.")) {
                    java.add("-D" + name + "=" + System.getProperty(name));
                }
            }
            List<String> classPath = new ArrayList<>();
            for (java.net.URL url : ((java.net.URLClassLoader) StartDriver.class.getClassLoader()).getURLs()) {
                classPath.add(new File(url.toURI()).getPath());
            }
            java.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, classPath), StartDriver.class.getName()));
            java.addAll(Arrays.asList(args));
            System.exit(new ProcessBuilder(java).inheritIO().start().waitFor());
        }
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
        // the web pages' development address (host:port), where the back end serves them under mobile/
        System.setProperty(ServerConfig.FLOW_DEV_URL, server.baseUrl().replaceAll("^http://|/$", ""));
        return server;
    }

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The looper's timers: messages that were posted again as they ran, each as {@link #queued()} keys it. */
    private final Set<List<Object>> timers = new HashSet<>();
    /** The toasts printed so far. */
    private int toasts;
    /** The device's position that the {@code location} command set, which its GPS then reports; null before. */
    private Location position;
    /** Whether the last command was {@code say}: what it said is heard until the next command has run. */
    private boolean said;
    /** Whether the app is in the background ({@code home}) until the user opens it again. */
    private boolean background;
    /** Whether the notification shade is pulled down ({@code notifications}), until the next command. */
    private boolean shade;
    /** Whether the app ended its own process, until the user starts it again. */
    private boolean ended;

    @Test
    public void run() throws Exception {
        boot();
        // the lines as the user types them; the end of the input reads as quit
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String read; (read = in.readLine()) != null; ) {
                    lines.add(read);
                }
            } catch (java.io.IOException e) {
                System.out.println("error: " + e);
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !screens.isEmpty(); ) {
            show();
            System.out.print("> ");
            System.out.flush();
            // the app runs on, as a phone's does, while the user reads and types
            for (int i = 0; (line = lines.poll()) == null; i++) {
                step(i);
                printToasts();
            }
            if (line.trim().equals("quit")) {
                break;
            }
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /**
     * Launches the launcher screen as {@link #boot()} does; then, as the job tests begin, closes the home's check-in
     * reminder when it shows (on a workday before the end of duty, with no check-in yet), as a user does first. The
     * start command leaves it to the user.
     */
    public void launch() throws Exception {
        boot();
        for (String close : new String[] {"index_close_img_black", "index_close_img_white"}) {
            if (find(close) != null && onScreen(find(close))) {
                command("tap " + close);
            }
        }
    }

    /** Launches the launcher screen, as the host does, its storage mounted and the device's calendar there. */
    public void boot() throws InterruptedException {
        // one process runs a class's tests here: the chat data outlives a test, the looper's messages don't, so saves
        // left waiting on a message that was dropped (the next ones queue behind them for ever) are sent on, as on a phone
        Object chat = ReflectionHelpers.getStaticField(com.smart.service.ChatDataManager.class, "sInstance");
        android.os.Handler saves = chat == null ? null : ReflectionHelpers.getField(chat, "saveHandler");
        if (saves != null && !((List<?>) ReflectionHelpers.getField(chat, "pendingSaveItems")).isEmpty() && !saves.hasMessages(0)) {
            saves.sendEmptyMessageDelayed(0, 1500);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(CalendarProvider.class, Calendar.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // the phone's media scanner adds a picture to the album when an app asks it to index the file
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new MediaScannerReceiver(), scan);
        // a sound the app plays lasts as long as its frames if it is a voice file (AMR), else two seconds (the task reminder's)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length(source), 0));
        // the microphone hears silence at the rate it records: a read returns once its samples have been heard
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return heard(record, sizeInBytes / 2) * 2;
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return heard(record, sizeInShorts);
            }
        });
        open();
    }

    /** Waits as long as the recorder takes to hear that many 16-bit samples; gives their number. */
    private static int heard(android.media.AudioRecord record, int samples) {
        try {
            Thread.sleep(samples * 1000L / Math.max(1, record.getSampleRate() * Math.max(1, record.getChannelCount())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return samples;
    }

    /** Opens the launcher screen, as the app's icon does. */
    private void open() throws InterruptedException {
        screens.push(Robolectric.buildActivity(InitActivity.class).setup());
        settle(4);
    }

    /** The screen on top. */
    public Activity top() {
        return screens.peek().get();
    }

    /**
     * Runs a typed line, then lets the app answer; after a line that is no command, such as {@code wait}, the app runs
     * until it has had two seconds on end with nothing to do, as a user waits.
     */
    public void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        int quiet = 4;
        // what was said is heard by a session listening, or by one the next command starts (the home's 按住说话 held)
        boolean heard = said;
        said = false;
        // on the shade a tap takes a notification and back closes the shade; any other command closes it too
        boolean shaded = shade && (words[0].equals("tap") || words[0].equals("back"));
        shade = false;
        boolean keyboard = keyboardUp();
        if (ended && !shaded && Arrays.asList("tap", "longpress", "swipe", "type", "enter", "back", "shot").contains(words[0])) {
            // the app ended itself: the user starts it afresh from its icon, at its first screen, before the command
            ended = false;
            background = false;
            ShadowProcess.clearKilledProcesses();
            while (!screens.isEmpty()) {
                close(screens.pop());
            }
            // its services ended with its process (stopped as onDestroy stops them); the next start creates them again
            services.values().forEach(ServiceController::destroy);
            services.clear();
            // and the signed-in user and the chat data that it held: the next start reads them from its files, as a new
            // process does
            for (String[] held : new String[][] {{"com.smart.base.UserSession", "currentUser"}, {"com.smart.service.ChatDataManager", "sInstance"}}) {
                java.lang.reflect.Field memory = Class.forName(held[0]).getDeclaredField(held[1]);
                memory.setAccessible(true);
                memory.set(null, null);
            }
            open();
        }
        if (background && !shaded && Arrays.asList("tap", "longpress", "swipe", "type", "enter", "back", "shot").contains(words[0])) {
            // the user opens the app again from the launcher, a second or so after leaving it, and it answers before the
            // command; meanwhile the app runs in the background
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            background = false;
            screens.peek().restart().start().resume();
            settle(4);
        }
        switch (words[0]) {
            case "say":
                said = true;
                heard = false;
                com.iflytek.cloud.SpeechRecognizer.hear(line.substring(3).trim());
                cn.yunzhisheng.b.a_2.hear(line.substring(3).trim());
                break;
            case "contact":
                // the phone's address book gets an entry: a name, then its phone number or e-mail address
                String[] entry = line.substring(7).trim().split("\\s+(?=\\S+$)");
                if (entry.length < 2) {
                    System.out.println("contact <name> <phone or e-mail>");
                    break;
                }
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.DISPLAY_NAME, entry[0]);
                values.put(ContactsContract.Data.DATA1, entry[1]);
                RuntimeEnvironment.getApplication().getContentResolver().insert(entry[1].contains("@")
                        ? ContactsContract.CommonDataKinds.Email.CONTENT_URI
                        : ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
                break;
            case "picture":
                // the phone's album gets a picture: the file, as a camera or a download puts one on the phone
                ContentValues picture = new ContentValues();
                picture.put(MediaStore.Images.Media.DATA, new File(line.substring(7).trim()).getAbsolutePath());
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
                break;
            case "tap":
                if (shaded) {
                    notification(line.substring(4).trim());
                    break;
                }
                // at a point of the view, x and y dp from its top left corner, when the whole text names no view
                String tapped = line.substring(4).trim();
                Matcher point = Pattern.compile("(.+?)\\s+(\\d+)\\s+(\\d+)").matcher(tapped);
                boolean atPoint = find(tapped) == null && point.matches();
                View view = find(atPoint ? point.group(1) : tapped);
                if (view == null) {
                    System.out.println("no such view");
                } else if (reachable(view) && !covered(view)) {
                    if (!atPoint) {
                        tap(view);
                    } else {
                        int[] at = new int[2];
                        view.getLocationInWindow(at);
                        float density = view.getResources().getDisplayMetrics().density;
                        long down = SystemClock.uptimeMillis();
                        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                            touch(view.getRootView(), down, down, action, at[0] + Integer.parseInt(point.group(2)) * density,
                                    at[1] + Integer.parseInt(point.group(3)) * density);
                        }
                    }
                }
                break;
            case "longpress":
                // held for as many seconds as a number after the view says, in real time; else just past a long press
                String target = line.substring(9).trim();
                Matcher seconds = Pattern.compile("(.+?)\\s+(\\d+(?:\\.\\d+)?)").matcher(target);
                long hold = 0;
                if (seconds.matches() && find(target) == null) {
                    target = seconds.group(1);
                    hold = (long) (Double.parseDouble(seconds.group(2)) * 1000);
                }
                View held = find(target);
                if (held == null) {
                    System.out.println("no such view");
                } else if (reachable(held) && !covered(held)) {
                    longPress(held, hold);
                }
                break;
            case "swipe":
                String[] row = line.substring(5).trim().split("\\s+(?=(left|right|up|down)$)");
                View swiped = row.length == 2 ? find(row[0]) : null;
                if (swiped == null) {
                    System.out.println(row.length == 2 ? "no such view" : "swipe <id-name or text> left|right|up|down");
                } else if (reachable(swiped) && !covered(swiped)) {
                    swipe(swiped, row[1]);
                }
                break;
            case "location":
                position = new Location(LocationManager.GPS_PROVIDER);
                position.setLatitude(Double.parseDouble(words[1]));
                position.setLongitude(Double.parseDouble(words[2]));
                position.setAccuracy(5);
                gps();
                break;
            case "type":
                // a field a user can type into: one a finger reaches, as tap's, enabled and taking focus
                View field = words.length > 1 ? find(words[1]) : null;
                if (!(field instanceof EditText)) {
                    System.out.println("no such view");
                } else if (reachable(field) && !covered(field) && (field.isEnabled() && field.isFocusable()
                        || say("not editable: " + name(field)))) {
                    ((EditText) field).setText(words.length > 2 ? words[2] : "");
                }
                break;
            case "wifi":
                // a Wi-Fi network comes within the phone's reach and the phone joins it: its name, then its BSSID
                String[] network = line.substring(4).trim().split("\\s+(?=\\S+$)");
                WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
                ScanResult seen = new ScanResult();
                seen.SSID = network[0];
                seen.BSSID = network[1];
                shadowOf(wifi).setScanResults(Collections.singletonList(seen));
                WifiInfo joined = ShadowWifiInfo.newInstance();
                shadowOf(joined).setSSID(network[0]);
                shadowOf(joined).setBSSID(network[1]);
                shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
                shadowOf(wifi).setConnectionInfo(joined);
                break;
            case "enter":
                // the soft keyboard's action key (search, done …) on a field a finger reaches: the field's editor action
                View keyed = words.length > 1 ? find(line.substring(5).trim()) : null;
                if (!(keyed instanceof EditText)) {
                    System.out.println("no such view");
                } else if (reachable(keyed) && !covered(keyed)) {
                    int action = ((EditText) keyed).getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    ((EditText) keyed).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                }
                break;
            case "back":
                if (shaded) {
                    break;
                }
                if (keyboard) {
                    // a field holds the soft keyboard: the back key closes the keyboard first
                    keyboardService().hideSoftInputFromWindow(top().getWindow().getDecorView().getWindowToken(), 0);
                    break;
                }
                // the back key reaches the screen's window on top that takes keys (a dialog, a focusable pop-up) first
                View keys = top().getWindow().getDecorView();
                for (View window : roots()) {
                    Activity owner = owner(window);
                    if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags
                            & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                            && owner != null && (owner == top() || owner.getParent() == top())) {
                        keys = window;
                        break;
                    }
                }
                // the key goes down and up, as a phone sends it, so a screen's onKeyDown answers it
                keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "home":
                // the phone's home button: the app goes to the background until the user opens it again
                if (!background) {
                    background = true;
                    screens.peek().pause().stop();
                }
                break;
            case "notifications":
                // the notification shade, pulled down over the app or the phone's home screen; printed once settled
                shade = true;
                break;
            case "shot":
                View decor = top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                Canvas drawn = new Canvas(bitmap);
                // the screen's window, then the windows over it (dialogs, pop-ups, menus) in their order, each where it shows
                int[] screen = new int[2];
                decor.getLocationOnScreen(screen);
                for (java.util.Iterator<View> windows = roots().descendingIterator(); windows.hasNext(); ) {
                    View window = windows.next();
                    int[] at = new int[2];
                    window.getLocationOnScreen(at);
                    drawn.save();
                    drawn.translate(at[0] - screen[0], at[1] - screen[1]);
                    window.draw(drawn);
                    drawn.restore();
                }
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                System.out.println("commands: tap <id-name or text> [x y], longpress <id-name or text>, "
                        + "swipe <id-name or text> left|right|up|down, type <id-name or hint> <text> (a name#n: the n-th shown), "
                        + "enter <id-name or hint>, back, home, notifications, "
                        + "location <lat> <lon>, wifi <name> <bssid>, say <text>, contact <name> <phone or e-mail>, picture <file>, shot <file.png>, quit");
                quiet = 40;
        }
        settle(quiet);
        if (keyboard && !screens.isEmpty() && !keyboardUp()) {
            // the keyboard went down: the screen, which gave it room, lays out at its full height again
            View decor = top().getWindow().getDecorView();
            for (int height : new int[] {decor.getHeight() / 2, decor.getHeight()}) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, decor.getWidth(), height);
            }
            settle(quiet);
        }
        // the app's own exit (AppExitHelper.exitApp) ends its process: the phone shows its home screen
        ended |= ShadowProcess.wasKilled(android.os.Process.myPid());
        if (heard) {
            com.iflytek.cloud.SpeechRecognizer.hear(null);
            cn.yunzhisheng.b.a_2.hear(null);
        }
    }

    /** A voice file's length in milliseconds: 20 for each AMR frame it holds, by the frame's mode; else two seconds. */
    private static int length(DataSource source) {
        try {
            java.lang.reflect.Field named = DataSource.class.getDeclaredField("dataSource");
            named.setAccessible(true);
            String name = String.valueOf(named.get(source));
            byte[] sound;
            try (java.io.InputStream in = name.startsWith("http") ? new java.net.URL(name).openStream() : new java.io.FileInputStream(name)) {
                sound = in.readAllBytes();
            }
            if (!new String(sound, 0, Math.min(6, sound.length), "ISO-8859-1").equals("#!AMR\n")) {
                return 2000;
            }
            int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
            int frames = 0;
            for (int at = 6; at < sound.length; at += 1 + sizes[(sound[at] >> 3) & 0x0F]) {
                frames++;
            }
            return frames * 20;
        } catch (ReflectiveOperationException | java.io.IOException e) {
            return 2000;
        }
    }

    /** Whether the soft keyboard is up: the app asked for it and has not hidden it, and a field shows on the screen on top. */
    private boolean keyboardUp() {
        return !screens.isEmpty() && shadowOf(keyboardService()).isSoftInputVisible() && showsField(top().getWindow().getDecorView());
    }

    private static boolean showsField(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsField(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return view instanceof EditText && onScreen(view);
    }

    private static InputMethodManager keyboardService() {
        return (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Runs the main looper, its clock kept with the real one, until for that many steps of 50 ms on end no thread of a
     * pool in the app (a request, an AsyncTask, a mail command) has run a task and nothing was due on the looper within
     * two seconds but its timers, the messages that post themselves again as they run (half a minute at most), so that
     * what a request's answer starts, even after a delay, is answered too. The GPS reports the position once a second.
     * Then prints the toasts shown meanwhile.
     */
    private void settle(int steps) throws InterruptedException {
        for (int i = 0, quiet = 0; i < 300 && quiet < steps; i++, quiet = busy() ? 0 : quiet + 1) {
            step(i);
        }
        printToasts();
    }

    /** The app runs for 50 ms, on the main looper and the clock; the i-th step of a run, the GPS reporting each second. */
    private void step(int i) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 50;
        Map<List<Object>, Long> due = queued();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        due.values().removeIf(when -> when > end);
        due.keySet().retainAll(queued().keySet());
        timers.addAll(due.keySet());
        Thread.sleep(50);
        if (i % 20 == 19) {
            gps();
        }
        startServices();
        follow();
        if (!screens.isEmpty()) {
            for (View root : roots()) {
                frame(root);
            }
        }
    }

    /** A frame drawn, as a phone draws each one: the views' scrolls under way (a pager's page turning) move on. */
    private static void frame(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.computeScroll();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Whether a request of the app is still under way, or its answer waits on the main looper, or is due soon. */
    private boolean busy() {
        Map<List<Object>, Long> queued = queued();
        queued.keySet().removeAll(timers);
        long soon = SystemClock.uptimeMillis() + 2000;
        return working() || !shadowOf(Looper.getMainLooper()).isIdle()
                || queued.values().stream().anyMatch(when -> when < soon);
    }

    /** Whether a pool's thread of the app, other than this one, runs a task rather than waiting for one. */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String frames = Arrays.toString(thread.getValue());
            if (thread.getKey() != Thread.currentThread()
                    && thread.getKey().getContextClassLoader() == Thread.currentThread().getContextClassLoader()
                    && frames.contains("ThreadPoolExecutor.runWorker")
                    && !frames.contains("ThreadPoolExecutor.getTask")) {
                return true;
            }
        }
        return false;
    }

    /** The main looper's messages, each as its handler, what and callback's type, with when the first one is due. */
    private static Map<List<Object>, Long> queued() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        Map<List<Object>, Long> queued = new HashMap<>();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null;
                    m = ReflectionHelpers.getField(m, "next")) {
                Object callback = m.getCallback() == null ? null : m.getCallback().getClass();
                queued.putIfAbsent(Arrays.asList(m.getTarget(), m.what, callback), m.getWhen());
            }
        }
        return queued;
    }

    /** The device's GPS reports the position set, as a fix of now, to the app's location listeners. */
    private void gps() {
        if (position != null) {
            Location fix = new Location(position);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(fix);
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
            Activity done = close(screens.pop());
            if (!screens.isEmpty()) {
                result(done, screens.peek().get());
                // one that finished as it started another screen leaves the one under it stopped, as a phone does
                if (!starting()) {
                    screens.peek().restart().start().resume();
                }
            }
        }
        // screens asked for at once start in the order asked, as a phone starts them (the shadow hands out the last first)
        List<Intent> pending = ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "startedActivities");
        for (ActivityController<? extends Activity> screen : screens) {
            Intent next = pending.isEmpty() ? null : pending.remove(0);
            if (next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) && next.getComponent() == null) {
                camera(screen.get(), next);
                return;
            }
            Intent asked = next != null && Intent.ACTION_CHOOSER.equals(next.getAction())
                    ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            if (asked != null && Intent.ACTION_GET_CONTENT.equals(asked.getAction()) && asked.getComponent() == null) {
                files(screen.get(), next);
                return;
            }
            // an intent that names only an action goes to the app's screen that declares it, as the phone resolves it
            android.content.ComponentName target = next == null || next.getComponent() != null ? null
                    : next.resolveActivity(screen.get().getPackageManager());
            if (target != null && target.getPackageName().equals(screen.get().getPackageName())) {
                next.setComponent(target);
            }
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    if (!clearTop(type, next)) {
                        start(type, next);
                    }
                } catch (ClassNotFoundException e) {
                    System.out.println("no screen " + next.getComponent().getClassName());
                }
                return;
            }
        }
    }

    /**
     * The phone's camera: takes a plain picture (one colour, 640x480), writes it where the intent asks (EXTRA_OUTPUT),
     * or else hands it back as the answer's "data", and answers OK to the screen that asked.
     */
    private static void camera(Activity caller, Intent capture) {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(70, 130, 180));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent answer = new Intent();
        if (output == null) {
            answer.putExtra("data", photo);
        } else {
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : caller.getContentResolver().openOutputStream(output)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (java.io.IOException e) {
                System.out.println("camera: can't write " + output);
                return;
            }
        }
        shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, answer);
    }

    /**
     * The phone's file picker (ACTION_GET_CONTENT, as 添加附件 asks, or a chooser for it): picks the album's newest
     * picture (the "picture" command's) and answers with its file, or answers cancelled when the album is empty.
     */
    private static void files(Activity caller, Intent pick) {
        try (android.database.Cursor newest = caller.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, "date_added DESC, _id DESC")) {
            if (newest == null || !newest.moveToFirst()) {
                shadowOf(caller).receiveResult(pick, Activity.RESULT_CANCELED, null);
                return;
            }
            shadowOf(caller).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(newest.getString(0)))));
        }
    }

    /** Whether a screen asked to start another screen of the app that the driver hasn't started yet. */
    private boolean starting() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && next.getComponent() != null;
    }

    /**
     * Starts a screen over the top one, as a phone does: the top one pauses, and stops when the new one shows; a screen
     * that finishes in onCreate is destroyed at once, never started, and the one under it comes back.
     */
    private void start(Class<? extends Activity> type, Intent next) {
        ActivityController<? extends Activity> under = screens.peek();
        if (under != null && under.get().isResumed()) {
            under.pause();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).create();
        // a screen started while the app is in the background (a notification's) brings the app to the front
        background = false;
        if (!screen.get().isFinishing()) {
            if (under != null && !ReflectionHelpers.<Boolean>getField(under.get(), "mStopped")) {
                under.stop();
            }
            screens.push(screen.start().postCreate(null).resume().visible().topActivityResumed(true));
        } else if (under != null) {
            result(screen.destroy().get(), under.get());
            if (!starting()) {
                back(under).resume();
            }
        } else {
            screen.destroy();
        }
    }

    /** A stopped screen restarted, as when the user comes back to it. */
    private static ActivityController<? extends Activity> back(ActivityController<? extends Activity> screen) {
        return ReflectionHelpers.<Boolean>getField(screen.get(), "mStopped") ? screen.restart().start() : screen;
    }

    /** Ends a screen as a phone does: pauses it if it runs, stops and destroys it; gives the screen. */
    private static Activity close(ActivityController<? extends Activity> screen) {
        if (screen.get().isResumed()) {
            screen.pause();
        }
        return screen.stop().destroy().get();
    }

    /** Whether the view is shown, it and the views around it; if not, says so, as it can't be touched. */
    private static boolean shown(View view) {
        return view.isShown() || say("not shown: " + name(view));
    }

    /** Whether a finger can reach the view: shown, and some of it inside its window; if not, says so. */
    private static boolean reachable(View view) {
        return shown(view) && (onScreen(view) || say("outside the window: " + name(view)));
    }

    private static boolean say(String line) {
        System.out.println(line);
        return false;
    }

    /** A view's id name, else the text it shows, as the listing prints it, else its class. */
    private static String name(View view) {
        String text = text(view);
        return !idName(view).isEmpty() ? idName(view) : text != null ? text : view.getClass().getSimpleName();
    }

    /** The first text the view shows, itself or inside it, or null. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Whether a window of the top screen shown over the view's own, and not below it (a system window such as the demo
     * bar lies over the app's), takes every touch (a dialog: one that isn't FLAG_NOT_TOUCH_MODAL, nor FLAG_NOT_FOCUSABLE,
     * which implies it, nor FLAG_NOT_TOUCHABLE), as a phone gives it every touch; if so, says so.
     */
    private boolean covered(View view) {
        for (View window : roots()) {
            if (window == view.getRootView()) {
                return false;
            }
            if (owner(window) != null && layer(window) >= layer(view.getRootView())
                    && (((WindowManager.LayoutParams) window.getLayoutParams()).flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) == 0) {
                return !say("covered by " + name(window) + ": " + name(view));
            }
        }
        return false;
    }

    /** The window's layer: the app's screens and dialogs, their pop-ups above them, system windows above all. */
    private static int layer(View window) {
        int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
        return type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW ? 2 : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW ? 1 : 0;
    }

    /**
     * Whether the view is shown and some of it is inside its window, not cut off by the views around it (a pager's
     * neighbouring page, a list's row scrolled away) or beyond the window's edges.
     */
    private static boolean onScreen(View view) {
        return view.isShown() && visible(view) != null;
    }

    /** The part of the view a user sees, in its window's coordinates, cut by the views around it that clip it; or null. */
    private static android.graphics.Rect visible(View view) {
        android.graphics.Rect seen = place(view);
        for (View v = view; v.getParent() instanceof ViewGroup; ) {
            v = (View) v.getParent();
            if ((((ViewGroup) v).getClipChildren() || !(v.getParent() instanceof View)) && !seen.intersect(place(v))) {
                return null;
            }
        }
        return seen.isEmpty() ? null : seen;
    }

    /**
     * Whether a view that takes touches and is drawn after it, in a group around it, lies over its middle (a search
     * cover over a list), so that it isn't in sight.
     */
    private static boolean underCover(View view) {
        android.graphics.Rect seen = visible(view);
        for (View v = view; seen != null && v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            ViewGroup group = (ViewGroup) v.getParent();
            for (int i = group.indexOfChild(v) + 1; i < group.getChildCount(); i++) {
                View above = group.getChildAt(i);
                if (above.getVisibility() == View.VISIBLE && above.isClickable() && place(above).contains(seen.centerX(), seen.centerY())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static android.graphics.Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * A finger on the view, through its window at the middle of the view's part in sight, as on a phone: the views
     * there take the touch down and up as their own touch handling decides, so click and touch listeners answer and a
     * list's row gives what the list makes of it. Where the views around the view take no touches and the smallest
     * view group around it that holds views taking touches holds one, that one is tapped, as a finger taps the face
     * above a name (unless that group is a row of a list that opens its rows). A view that another one covers there
     * isn't touched: the driver says so.
     */
    private static void tap(View view) {
        boolean grouped = false;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            List<View> touched = new ArrayList<>();
            if (!grouped && v instanceof ViewGroup && !takesTouches(v)) {
                touchable((ViewGroup) v, touched);
                grouped = !touched.isEmpty();
            }
            if (touched.size() == 1 && !(v.getParent() instanceof AdapterView && opensRows((AdapterView<?>) v.getParent()))) {
                tap(touched.get(0));
                return;
            }
            if (takesTouches(v) || v.getParent() instanceof AdapterView) {
                android.graphics.Rect seen = visible(view);
                float[] at = onLink(view, seen);
                View root = view.getRootView();
                long down = SystemClock.uptimeMillis();
                touch(root, down, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
                View taker = taker(root);
                if (taker != null && !within(taker, view) && !within(v, taker)) {
                    touch(root, down, down + 50, MotionEvent.ACTION_CANCEL, at[0], at[1]);
                    say("covered by " + name(taker) + ": " + name(view));
                } else {
                    touch(root, down, down + 50, MotionEvent.ACTION_UP, at[0], at[1]);
                }
                return;
            }
        }
    }

    /**
     * Where a finger touches the view: the middle of its part in sight, or of a text's link (its first clickable part,
     * such as a file's name) when the text holds one, as a user taps the link's words.
     */
    private static float[] onLink(View view, android.graphics.Rect seen) {
        float[] at = {seen.exactCenterX(), seen.exactCenterY()};
        if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned && ((TextView) view).getLayout() != null) {
            TextView text = (TextView) view;
            android.text.Spanned words = (android.text.Spanned) text.getText();
            android.text.style.ClickableSpan[] links = words.getSpans(0, words.length(), android.text.style.ClickableSpan.class);
            if (links.length > 0) {
                android.text.Layout layout = text.getLayout();
                int start = words.getSpanStart(links[0]);
                int line = layout.getLineForOffset(start);
                float right = words.getSpanEnd(links[0]) >= layout.getLineEnd(line) ? layout.getLineRight(line)
                        : layout.getPrimaryHorizontal(words.getSpanEnd(links[0]));
                int[] origin = new int[2];
                view.getLocationInWindow(origin);
                at[0] = origin[0] + text.getTotalPaddingLeft() - text.getScrollX() + (layout.getPrimaryHorizontal(start) + right) / 2;
                at[1] = origin[1] + text.getTotalPaddingTop() - text.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            }
        }
        return at;
    }

    /** Whether the list opens a tapped row: it has an item click listener, or makes its own item clicks. */
    private static boolean opensRows(AdapterView<?> list) {
        for (Class<?> type = list.getClass(); !type.getName().startsWith("android."); type = type.getSuperclass()) {
            try {
                type.getDeclaredMethod("performItemClick", View.class, int.class, long.class);
                return true;
            } catch (NoSuchMethodException e) {
                // not this class's own
            }
        }
        return list.getOnItemClickListener() != null;
    }

    /** The innermost view that took the touch down going on in the window, or null for none. */
    private static View taker(View root) {
        View taker = null;
        for (View v = root; v instanceof ViewGroup; ) {
            Object target = ReflectionHelpers.getField(v, "mFirstTouchTarget");
            v = target == null ? null : ReflectionHelpers.<View>getField(target, "child");
            taker = v != null ? v : taker;
        }
        return taker;
    }

    /** Whether the view is the group or inside it. */
    private static boolean within(View group, View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == group) {
                return true;
            }
        }
        return false;
    }

    private static boolean takesTouches(View view) {
        return view.isClickable() || view.isLongClickable() || touchListener(view) != null;
    }

    /** The views inside the group, shown and in the window, that take touches. */
    private static void touchable(ViewGroup group, List<View> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (onScreen(child) && takesTouches(child)) {
                found.add(child);
            } else if (onScreen(child) && child instanceof ViewGroup) {
                touchable((ViewGroup) child, found);
            }
        }
    }

    private static Object touchListener(View view) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        return listeners == null ? null : ReflectionHelpers.getField(listeners, "mOnTouchListener");
    }

    /**
     * A finger dragged across the view, left, right, up or down, from an eighth in from one side to an eighth from the
     * other, through its window, along the middle of the view's part in sight.
     */
    private static void swipe(View view, String direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        boolean across = direction.equals("left") || direction.equals("right");
        boolean forward = direction.equals("right") || direction.equals("down");
        int start = across ? at[0] : at[1];
        int length = across ? view.getWidth() : view.getHeight();
        float from = start + length * (forward ? 1 : 7) / 8f;
        float to = start + length * (forward ? 7 : 1) / 8f;
        android.graphics.Rect seen = visible(view);
        // across the middle of the part in sight, as a finger swipes a row that the list's edge cuts
        float middle = across ? seen.exactCenterY() : seen.exactCenterX();
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, across ? from : middle, across ? middle : from);
        for (int i = 1; i <= 10; i++) {
            // between the finger's moves the app runs what its touch handling posted (a row's drag starting)
            shadowOf(Looper.getMainLooper()).idle();
            float along = from + (to - from) * i / 10;
            touch(root, down, down + 20 * i, MotionEvent.ACTION_MOVE, across ? along : middle, across ? middle : along);
        }
        if (!across) {
            // up or down, the finger rests before it lifts, so the list moves by the drag alone and flings no further
            touch(root, down, down + 500, MotionEvent.ACTION_MOVE, middle, to);
        }
        touch(root, down, across ? down + 220 : down + 520, MotionEvent.ACTION_UP, across ? to : middle, across ? middle : to);
    }

    /**
     * A finger held on the view, through its window, then lifted: for that many milliseconds in real time, the app
     * running meanwhile (a recording goes on), or with none for longer than a long press takes.
     */
    private static void longPress(View view, long hold) throws InterruptedException {
        android.graphics.Rect seen = visible(view);
        float x = seen.exactCenterX();
        float y = seen.exactCenterY();
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, down, MotionEvent.ACTION_DOWN, x, y);
        if (hold == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        for (long end = System.currentTimeMillis() + hold; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        touch(root, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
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
            close(screens.pop());
        }
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            (top().isResumed() ? screens.peek().pause() : back(screens.peek())).newIntent(next).resume();
        } else {
            close(screens.pop());
            start(type, next);
        }
        return true;
    }

    /**
     * The view of that id name or text (or a field's hint), on the window shown last or else on the top screen; one
     * that is shown, inside the window, before one of the same id or text that isn't.
     */
    public View find(String name) {
        Deque<View> roots = roots();
        if (top() instanceof ActivityGroup && ((ActivityGroup) top()).getCurrentActivity() != null) {
            // a tab's screen has its own window, which the group's id look-up doesn't enter
            roots.add(((ActivityGroup) top()).getCurrentActivity().getWindow().getDecorView());
        }
        Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(name);
        if (nth.matches()) {
            // the n-th of the views shown in the window with that id or text, in the order the windows list them
            List<View> shown = new ArrayList<>();
            int id = top().getResources().getIdentifier(nth.group(1), "id", top().getPackageName());
            for (View root : roots) {
                matches(root, id != 0 ? id : systemId(nth.group(1)), nth.group(1), shown);
            }
            int index = Integer.parseInt(nth.group(2)) - 1;
            return index >= 0 && index < shown.size() ? shown.get(index) : null;
        }
        View hidden = null;
        for (View root : roots) {
            int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null && systemId(name) != 0) {
                // the system's own ids too, as its dialogs' button1 and text1
                id = systemId(name);
                view = root.findViewById(id);
            }
            if (view != null && (!onScreen(view) || underCover(view))) {
                hidden = hidden != null ? hidden : view;
                view = findShown(root, id);
            }
            view = view != null ? view : findText(root, name, true);
            if (view != null) {
                return view;
            }
            hidden = hidden != null ? hidden : findText(root, name, false);
        }
        return hidden;
    }

    /** The views inside the window with the id (if not 0) or showing the text (or as a field's hint), in order. */
    private static void matches(View view, int id, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((id != 0 && view.getId() == id || view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && ((TextView) view).getHint() != null && text.contentEquals(((TextView) view).getHint())))
                && onScreen(view) && !underCover(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            matches(((ViewGroup) view).getChildAt(i), id, text, found);
        }
    }

    /** The id of that name among android's own (android.R.id), or 0. */
    private static int systemId(String name) {
        try {
            return android.R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    private View findShown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && onScreen(view) && !underCover(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The windows a user sees: those the app shows through the window manager besides the screens (dialogs, pop-up
     * windows, views it adds itself such as the demo account's bar), last shown first, then the top screen.
     */
    private Deque<View> roots() {
        Deque<View> roots = new ArrayDeque<>();
        WindowManagerImpl windows = (WindowManagerImpl) top().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // a phone shows only the top screen's windows (its tab's too), and those of no screen
            Activity owner = owner(window);
            if (window.isShown() && ((WindowManager.LayoutParams) window.getLayoutParams()).type
                    != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && (owner == null || owner == top() || owner.getParent() == top())) {
                roots.push(window);
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The screen whose window the window belongs to (a dialog's or a pop-up's), or null for one of the app's own. */
    private static Activity owner(View window) {
        Context owner = window.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner instanceof Activity ? (Activity) owner : null;
    }

    /** The view that shows the text, or a field with it as its hint; with inWindow, one inside the window. */
    private View findText(View view, String text, boolean inWindow) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && ((TextView) view).getHint() != null
                && text.contentEquals(((TextView) view).getHint()))
                && (!inWindow || onScreen(view) && !underCover(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, inWindow);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A finger on the shade's notification of that title or text: the system sends its intent, as a phone does, and
     * takes it off the shade when it cancels itself on a tap.
     */
    private static void notification(String text) throws PendingIntent.CanceledException {
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            Notification posted = n.getNotification();
            if (text.contentEquals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.contentEquals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                if ((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(n.getTag(), n.getId());
                }
                if (posted.contentIntent != null) {
                    posted.contentIntent.send();
                }
                return;
            }
        }
        System.out.println("no such notification");
    }

    /** Prints the toasts the app showed since the last were printed, each once. */
    private void printToasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text");
            if (text != null) {
                System.out.println("  toast: " + text);
            } else if (shown.get(toasts).getView() != null) {
                System.out.println("  toast:");
                print(shown.get(toasts).getView());
            }
        }
    }

    private void show() {
        if (shade) {
            System.out.println("== notifications");
            StatusBarNotification[] posted = notifications().getActiveNotifications();
            for (StatusBarNotification n : posted) {
                System.out.println("  " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            return;
        }
        if (ended) {
            System.out.println("== the phone's home screen (the app has ended)");
            return;
        }
        if (background) {
            System.out.println("== the phone's home screen (the app is in the background)");
            return;
        }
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
                    : text.getHint() != null && text.getHint().length() > 0 ? "(" + text.getHint() + ")" : view instanceof EditText ? "" : null;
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
