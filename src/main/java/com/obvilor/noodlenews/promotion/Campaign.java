/*
 * Parses one promotion campaign from JSON into typed creative lists. The constructor reads the id
 * and view frequency. It then sends each entry of the creatives array, by its type, into the text,
 * image or video list and stamps the entry's array index as its order. Native creatives come from
 * a separate array. getAllCreatives merges and sorts the four lists, and getCreativeById searches
 * that merged result.
 */
package com.obvilor.noodlenews.promotion;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed._u6e8u6e6u6e4;

public class Campaign {

	public final int id;

	public List<TextCreative> textCreatives;
	public List<ImageCreative> imageCreatives;
	public List<VideoCreative> videoCreatives;
	public List<NativeCreative> nativeCreatives;
	public final int secondsBetweenViews;

	public Campaign(JSONObject campaignJSONObject) throws JSONException {
		id = campaignJSONObject.getInt(_u6e8u6e6u6e4._۟ۦۥ(1203));
		textCreatives = new LinkedList<>();
		imageCreatives = new LinkedList<>();
		videoCreatives = new LinkedList<>();
		nativeCreatives = new LinkedList<>();

		// Seconds between views (frequency)
		secondsBetweenViews = campaignJSONObject.getInt(_u6e8u6e6u6e4._۟ۦۥ(16877));

		// Process creatives
		JSONArray creatives = campaignJSONObject.getJSONArray(_u6e8u6e6u6e4._۟ۦۥ(7849));
		for (int i = 0; i < creatives.length(); i++) {

			JSONObject c = creatives.getJSONObject(i);

			Creative.Type type = Creative.Type.fromString(c.getString(_u6e8u6e6u6e4._۟ۦۥ(412)));
			Creative creative = null;

			// A type with no case here, such as NATIVE appearing in this array, leaves creative
			// null, so the entry is skipped and gets no order.
			switch (type) {
				case TEXT:
					creative = new TextCreative(this, c);
					textCreatives.add((TextCreative) creative);
					break;
				case IMAGE:
					creative = new ImageCreative(this, c);
					imageCreatives.add((ImageCreative) creative);
					break;
				case VIDEO:
					creative = new VideoCreative(this, c);
					videoCreatives.add((VideoCreative) creative);
					break;
			}

			if (creative != null) {
				// order keeps the entry's position in the creatives array. For example, the first
				// entry gets 0 and the third gets 2, so creatives split across three lists still
				// carry their original sequence.
				creative.order = i;
			}
		}

		// Natives are read from their own array and stamp no index here, because NativeCreative
		// sets its own order.
		JSONArray nativeArray = campaignJSONObject.getJSONArray(_u6e8u6e6u6e4._۟ۦۥ(16908));
		for (int i = 0; i < nativeArray.length(); i++) {
			JSONObject n = nativeArray.getJSONObject(i);
			nativeCreatives.add(new NativeCreative(this, n));
		}
	}

	public List<Creative> getAllCreatives() {
		List<Creative> result = new LinkedList<>();
		result.addAll(textCreatives);
		result.addAll(imageCreatives);
		result.addAll(videoCreatives);
		result.addAll(nativeCreatives);
		// Sorting uses Creative's natural ordering. A new list is built on every call, so a caller
		// can modify it without touching the campaign's lists.
		Collections.sort(result);
		return result;
	}

	public Creative getCreativeById(int id) {
		List<Creative> creatives = getAllCreatives();
		creatives.addAll(nativeCreatives);

		// A linear scan that returns the first creative with a matching id, or null when none
		// matches.
		for (Creative c : creatives) {
			if (c.id == id) {
				return c;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		String template = "Campaign {\n" +
				"\ttextCreatives:%s\n" +
				"\timageCreatives:%s\n" +
				"\tvideoCreatives:%s\n" +
				"}";

		// Native creatives are left out of the printed form.
		return String.format(template, textCreatives, imageCreatives, videoCreatives);
	}
}
