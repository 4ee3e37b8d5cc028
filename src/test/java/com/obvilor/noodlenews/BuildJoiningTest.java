package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.obvilor.noodlenews.promotion.Creative;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BuildJoiningTest extends StudioTestBase {

	@Test
	public void brandedTextCreativeFromParsedCampaignInflatesItsLayout() {
		INoodleNewsBaseClient news = startGame(null).news;
		news.forceShowCreative(Creative.Type.TEXT);
		idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog.findViewById(R.id.textcreative_title);
		assertEquals("NOODLE KIDS IS OUT", title.getText().toString());
	}
}
