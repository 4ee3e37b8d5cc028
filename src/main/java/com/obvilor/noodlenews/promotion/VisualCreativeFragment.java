package com.obvilor.noodlenews.promotion;

import android.view.LayoutInflater;
import android.widget.Button;

import com.obvilor.noodlenews.R;

/**
 * A creative shown as a picture or a video, with the studio's branding bar holding its buttons.
 */
public class VisualCreativeFragment extends CreativeFragment {

	/**
	 * Inflates the visual creative layout, showing only the content view with the given id.
	 */
	protected android.view.View setupDialog(LayoutInflater inflater, int contentId) {
		android.view.View root = inflater.inflate(R.layout.news_visual_creative, null);
		for (int id : new int[]{R.id.news_image, R.id.news_video}) {
			root.findViewById(id).setVisibility(id == contentId ? android.view.View.VISIBLE : android.view.View.GONE);
		}
		return root;
	}

	/**
	 * Shows the branding bar only for a branded creative, with a button for each answer text given.
	 */
	protected void applyBranding(android.view.View root) {
		root.findViewById(R.id.news_branding).setVisibility(branded ? android.view.View.VISIBLE : android.view.View.GONE);
		Button positiveBtn = root.findViewById(R.id.news_positive_button);
		bindButton(positiveBtn, positiveText, new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				positiveClicked();
			}
		});
		Button negativeBtn = root.findViewById(R.id.news_negative_button);
		bindButton(negativeBtn, negativeText, new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				getDialog().cancel();
			}
		});
	}

	private static void bindButton(Button button, String text, android.view.View.OnClickListener listener) {
		if (text == null) {
			button.setVisibility(android.view.View.GONE);
		} else {
			button.setText(text);
			button.setOnClickListener(listener);
		}
	}
}
