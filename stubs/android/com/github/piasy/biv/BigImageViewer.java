package com.github.piasy.biv;

import com.github.piasy.biv.loader.glide.GlideImageLoader;

/**
 * Small replacement of BigImageViewer's entry, a library that is not served in a version built on
 * android.support: it holds the image loader that every {@link com.github.piasy.biv.view.BigImageView}
 * created afterwards loads its images with.
 */
public final class BigImageViewer {
    private static volatile GlideImageLoader imageLoader;

    private BigImageViewer() {
    }

    public static void initialize(GlideImageLoader loader) {
        imageLoader = loader;
    }

    /** The loader given to {@link #initialize}; a BigImageView takes it when it is created. */
    public static GlideImageLoader imageLoader() {
        GlideImageLoader loader = imageLoader;
        if (loader == null) {
            throw new IllegalStateException("You must initialize BigImageViewer before use it!");
        }
        return loader;
    }
}
