package com.obvilor.noodlenews.common;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The SDK's folders under the app's cache: Volley's responses and the downloaded videos.
 */
public class CacheManager {
    private static final String VOLLEY_CACHE_FOLDER = "news_volley";
    private static final String VIDEO_CACHE_FOLDER = "news_videos";
    // Cached videos older than this are removed when a session starts
    private static final long VIDEO_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);

    public static Cache getVolleyDiskCache(Context context) {
        return new DiskBasedCache(new File(context.getCacheDir(), VOLLEY_CACHE_FOLDER));
    }

    /**
     * Returns null when the folder can't be created.
     */
    public static Uri getVideoCacheDirectoryUri(Context context) {
        File folder = new File(context.getCacheDir(), VIDEO_CACHE_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        return Uri.fromFile(folder);
    }

    public static void cleanVideoCache(Context context) {
        Uri uri = getVideoCacheDirectoryUri(context);
        File[] videos = uri == null ? null : new File(uri.getPath()).listFiles();
        if (videos == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - VIDEO_MAX_AGE_MILLIS;
        for (File video : videos) {
            if (video.lastModified() < oldest && video.delete()) {
                Timber.d("Removed cached video " + video.getName());
            }
        }
    }
}
