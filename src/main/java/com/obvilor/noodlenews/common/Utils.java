/*
 * Queries EGL for every configuration of the default display and takes the largest pbuffer width
 * as the size limit. It never returns less than the OpenGL ES 2.0 floor.
 */
package com.obvilor.noodlenews.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import timber.log.Timber;

public class Utils {
    // Every OpenGL ES 2.0 device supports textures at least this large
    private static final int MIN_TEXTURE_SIZE = 2048;

    /**
     * The largest bitmap side the device's GPU can draw, read from the EGL configurations.
     */
    public static int getMaxTextureSize() {
        int maxSize = 0;
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            int[] count = new int[1];
            // The first call passes no array, which only fills count. The second call fills an
            // array of exactly that size.
            egl.eglGetConfigs(display, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglGetConfigs(display, configs, count[0], count);
            int[] width = new int[1];
            for (EGLConfig config : configs) {
                // Each configuration's EGL_MAX_PBUFFER_WIDTH is read into width, and maxSize keeps
                // the largest value seen.
                egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, width);
                maxSize = Math.max(maxSize, width[0]);
            }
            egl.eglTerminate(display);
        } catch (Throwable e) {
            Timber.d("Can't read the maximum texture size: " + e);
        }
        // For example, configurations topping out at 4096 give 4096, while a failure or an empty
        // list gives 2048.
        return Math.max(maxSize, MIN_TEXTURE_SIZE);
    }
}
