package com.smart.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.smart.content.AnnouncementListContent;
import com.smart.content.InviteUrlContent;
import com.sun.net.httpserver.HttpServer;
import com.tornero.ai.IKanApplication;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ServerApi's members as the screens call them: a change goes as a form POST, a read as a GET
 * with a query string, both under the base URL that app.server.base names, and the answer comes
 * back parsed; a failed answer gives null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerApiTest {
	private HttpServer server;
	private final List<String> seen = new ArrayList<String>();
	private int status = 200;
	private String answer = "";

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
					+ (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
			byte[] out = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.setProperty(ServerConfig.SERVER_BASE, "http://127.0.0.1:" + server.getAddress().getPort());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		IKanApplication.appContext = app;
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty(ServerConfig.SERVER_BASE);
	}

	@Test
	public void changeIsPostedAsFormAndAnswerParsed() {
		answer = "{\"result\":\"TRUE\",\"data\":{\"invite_url\":\"http://127.0.0.1/i/1\"}}";
		InviteUrlContent result = ServerApi.getInviteUrl("u1", "t1", "g1", true);
		assertEquals("POST /services/rest/company/getInviteUrl user_id=u1&token=t1&group_id=g1&is_group=true", seen.get(0));
		assertEquals("TRUE", result.getResult());
		assertEquals("http://127.0.0.1/i/1", result.getData().getInvite_url());
	}

	@Test
	public void readIsGetWithQuery() {
		answer = "{\"result\":\"TRUE\",\"data\":[{\"ann_id\":\"a1\",\"title\":\"Notice\"}]}";
		AnnouncementListContent result = ServerApi.getAnnouncementList("u1", "t1", 2, 20);
		assertEquals("GET /services/rest/company/getAnnouncementList?user_id=u1&token=t1&page=2&page_size=20", seen.get(0));
		assertEquals("Notice", result.getData().get(0).getTitle());
	}

	@Test
	public void failedAnswerGivesNull() {
		status = 500;
		answer = "{}";
		assertNull(ServerApi.getInviteUrl("u1", "t1", "g1", false));
	}
}
