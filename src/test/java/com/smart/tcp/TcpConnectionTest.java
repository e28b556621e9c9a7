package com.smart.tcp;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The chat socket as TcpClient uses it: a request gets the reply with its sequence id, a push
 * reaches the listener of its route, and a gate that refuses the connection is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class TcpConnectionTest {

	private static byte[] frame(int seq, String route, String json) throws Exception {
		byte[] r = route.getBytes("UTF-8");
		byte[] j = json.getBytes("UTF-8");
		byte[] b = new byte[5 + r.length + j.length];
		b[0] = (byte) (seq >> 24); b[1] = (byte) (seq >> 16); b[2] = (byte) (seq >> 8); b[3] = (byte) seq;
		b[4] = (byte) r.length;
		System.arraycopy(r, 0, b, 5, r.length);
		System.arraycopy(j, 0, b, 5 + r.length, j.length);
		return b;
	}

	@Test
	public void requestGetsReplyAndPushReachesListener() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final BlockingQueue<String> seen = new ArrayBlockingQueue<String>(4);
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				int seq = ((body[0] & 0xff) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
				int rl = body[4] & 0xff;
				seen.add(seq + "|" + new String(body, 5, rl, "UTF-8") + "|" + new String(body, 5 + rl, body.length - 5 - rl, "UTF-8"));
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				byte[] reply = frame(seq, "", "{\"code\":200,\"mid\":\"m1\"}");
				out.writeInt(reply.length); out.write(reply);
				byte[] push = frame(0, "onChat", "{\"route\":\"onChat\",\"body\":\"héllo\"}");
				out.writeInt(push.length); out.write(push);
				out.flush();
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		peer.start();
		TcpConnection c = new TcpConnection("127.0.0.1", server.getLocalPort(), new Handler(Looper.getMainLooper()), false);
		final BlockingQueue<JSONObject> got = new ArrayBlockingQueue<JSONObject>(4);
		c.on("onChat", e -> got.add(e.getMessage()));
		c.connect();
		c.request(new Object[] {"chat.chatHandler.send", new JSONObject("{\"content\":\"中文\"}"), (JsonCallback) got::add});
		assertEquals("1|chat.chatHandler.send|{\"content\":\"中文\"}", seen.poll(5, TimeUnit.SECONDS));
		JSONObject reply = got.poll(5, TimeUnit.SECONDS);
		assertEquals("m1", reply.getString("mid"));
		JSONObject push = got.poll(5, TimeUnit.SECONDS);
		assertEquals("héllo", push.getString("body"));
		assertTrue(c.isConnected());
		c.disconnect();
		assertFalse(c.isConnected());
		server.close();
	}

	@Test
	public void refusedGateReportsQueryFail() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = closed.getLocalPort();
		closed.close();
		final BlockingQueue<Integer> whats = new ArrayBlockingQueue<Integer>(2);
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
		new TcpConnection("127.0.0.1", port, h, true).connect();
		Integer what = null;
		for (int i = 0; i < 50 && what == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			what = whats.poll();
		}
		assertEquals(Integer.valueOf(TcpClient.MSG_QUERY_FAIL), what);
	}
}
