package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obvilor.noodlenews.NoodleNewsClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One creative of a campaign: what it shows, its answers and its view count.
 */
public abstract class Creative implements Comparable<Creative> {

	/**
	 * Lets the SDK's promotion classes reach the running client through NoodleNewsClient.internal.
	 */
	public static final Object key = new Object();

	public enum Type {
		TEXT, IMAGE, VIDEO, NATIVE, UNKNOWN;

		/**
		 * Matches a type's name in any case; any other text is UNKNOWN.
		 */
		public static Type fromString(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	public final Type type;
	public final Campaign campaign;
	public final int id;
	/**
	 * The id under which the creative's view count is stored.
	 */
	public final int id_2;
	public final String positiveText;
	public final String negativeText;
	public final String url;
	public final boolean branded;
	private final boolean persistent;
	public int order;
	public int viewCount = 0;
	long showTimeMillis;

	protected Creative(Type type, Campaign campaign, JSONObject creativeJSONObject) throws JSONException {
		this.type = type;
		this.campaign = campaign;
		id = creativeJSONObject.getInt("id");
		id_2 = creativeJSONObject.getInt("id_2");
		positiveText = optText(creativeJSONObject, "positive_text");
		negativeText = optText(creativeJSONObject, "negative_text");
		url = optText(creativeJSONObject, "url");
		branded = creativeJSONObject.optBoolean("branded", false);
		persistent = creativeJSONObject.optBoolean("persistent", false);
	}

	private static String optText(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getString(name);
	}

	public abstract boolean isReady();

	public abstract void show(Activity activity);

	public boolean hasBeenViewed() {
		return viewCount > 0;
	}

	/**
	 * A persistent creative may be shown again after it was viewed, and during the play gaps.
	 */
	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * Starts a view of this creative and, given a bundle, fills it with the fragment's arguments.
	 */
	protected void startShow(Activity activity, Bundle bundle) {
		Timber.d("Showing creative " + id + " of campaign " + campaign.id + " in " + activity);
		showTimeMillis = System.currentTimeMillis();
		if (bundle != null) {
			bundle.putInt(CreativeFragment.CAMPAIGN_ID, campaign.id);
			bundle.putInt(CreativeFragment.CREATIVE_ID, id);
			bundle.putBoolean(CreativeFragment.BRANDED, branded);
			bundle.putString(CreativeFragment.POSITIVE_TEXT, positiveText);
			bundle.putString(CreativeFragment.NEGATIVE_TEXT, negativeText);
		}
	}

	/**
	 * Returns null when the running client no longer holds the creative.
	 */
	static Creative find(int campaignId, int creativeId) {
		Campaign campaign = NoodleNewsClient.internal(key).getCampaignById(campaignId);
		return campaign == null ? null : campaign.getCreativeById(creativeId);
	}

	/**
	 * The player accepted: the creative's link is opened and a positive view is reported.
	 */
	public static void doPositiveAction(int campaignId, int creativeId, Activity activity) {
		Creative creative = find(campaignId, creativeId);
		if (creative == null) {
			return;
		}
		if (creative.url != null) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creative.url)));
			} catch (ActivityNotFoundException e) {
				Timber.e("Nothing opens " + creative.url);
			}
		}
		NoodleNewsClient.internal(key).viewCompleted(new View(creative, View.Action.POSITIVE));
	}

	/**
	 * The player declined or dismissed the creative: a negative view is reported.
	 */
	public static void doNegativeAction(int campaignId, int creativeId) {
		Creative creative = find(campaignId, creativeId);
		if (creative != null) {
			NoodleNewsClient.internal(key).viewCompleted(new View(creative, View.Action.NEGATIVE));
		}
	}

	@Override
	public int compareTo(Creative other) {
		return Integer.compare(order, other.order);
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("campaign_id", campaign.id);
			json.put("type", type.name().toLowerCase(Locale.US));
			json.put("positive_text", positiveText);
			json.put("negative_text", negativeText);
			json.put("url", url);
			json.put("persistent", persistent);
		} catch (JSONException e) {
			Timber.e(e, "Can't describe creative " + id);
		}
		return json.toString();
	}
}
