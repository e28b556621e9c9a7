package com.smart.net;

import com.smart.base.AppSettings;

/**
 * Where the back end, the chat gate and the remote-help broker are. Each address is a setting,
 * read first as the system property of its name (app.server.base), then as the environment
 * variable of that name in capitals with '_' for '.' (APP_SERVER_BASE), then from the app's
 * config settings under its name; the address the code names is used when none is set.
 */
public class ServerConfig {
	/** Base URL of the back end, e.g. http://127.0.0.1:18080/ */
	public static final String SERVER_BASE = "app.server.base";
	/** Host of the chat gate. */
	public static final String GATE_HOST = "app.gate.host";
	/** Port of the chat gate. */
	public static final String GATE_PORT = "app.gate.port";
	/** URL that the remote-help client asks for its broker. */
	public static final String BROKER_URL = "app.broker.url";
	/** Development address (host:port) of the web pages, which AppSettings.getFlowDevUrl gives when the user set none. */
	public static final String FLOW_DEV_URL = "app.flow.dev.url";

	public static String get(String name, String fallback) {
		String value = System.getProperty(name);
		if (isEmpty(value))
			value = System.getenv(name.toUpperCase().replace('.', '_'));
		if (isEmpty(value)) {
			try {
				value = AppSettings.getConfigString(name);
			} catch (RuntimeException ex) {
				// no app context yet: only the property and the environment count
				value = null;
			}
		}
		return isEmpty(value) ? fallback : value.trim();
	}

	public static int getInt(String name, int fallback) {
		try {
			return Integer.parseInt(get(name, String.valueOf(fallback)));
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
