package com.github.piasy.biv.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator;
import com.github.piasy.biv.loader.glide.GlideImageLoader;

import java.io.File;

/**
 * Small replacement of BigImageViewer's BigImageView, a library that is not served in a version built
 * on android.support: a zoomable image view. The loader given to {@link BigImageViewer#initialize}
 * downloads the image (through Glide) and subsampling-scale-image-view shows the file; the progress
 * indicator shows while it loads and stays if the load fails.
 */
public class BigImageView extends FrameLayout {
    private static final String TAG = "BigImageView";

    private final SubsamplingScaleImageView imageView;
    private final GlideImageLoader imageLoader;
    private final int requestId = System.identityHashCode(this);

    private ProgressPieIndicator progressIndicator;
    private View progressIndicatorView;
    /** The image being loaded, until it is shown or fails. */
    private Uri pendingUri;
    /** Whether detaching stopped the load of {@link #pendingUri}, which attaching starts again. */
    private boolean loadStopped;

    public BigImageView(Context context) {
        this(context, null);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BigImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageLoader = BigImageViewer.imageLoader();
        imageView = new SubsamplingScaleImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** How the image first fits the view: one of SubsamplingScaleImageView's SCALE_TYPE_ constants. */
    public void setInitScaleType(int initScaleType) {
        imageView.setMinimumScaleType(initScaleType);
    }

    public void setProgressIndicator(ProgressPieIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    public void showImage(final Uri uri) {
        pendingUri = uri;
        loadStopped = false;
        imageLoader.loadImage(requestId, uri, new GlideImageLoader.Callback() {
            @Override
            public void onStart() {
                // The indicator is only shown here, and no progress updates reach it, unlike the
                // library's view.
                showProgressIndicator();
            }

            @Override
            public void onSuccess(File image) {
                pendingUri = null;
                hideProgressIndicator();
                imageView.setImage(ImageSource.uri(Uri.fromFile(image)));
            }

            @Override
            public void onFail(Exception error) {
                pendingUri = null;
                Log.w(TAG, "Failed to load " + uri, error);
            }
        });
    }

    /** Clicks reach the listener on the image too, which takes the touches. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        imageView.setOnClickListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loadStopped) {
            showImage(pendingUri);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingUri != null) {
            imageLoader.cancel(requestId);
            loadStopped = true;
        }
    }

    private void showProgressIndicator() {
        if (progressIndicator != null && progressIndicatorView == null) {
            progressIndicatorView = progressIndicator.getView(this);
            addView(progressIndicatorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
    }

    private void hideProgressIndicator() {
        if (progressIndicatorView != null) {
            removeView(progressIndicatorView);
            progressIndicatorView = null;
        }
    }
}
