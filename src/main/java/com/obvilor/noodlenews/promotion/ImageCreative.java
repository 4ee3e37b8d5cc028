/*
 * An image promotion that starts downloading its picture as soon as it is parsed and shows it in a
 * dialog fragment. The constructor hands the URL to a process-wide Volley ImageLoader, registered
 * earlier through setImageLoader, and keeps a bitmap shrunk to fit the maximum texture size.
 * isReady becomes true once that bitmap exists. show packs the creative's fields into a Bundle and
 * opens ImageFragment, which fetches the bitmap back through the static getBitmap by campaign and
 * creative id.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;
import com.obvilor.noodlenews.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed._u6e8u6e6u6e4;

public class ImageCreative extends Creative {

	public static final String TAG = "[NN]ImageCreative";

	private Bitmap bitmap = null;
	public final String imageUrl;

	/**
	 * Shared by every image creative. If it is still null when a creative is built, no download
	 * starts and isReady stays false.
	 */
	private static ImageLoader _imageLoader;

	public static void setImageLoader(ImageLoader imageLoader) {
		_imageLoader = imageLoader;
	}

	public static ImageLoader sharedImageLoader() {
		return _imageLoader;
	}

	public ImageCreative(Campaign campaign, JSONObject imageCreativeJSONObject) throws JSONException {
		super(Type.IMAGE, campaign, imageCreativeJSONObject);
		imageUrl = imageCreativeJSONObject.getString("image_url");


		if (sharedImageLoader() != null) {
			// Volley may call onResponse first with a null bitmap while the request is pending, so
			// the listener returns until a real image arrives.
			sharedImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
				@Override public void onErrorResponse(VolleyError e) {
					Timber.tag(TAG).d("Error caching:" + e.getMessage());
				}

				@Override public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
					if (imageContainer.getBitmap() == null) { return; }

					Bitmap source = imageContainer.getBitmap();
					int w = source.getWidth();
					int h = source.getHeight();

					// Scale down so neither side exceeds the maximum texture size
					float ratio = 1f;
					int maxTextureSize = Utils.getMaxTextureSize();
					// With a 2048 limit, a 4096x1024 image gives ratio 0.5 and becomes 2048x512.
					// The height check then finds nothing left to do.
					if (maxTextureSize < w) {
						ratio = maxTextureSize / (float) w;
						w = maxTextureSize;
						h = (int) Math.floor(h * ratio);
					}
					// This check uses the already reduced width. A 1000x5000 image with a 2048
					// limit gives ratio 0.4096 and becomes 409x2048.
					if (maxTextureSize < h) {
						ratio = maxTextureSize / (float) h;
						w = (int) Math.floor(w * ratio);
						h = maxTextureSize;
					}

					// The source is reused unchanged when no side was too large. Passing false for
					// the filter asks for unfiltered scaling.
					if (ratio != 1f) {
						bitmap = Bitmap.createScaledBitmap(source, w, h, false);
					} else {
						bitmap = source;
					}
				}
			});
		}

	}

	@Override
	public boolean isReady() {
		return bitmap != null;
	}

	/**
	 * Looks up the live creative through the client so the fragment gets the in-memory bitmap. The
	 * cast fails if the id names a creative of another type.
	 */
	public static Bitmap getBitmap(int campaignId, int creativeId) {
		Campaign cm = NoodleNewsClient.internal(key).getCampaignById(campaignId);
		ImageCreative creative = (ImageCreative) cm.getCreativeById(creativeId);
		return creative.bitmap;
	}

	@Override
	public void show(Activity activity) {
		Bundle bundle = new Bundle();
		// Base-class fields go into the bundle first. The image URL and button texts are then
		// added on top.
		super.startShow(activity, bundle);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(11786), imageUrl);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(16924), positiveText);
		bundle.putString(_u6e8u6e6u6e4._۟ۦۥ(16925), negativeText);
		ImageFragment f = new ImageFragment();
		f.setArguments(bundle);
		f.show(activity.getFragmentManager(), _u6e8u6e6u6e4._۟ۦۥ(16926));
	}

	public static class ImageFragment extends VisualCreativeFragment {

		String url;
		Bitmap bitmap;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog d = super.onCreateDialog(savedInstanceState);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			return d;
		}

		@Override
		public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				parseBundle(savedInstanceState);
			}

			// The bitmap is fetched again from the campaign each time the view is created,
			// including after recreation, because no Bitmap is ever put in a bundle.
			bitmap = ImageCreative.getBitmap(campaignId, creativeId);

			android.view.View root = super.setupDialog(inflater, R.id.news_image);
			ImageView imageView = root.findViewById(R.id.news_image);
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View view) {
							// Tapping the image counts as the positive action.
							ImageFragment.this.positiveClicked();
						}
					}
			);

			super.applyBranding(root);

			// Branded layouts switch to CENTER_INSIDE so the whole image stays visible. Otherwise
			// the scale type from the layout is kept.
			if (branded) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			return root;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			Timber.tag(ImageCreative.TAG).d(_u6e8u6e6u6e4._۟ۦۥ(16922));
			outState.putString(_u6e8u6e6u6e4._۟ۦۥ(11786), url);
			super.onSaveInstanceState(outState);
		}

		@Override
		protected void parseBundle(Bundle savedInstanceState) {
			super.parseBundle(savedInstanceState);
			url = savedInstanceState.getString(_u6e8u6e6u6e4._۟ۦۥ(11786));
		}

		@Override
		public void setArguments(Bundle args) {
			Timber.tag(ImageCreative.TAG).d(_u6e8u6e6u6e4._۟ۦۥ(16923));
			// Parsing here fills the fields as soon as the arguments are set, so they are ready
			// when onCreateView runs.
			parseBundle(args);
			super.setArguments(args);
		}
	}
}
