package com.zalnolio.cloudcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Broker;

/**
 * Remote help against the broker stand-in: the client's own steps, from the lookup to the server
 * login, and its states as the ConnectListener sees them. Robolectric records started services
 * instead of running them, so pump() hands each one to CCHelperService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudCallTest {
    private Broker broker;
    private Application app;
    private CCHelperService service;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        broker = Broker.start(0, 0);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CCHelperService.class).create().get();
        CloudCallFacade.getInstance().init(app);
        CallUiController.getInstance().setListener(new ConnectListener() {
            public void onFailure(int state) { events.add("failure " + state); }
            public void onResult(int result) { events.add("result " + result); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onReady() { events.add("ready"); }
            public void onWaiting() { events.add("waiting"); }
            public void onWarning(int warning) { events.add("warning " + warning); }
        });
    }

    @After
    public void tearDown() throws Exception {
        CloudCallFacade.getInstance().release();
        pump(new Callable<Boolean>() {
            public Boolean call() { return false; }
        }, 100);
        System.clearProperty("app.broker.url");
        broker.stop();
    }

    @Test
    public void connectsThroughBrokerAndServerThenDisconnects() throws Exception {
        System.setProperty("app.broker.url", broker.lookupUrl());
        CloudCallFacade.getInstance().startConnect("u1");
        pump(has("result 3"), 10000);
        assertEquals("[ready, result 3]", events.toString());

        // A second start while connected is refused with result 4.
        CloudCallFacade.getInstance().startConnect("u1");
        pump(has("result 4"), 2000);

        CloudCallFacade.getInstance().stop();
        pump(has("disconnected"), 2000);
        assertEquals("[ready, result 3, result 4, disconnected]", events.toString());
    }

    @Test
    public void failedLookupReportsFailure5() throws Exception {
        System.setProperty("app.broker.url", broker.lookupUrl().replace("query_broker", "missing"));
        CloudCallFacade.getInstance().startConnect(null);
        pump(has("failure 5"), 10000);
        assertEquals("[failure 5]", events.toString());
    }

    @Test
    public void udpHandshakeNeedsHelloResponseAndProviderAddress() throws Exception {
        final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] buf = new byte[256];
                    DatagramPacket hello = new DatagramPacket(buf, buf.length);
                    server.receive(hello);
                    byte[] reply = {0, (byte) 0xA3, 0, 0, 0, 0};
                    server.send(new DatagramPacket(reply, reply.length, hello.getSocketAddress()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        answer.start();
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.zalnolio.cloudcc.action_server_udp_success");
        filter.addAction("com.zalnolio.cloudcc.action_server_udp_respond_timeout");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        CCHelperService.serverPort = server.getLocalPort();
        UdpManager.getInstance().init(app);
        UdpManager.getInstance().connectServer("127.0.0.1");
        final Thread helloAnswer = answer;
        pump(new Callable<Boolean>() {
            public Boolean call() { return !helloAnswer.isAlive(); }
        }, 5000);
        pump(new Callable<Boolean>() {
            public Boolean call() { return false; }
        }, 300);
        assertTrue(actions.isEmpty());

        UdpManager.getInstance().setProviderNatAddress("127.0.0.1", 9000);
        pump(new Callable<Boolean>() {
            public Boolean call() { return !actions.isEmpty(); }
        }, 2000);
        assertEquals("[com.zalnolio.cloudcc.action_server_udp_success]", actions.toString());
        UdpManager.getInstance().release();
        server.close();
    }

    private Callable<Boolean> has(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() { return events.contains(event); }
        };
    }

    /**
     * Runs the main looper and the started services until done holds or the time is up.
     */
    private void pump(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, 0);
            }
            Thread.sleep(20);
        }
    }
}
