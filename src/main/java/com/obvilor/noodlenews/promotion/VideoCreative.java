/*
 * A creative whose video is downloaded into the SDK's video cache in the background, starting in
 * the constructor. It counts as ready only once the complete file is in place. show puts the base
 * fields and the file path into a bundle and opens VideoFragment. That fragment plays the file
 * full screen, treats a tap as acceptance and reports a playback error as an aborted negative
 * view.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;
import com.obvilor.noodlenews.common.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Downloads its video into the video cache when constructed and is ready once the file is there.
 * It plays full screen.
 */
public class VideoCreative extends Creative {

	public static final String TAG = "[NN]VideoCreative";
	/**
	 * The key for the video file's path, used both in the arguments and in the saved state.
	 */
	static final String VIDEO_PATH = "news_video_path";

	public final String videoUrl;
	private final File videoFile;

	public VideoCreative(Campaign campaign, JSONObject videoCreativeJSONObject) throws JSONException {
		super(Type.VIDEO, campaign, videoCreativeJSONObject);
		videoUrl = videoCreativeJSONObject.getString("video_url");

		// This reads the running client's Activity, so getClient must already have run when any
		// VideoCreative is built.
		Uri cacheUri = CacheManager.getVideoCacheDirectoryUri(NoodleNewsClient.internal(key).getActivity());
		// The cache name is the hex hashCode of the URL plus .mp4, so creatives with the same
		// video URL share one file and a later one finds it already there. videoFile is null when
		// the cache folder can't be created, and the creative is then never ready.
		videoFile = cacheUri == null ? null : new File(cacheUri.getPath(), Integer.toHexString(videoUrl.hashCode()) + ".mp4");
		// The download starts only when the file is missing, and it runs on AsyncTask's thread
		// pool so that the constructor returns at once.
		if (videoFile != null && !videoFile.isFile()) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					download(videoUrl, videoFile);
				}
			});
		}
	}

	/**
	 * Writes to a partial file first, so the video is ready only once it is whole.
	 */
	private static void download(String url, File target) {
		File part = new File(target.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				connection.disconnect();
			}
			// If the rename fails, only the .part file stays on disk and the creative stays not
			// ready.
			if (!part.renameTo(target)) {
				Timber.e(TAG + " can't keep the video " + target);
			}
		} catch (IOException e) {
			Timber.e(TAG + " can't download " + url + ": " + e.getMessage());
			// Deleting the partial file means a later construction finds no target file and starts
			// the download over.
			part.delete();
		}
	}

	@Override
	public boolean isReady() {
		// This turns true only after the rename in download, never while the .part file is still
		// being written.
		return videoFile != null && videoFile.isFile();
	}

	@Override
	public void show(Activity activity) {
		Bundle bundle = new Bundle();
		// startShow fills the bundle with the ids, branding flag and texts, and records the show
		// time from which View later computes the seconds watched.
		super.startShow(activity, bundle);
		// Relies on videoFile being set, which isReady confirms.
		bundle.putString(VIDEO_PATH, videoFile.getPath());
		VideoFragment f = new VideoFragment();
		f.setArguments(bundle);
		f.show(activity.getFragmentManager(), "news_video_creative");
	}

	public static class VideoFragment extends VisualCreativeFragment {

		/**
		 * Filled from the arguments by setArguments, or from the saved state when the fragment is
		 * recreated.
		 */
		String path;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}

		@Override
		public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// After the fragment is recreated, the saved state replaces the values parsed from the
			// arguments.
			if (savedInstanceState != null) {
				parseBundle(savedInstanceState);
			}

			android.view.View root = super.setupDialog(inflater, R.id.news_video);
			VideoView videoView = root.findViewById(R.id.news_video);
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					Timber.d(TAG + " can't play " + path + " (" + what + ", " + extra + ")");
					// The creative may already be gone from the running client, in which case no
					// view is reported.
					Creative creative = find(campaignId, creativeId);
					if (creative != null) {
						NoodleNewsClient.internal(key).viewAborted(new View(creative, View.Action.NEGATIVE));
					}
					dismiss();
					// Returning true marks the error as handled, so VideoView shows no error
					// dialog of its own.
					return true;
				}
			});
			videoView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View view) {
					// Tapping the video counts as accepting, the same as the positive button.
					positiveClicked();
				}
			});
			videoView.setVideoPath(path);
			videoView.start();

			// Runs after the content is set up, and shows or hides the branding bar and both
			// answer buttons.
			super.applyBranding(root);
			return root;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString(VIDEO_PATH, path);
			super.onSaveInstanceState(outState);
		}

		@Override
		protected void parseBundle(Bundle savedInstanceState) {
			super.parseBundle(savedInstanceState);
			if (savedInstanceState != null) {
				path = savedInstanceState.getString(VIDEO_PATH);
			}
		}

		@Override
		public void setArguments(Bundle args) {
			// Parsing before super.setArguments means path and the base fields are set as soon as
			// show passes the bundle, before the dialog is created.
			parseBundle(args);
			super.setArguments(args);
		}
	}
}
