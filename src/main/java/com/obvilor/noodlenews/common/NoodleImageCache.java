/*
 * Keeps Volley images only on disk, as one PNG per key in a news_images folder under the given
 * path. Each getBitmap decodes the file again, because there is no in-memory layer.
 */
package com.obvilor.noodlenews.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Volley image cache that keeps each image as a PNG file under the given folder.
 */
public class NoodleImageCache implements ImageLoader.ImageCache {
    private final File folder;

    public NoodleImageCache(String path) {
        folder = new File(path, "news_images");
        // If the folder can't be created, the cache stays usable: putBitmap then fails with an
        // IOException, which it logs, and getBitmap finds no file.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Timber.e("Can't create image cache folder " + folder);
        }
    }

    private File fileFor(String key) {
        // The file name is the hex form of the key's hashCode, so key "a" (hash 97) maps to
        // 61.png. Two keys with equal hashes share one file.
        return new File(folder, Integer.toHexString(key.hashCode()) + ".png");
    }

    @Override
    public Bitmap getBitmap(String key) {
        File file = fileFor(key);
        // Returning null for a missing file makes ImageLoader fetch the image from the network.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(fileFor(key))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Timber.e("Can't cache image: " + e.getMessage());
        }
    }
}
