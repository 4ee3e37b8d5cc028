/*
 * Base dialog for a creative. It holds the campaign and creative ids, the branding flag and the
 * answer texts, read by parseBundle from either the arguments or the saved state and written back
 * in onSaveInstanceState. A positive click reports a positive view through Creative and then
 * dismisses the dialog. A cancel, such as back, a tap outside or Dialog.cancel, reports a negative
 * view.
 */
package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The dialog that shows a creative. A positive click accepts it; cancelling it declines it.
 */
public class CreativeFragment extends DialogFragment {

	/**
	 * Creative.startShow uses these same keys to fill the argument bundle, so that bundle and the
	 * saved state can both be read by parseBundle.
	 */
	static final String CAMPAIGN_ID = "news_campaign_id";
	static final String CREATIVE_ID = "news_creative_id";
	static final String BRANDED = "news_branded";
	static final String POSITIVE_TEXT = "news_positive_text";
	static final String NEGATIVE_TEXT = "news_negative_text";

	protected int campaignId;
	protected int creativeId;
	protected boolean branded;
	protected String positiveText;
	protected String negativeText;

	protected void parseBundle(Bundle bundle) {
		// A null bundle leaves the fields unchanged; unless set earlier they keep their defaults,
		// with ids 0 and branded false.
		if (bundle != null) {
			campaignId = bundle.getInt(CAMPAIGN_ID);
			creativeId = bundle.getInt(CREATIVE_ID);
			branded = bundle.getBoolean(BRANDED);
			positiveText = bundle.getString(POSITIVE_TEXT);
			negativeText = bundle.getString(NEGATIVE_TEXT);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CAMPAIGN_ID, campaignId);
		outState.putInt(CREATIVE_ID, creativeId);
		outState.putBoolean(BRANDED, branded);
		outState.putString(POSITIVE_TEXT, positiveText);
		outState.putString(NEGATIVE_TEXT, negativeText);
	}

	protected void positiveClicked() {
		// dismiss() does not trigger onCancel, so a positive answer reports exactly one view, the
		// positive one.
		Creative.doPositiveAction(campaignId, creativeId, getActivity());
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The negative button in VisualCreativeFragment also ends up here, because it calls
		// getDialog().cancel().
		Creative.doNegativeAction(campaignId, creativeId);
	}
}
