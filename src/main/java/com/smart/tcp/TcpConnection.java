package com.smart.tcp;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One socket to the chat gate or a connector. On the wire each packet is a 4-byte big-endian
 * length, then the body that PacketEncoder builds: the 4-byte sequence id, one route-length byte
 * and the route as raw bytes, then the JSON in UTF-8. A reply carries the sequence id of its
 * request; a push carries sequence id 0 and its event name as route. Requests made before the
 * socket is open are sent once it is; when it can't be opened, the gate step's or the connector
 * step's fail message is posted to the handler.
 */
public class TcpConnection {
	private static final String TAG = TcpConnection.class.getSimpleName();
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String host;
	private final int port;
	private final Handler handler;
	private final boolean isGate;
	private final Map<Integer, JsonCallback> callbacks = new HashMap<Integer, JsonCallback>();
	private final Map<String, DataEventListener> listeners = new HashMap<String, DataEventListener>();
	private final List<byte[]> pending = new ArrayList<byte[]>();
	private Socket socket;
	private DataOutputStream out;
	private int sequenceId = 0;
	private volatile boolean closed = false;

	public TcpConnection(String host, int port, Handler handler, boolean isGate) {
		this.host = host;
		this.port = port;
		this.handler = handler;
		this.isGate = isGate;
	}

	/** Opens the socket and reads from it on a thread of its own. */
	public void connect() {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
					synchronized (TcpConnection.this) {
						if (closed) {
							s.close();
							return;
						}
						socket = s;
						out = new DataOutputStream(s.getOutputStream());
						for (int i = 0; i < pending.size(); i++)
							write(pending.get(i));
						pending.clear();
					}
					readLoop(new DataInputStream(s.getInputStream()));
				} catch (IOException e) {
					Log.i(TAG, "tcp " + host + ":" + port + " " + e);
					if (socket == null && !closed && handler != null)
						handler.sendEmptyMessage(isGate ? TcpClient.MSG_QUERY_FAIL : TcpClient.MSG_CONNECT_FAIL);
				} finally {
					disconnect();
				}
			}
		}, "tcp-" + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized void disconnect() {
		closed = true;
		pending.clear();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized boolean isConnected() {
		return !closed && socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Sends params[1] (a JSONObject) on the route params[0]; the reply goes to params[2], a
	 * JsonCallback.
	 */
	public void request(Object[] params) {
		String route = (String) params[0];
		JSONObject json = (JSONObject) params[1];
		JsonCallback callback = (JsonCallback) params[2];
		synchronized (this) {
			if (closed)
				return;
			sequenceId++;
			if (callback != null)
				callbacks.put(sequenceId, callback);
			byte[] packet = toBytes(PacketEncoder.encodePacket(sequenceId, route, json), route.length());
			if (out == null)
				pending.add(packet);
			else
				write(packet);
		}
	}

	/** Registers the listener for messages the server pushes on route. */
	public synchronized void on(String route, DataEventListener listener) {
		listeners.put(route, listener);
	}

	/** The header chars are bytes 0..255; the JSON after them goes as UTF-8. */
	private static byte[] toBytes(String packet, int routeLength) {
		int headerLength = 5 + routeLength;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < headerLength; i++)
			bytes.write(packet.charAt(i) & 0xff);
		byte[] json = packet.substring(headerLength).getBytes(UTF8);
		bytes.write(json, 0, json.length);
		return bytes.toByteArray();
	}

	private void write(byte[] packet) {
		try {
			out.writeInt(packet.length);
			out.write(packet);
			out.flush();
		} catch (IOException e) {
			Log.i(TAG, "tcp write " + e);
			disconnect();
		}
	}

	private void readLoop(DataInputStream in) throws IOException {
		while (!closed) {
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			int seq = ((body[0] & 0xff) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
			int routeLength = body[4] & 0xff;
			String route = new String(body, 5, routeLength, UTF8);
			JSONObject json;
			try {
				json = new JSONObject(new String(body, 5 + routeLength, body.length - 5 - routeLength, UTF8));
			} catch (JSONException e) {
				Log.i(TAG, "tcp bad packet on " + route);
				continue;
			}
			if (seq != 0) {
				JsonCallback callback;
				synchronized (this) {
					callback = callbacks.remove(seq);
				}
				if (callback != null)
					callback.onJsonReceived(json);
			} else {
				DataEventListener listener;
				synchronized (this) {
					listener = listeners.get(route);
				}
				if (listener != null)
					listener.onDataEvent(new DataEvent(this, json));
			}
		}
	}
}
