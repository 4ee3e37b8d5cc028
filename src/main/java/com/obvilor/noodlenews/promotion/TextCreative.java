/*
 * A title-and-body promotion shown as a dialog. show puts the fields into a Bundle and opens
 * TextAlertFragment, which parses that bundle in setArguments and again from saved state after
 * recreation. When not branded, the fragment builds a standard AlertDialog with up to two buttons.
 * When branded, it leaves dialog creation to the base fragment and inflates a custom layout in
 * onCreateView. Positive taps call positiveClicked, and negative taps cancel the dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed._u6e8u6e6u6e4;

public class TextCreative extends Creative {

	public static final String TAG = "[NN]TextCreative";

	public final String body;
	public final String title;

	public TextCreative(Campaign campaign, JSONObject textCreativeJSONObject) throws JSONException {
		super(Type.TEXT, campaign, textCreativeJSONObject);
		body = textCreativeJSONObject.getString("body");
		title = textCreativeJSONObject.getString("title");
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void show(Activity activity) {
		Bundle bundle = new Bundle();
		super.startShow(activity, bundle);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(16930), title);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(16931), body);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(16932), positiveText);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(16933), negativeText);
		TextAlertFragment f = new TextAlertFragment();
		f.setArguments(bundle);
		f.show(activity.getFragmentManager(), _u6e8u6e6u6e4._۟ۦۥ(16934));
	}

	public static class TextAlertFragment extends CreativeFragment {
		String title;
		String body;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The branded and plain variants split here. The branded one builds its UI in
			// onCreateView, while the plain one builds an AlertDialog and lets the base
			// onCreateView run.
			if (branded) {
				return super.onCreateDialog(savedInstanceState);
			}

			Context c = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			// title must be non-null here, because toUpperCase on null throws and a bundle missing
			// the key yields null.
			builder.setTitle(title.toUpperCase());
			builder.setMessage(body);
			// The positive button is added even when positiveText is null, unlike the branded
			// layout, which hides it.
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					TextAlertFragment.this.positiveClicked();
				}
			});

			// Without a negative label the dialog shows only the positive button.
			if (negativeText != null) {
				builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// cancel, unlike dismiss, fires the dialog's cancel callbacks, so
						// declining behaves the same as backing out.
						TextAlertFragment.this.getDialog().cancel();
					}
				});
			}

			AlertDialog dialog =  builder.create();
			// The AlertDialog's own title area shows the title, so the separate window title bar
			// is dropped and the background is left undimmed.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			return dialog;
		}

		@Override
		public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				parseBundle(savedInstanceState);
			}

			// Only the branded path inflates a view. The plain path defers to the base class.
			if (branded) {
				android.view.View root = inflater.inflate(R.layout.news_text_alert_branded, null);

				TextView body = root.findViewById(R.id.textcreative_body);
				body.setText(this.body);

				TextView title = root.findViewById(R.id.textcreative_title);
				title.setText(this.title.toUpperCase());


				Button positiveBtn = root.findViewById(R.id.textcreative_positive_button);

				// A null label removes the button entirely, so the layout shows only the buttons
				// that have text.
				if (positiveText == null) {
					positiveBtn.setEnabled(false);
					positiveBtn.setVisibility(android.view.View.GONE);
				} else {
					positiveBtn.setText(positiveText);
					positiveBtn.setOnClickListener(
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(android.view.View view) {
									positiveClicked();
								}
							}
					);
				}


				Button negativeBtn = root.findViewById(R.id.textcreative_negative_button);
				if (negativeText == null) {
					negativeBtn.setEnabled(false);
					negativeBtn.setVisibility(android.view.View.GONE);
				} else {
					negativeBtn.setText(negativeText);
					negativeBtn.setOnClickListener(
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(android.view.View view) {
									getDialog().cancel();
								}
							}
					);
				}

				return root;
			}

			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Only title and body are saved here. The base class saves the shared fields, and
			// parseBundle reads both back.
			outState.putString(_u6e8u6e6u6e4._۟ۦۥ(16930), title);
			outState.putString(_u6e8u6e6u6e4._۟ۦۥ(16931), body);
			super.onSaveInstanceState(outState);
		}

		@Override
		protected void parseBundle(Bundle savedInstanceState) {
			super.parseBundle(savedInstanceState);
			// Guards against a null bundle passed through setArguments.
			if (savedInstanceState != null) {
				title = savedInstanceState.getString(_u6e8u6e6u6e4._۟ۦۥ(16930));
				body = savedInstanceState.getString(_u6e8u6e6u6e4._۟ۦۥ(16931));
			}
		}

		@Override
		public void setArguments(Bundle args) {
			parseBundle(args);
			super.setArguments(args);
		}
	}
}
