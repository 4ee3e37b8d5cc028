/*
 * Shows the more-games page full screen in a WebView. The page URL is built from the arguments,
 * and the running client is told once the dialog goes away.
 */
package com.obvilor.noodlenews.promotion;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvilor.noodlenews.NoodleNewsClient;

/**
 * The studio's more-games page in a full screen web view.
 */
public class MoreGamesFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must hold the strings more_games_url, platform, gdpr and bundle_id. The
		// last three are added as query parameters, so a base URL gains
		// ?platform=android&gdpr=false&bundle_id=… .
		Bundle args = getArguments();
		Uri url = Uri.parse(args.getString("more_games_url")).buildUpon()
				.appendQueryParameter("platform", args.getString("platform"))
				.appendQueryParameter("gdpr", args.getString("gdpr"))
				.appendQueryParameter("bundle_id", args.getString("bundle_id"))
				.build();

		WebView webView = new WebView(getActivity());
		// Links of the page open inside the web view
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url.toString());
		return webView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Any dismissal, whether back, cancel or dismiss(), notifies the client. Creative.key is
		// required, because internal rejects any other key.
		NoodleNewsClient.internal(Creative.key).moreGamesDismissed();
	}
}
