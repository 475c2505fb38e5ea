package com.github.piasy.biv.indicator.progresspie;

import android.view.View;
import android.widget.ProgressBar;

import com.github.piasy.biv.view.BigImageView;

/**
 * Small replacement of BigImageViewer's progress-pie indicator, a library that is not served in a
 * version built on android.support: a spinning progress bar that {@link BigImageView} shows while its
 * image loads (the Glide loader reports no byte progress, so it is indeterminate).
 */
public class ProgressPieIndicator {
    public ProgressPieIndicator() {
    }

    /** The indicator's view, made for the image view that shows it. */
    public View getView(BigImageView parent) {
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
