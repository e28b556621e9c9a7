package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class GatherContent implements Serializable {
	private String query = "";
	private String intent = "";
	private ArrayList<GroupChatContent.BotAction> intents = new ArrayList<GroupChatContent.BotAction>();

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getIntent() {
		return intent;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	public ArrayList<GroupChatContent.BotAction> getIntents() {
		return intents;
	}

	public void setIntents(ArrayList<GroupChatContent.BotAction> intents) {
		this.intents = intents;
	}
}
