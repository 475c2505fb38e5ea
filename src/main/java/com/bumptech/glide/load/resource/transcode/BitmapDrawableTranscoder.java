/*
 * Wraps a decoded Bitmap resource as a BitmapDrawable resource, using the Resources given at
 * construction and handing the wrapping to LazyBitmapDrawableResource.obtain.
 */
package com.bumptech.glide.load.resource.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.engine.Resource;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into {@link BitmapDrawable}s.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    // A null Resources is rejected here, so every transcode call has Resources to build the
    // drawable with.
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override
  public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
    return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}
