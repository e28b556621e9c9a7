package com.smart.tcp;

import java.util.EventObject;

import org.json.JSONObject;

/**
 * A message that the server pushed on a route, handed to the DataEventListener registered for
 * that route. The message is the pushed JSON as it came, e.g. {"route":"onChat","body":...}.
 */
public class DataEvent extends EventObject {
	private final JSONObject message;

	public DataEvent(Object source, JSONObject message) {
		super(source);
		this.message = message;
	}

	public JSONObject getMessage() {
		return message;
	}
}
