package com.github.piasy.biv.loader.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Small replacement of BigImageViewer's Glide loader, a library that is not served in a version built
 * on android.support: Glide downloads the image into its disk cache and hands over the file, which
 * {@link com.github.piasy.biv.view.BigImageView} shows. Called on the main thread.
 */
public final class GlideImageLoader {
    /** What a load reports to its view. */
    public interface Callback {
        /**
         * Only three events; BigImageViewer's callback also reports cache hits, misses and
         * progress.
         */
        void onStart();

        void onSuccess(File image);

        void onFail(Exception error);
    }

    private final RequestManager requestManager;
    private final Map<Integer, Target<File>> requests = new HashMap<>();

    private GlideImageLoader(Context context) {
        requestManager = Glide.with(context);
    }

    public static GlideImageLoader with(Context context) {
        return new GlideImageLoader(context);
    }

    /** Downloads {@code uri}, replacing the load of the same request id. */
    public void loadImage(final int requestId, final Uri uri, final Callback callback) {
        cancel(requestId);
        final Exception[] failure = new Exception[1];
        Target<File> target = new SimpleTarget<File>() {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                callback.onStart();
            }

            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {
                done(requestId, this);
                callback.onSuccess(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                done(requestId, this);
                callback.onFail(failure[0] != null ? failure[0] : new Exception("Failed to load " + uri));
            }
        };
        requests.put(requestId, target);
        requestManager.downloadOnly()
                .load(uri)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target,
                                                boolean isFirstResource) {
                        failure[0] = e;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(target);
    }

    private void done(int requestId, Target<File> target) {
        if (requests.get(requestId) == target) {
            requests.remove(requestId);
        }
    }

    /** Stops the load of this request id, if it is still running. */
    public void cancel(int requestId) {
        Target<File> target = requests.remove(requestId);
        if (target != null) {
            requestManager.clear(target);
        }
    }
}
