/*
 * A creative drawn by the host app rather than by this library. It carries a free-form data object
 * plus button labels, is always ready, and its show does nothing. The app reports the outcome
 * through showed, which records the showing and then runs the positive or negative action.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed._u6e8u6e6u6e4;

public class NativeCreative extends Creative {

	public static final String TAG = "[NN]NativeCreative";

	public final JSONObject data;
	public final String positiveText;
	public final String negativeText;

	public NativeCreative(Campaign campaign, JSONObject templateCreativeJSONObject) throws JSONException {
		super(Type.NATIVE, campaign, templateCreativeJSONObject);

		positiveText = templateCreativeJSONObject.getString("positive_text");
		negativeText = templateCreativeJSONObject.getString("negative_text");
		JSONObject d;
		try {
			// A missing or non-object data field does not fail the parse: an empty object is used
			// and the error is logged.
			d = templateCreativeJSONObject.getJSONObject("data");
		} catch (JSONException e) {
			d = new JSONObject();
			Timber.e(e, _u6e8u6e6u6e4._۟ۦۥ(16929));
		}

		// data always carries the creative id, even when it started out empty.
		d.put(_u6e8u6e6u6e4._۟ۦۥ(16917), id);

		data = d;
		// The order is set past any array index a campaign can assign to the creatives it parses.
		order = Integer.MAX_VALUE;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void show(Activity activity) {}

	public void showed(boolean accepted, Activity activity) {
		// Null is passed where visual creatives pass their argument bundle.
		startShow(activity, null);
		if (accepted) {
			doPositiveAction(campaign.id, id, activity);
		}
		else {
			doNegativeAction(campaign.id, id);
		}
	}

	@Override
	public String toString() {
		try {
			// Keys from data overwrite any same-named keys in the base JSON.
			JSONObject json = new JSONObject(super.toString());
			Iterator<String> i = data.keys();
			while(i.hasNext()) {
				String key = i.next();
				json.put(key, data.get(key));
			}
			return json.toString();
		} catch (JSONException e) {
			Timber.e(e, "Can't build the native creative JSON");
			return "{}";
		}
	}
}
