package com.obvilor.noodlenews.promotion;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of a creative and how the player answered it, as posted to the studio server.
 */
public class View {

	public enum Action {POSITIVE, NEGATIVE}

	public final Creative creative;
	public final Action action;

	public View(Creative creative, Action action) {
		this.creative = creative;
		this.action = action;
	}

	public JSONObject getJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("campaign_id", creative.campaign.id);
		json.put("creative_id", creative.id);
		json.put("action", action.name().toLowerCase(Locale.US));
		json.put("seconds", (System.currentTimeMillis() - creative.showTimeMillis) / 1000);
		return json;
	}
}
