package com.smart.base;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens screens by URL-style routes such as "project/detail/12". RouteRegistry maps each pattern
 * ("project/detail/:project_id") to a screen class; opening a route fills its ":name" segments
 * into the params and hands the match to RouteRegistry.dispatchRoute, which launches the screen.
 */
public class Router {

	private static Router instance = null;

	private Context context;
	/**
	 * Patterns in the order they were mapped; the first that fits a route wins.
	 */
	private final ArrayList<String> patterns = new ArrayList<String>();
	private final HashMap<String, RouteOptions> routes = new HashMap<String, RouteOptions>();

	/**
	 * What a pattern opens.
	 */
	public static class RouteOptions {
		private final Class<? extends Activity> activityClass;

		RouteOptions(Class<? extends Activity> activityClass) {
			this.activityClass = activityClass;
		}

		public Class<? extends Activity> getActivityClass() {
			return activityClass;
		}
	}

	/**
	 * A matched route: the values of its ":name" segments (and of any "?key=value" query), and
	 * the options of its pattern. A segment the route leaves out is absent from params.
	 */
	public static class RouteParams {
		public Map<String, String> params = new HashMap<String, String>();
		public RouteOptions options;
	}

	private Router() {
	}

	public static synchronized Router getInstance() {
		if (instance == null) {
			instance = new Router();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void map(String format, Class<? extends Activity> activityClass) {
		String key = trimSlashes(format);
		if (!routes.containsKey(key)) {
			patterns.add(key);
		}
		routes.put(key, new RouteOptions(activityClass));
	}

	/**
	 * Opens the screen of a route. A leading "scheme://" is ignored. A route that fits no
	 * pattern opens nothing.
	 */
	public void open(String url) {
		if (url == null) {
			return;
		}
		String route = url;
		int schemeEnd = route.indexOf("://");
		if (schemeEnd >= 0) {
			route = route.substring(schemeEnd + 3);
		}
		String query = null;
		int queryStart = route.indexOf('?');
		if (queryStart >= 0) {
			query = route.substring(queryStart + 1);
			route = route.substring(0, queryStart);
		}
		route = trimSlashes(route);

		RouteParams r = match(route);
		if (r == null) {
			Log.w("Router", "No route for " + url);
			return;
		}
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					r.params.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
				}
			}
		}
		RouteRegistry.getInstance().dispatchRoute(r, route);
	}

	/**
	 * A pattern with as many segments as the route is preferred; otherwise the route may leave
	 * out trailing ":name" segments, or give more segments than the pattern, which then all go
	 * to its last ":name" segment (a value with '/' in it).
	 */
	private RouteParams match(String route) {
		String[] given = route.split("/");
		RouteParams best = null;
		for (String pattern : patterns) {
			String[] parts = pattern.split("/");
			HashMap<String, String> params = new HashMap<String, String>();
			boolean fits = true;
			for (int i = 0; i < parts.length && fits; i++) {
				boolean isParam = parts[i].startsWith(":");
				if (i >= given.length) {
					fits = isParam;
				} else if (isParam) {
					String value = given[i];
					if (i == parts.length - 1 && given.length > parts.length) {
						StringBuilder rest = new StringBuilder(value);
						for (int j = i + 1; j < given.length; j++) {
							rest.append('/').append(given[j]);
						}
						value = rest.toString();
					}
					params.put(parts[i].substring(1), Uri.decode(value));
				} else {
					fits = parts[i].equals(given[i]);
				}
			}
			if (fits && given.length > parts.length && !parts[parts.length - 1].startsWith(":")) {
				fits = false;
			}
			if (!fits) {
				continue;
			}
			RouteParams r = new RouteParams();
			r.params = params;
			r.options = routes.get(pattern);
			if (parts.length == given.length) {
				return r;
			}
			if (best == null) {
				best = r;
			}
		}
		return best;
	}

	private static String trimSlashes(String s) {
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == '/') {
			start++;
		}
		while (end > start && s.charAt(end - 1) == '/') {
			end--;
		}
		return s.substring(start, end);
	}
}
