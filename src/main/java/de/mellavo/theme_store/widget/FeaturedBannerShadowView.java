package de.mellavo.theme_store.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * The soft coloured shadow under a featured banner, like jovic.milan.widget.ShadowImageView: the
 * banner's bitmap (load it through {@link #getGlideTarget()}) drawn half transparent, a little
 * narrower and lower than the view's padded area, so it shows below the banner placed over it.
 * Written in Java so that Kotlin callers may use both {@code glideTarget} and {@code getGlideTarget()}.
 */
public class FeaturedBannerShadowView extends View {

    private static final int SHADOW_ALPHA = 0x80;
    private static final float INSET_FRACTION = 0.04f;
    private static final float OFFSET_FRACTION = 0.06f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private Bitmap bitmap;

    /** Receives the shadow's bitmap, sized to this view. */
    private final Target<Bitmap> glideTarget = new CustomViewTarget<FeaturedBannerShadowView, Bitmap>(this) {
        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            setBitmap(resource);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            setBitmap(null);
        }

        @Override
        protected void onResourceCleared(Drawable placeholder) {
            setBitmap(null);
        }
    };

    public FeaturedBannerShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAlpha(SHADOW_ALPHA);
    }

    public Target<Bitmap> getGlideTarget() {
        return glideTarget;
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || width <= 0 || height <= 0) return;
        float insetX = width * INSET_FRACTION;
        float offsetY = height * OFFSET_FRACTION;
        bounds.set(getPaddingLeft() + insetX, getPaddingTop() + offsetY,
                getPaddingLeft() + width - insetX, getPaddingTop() + height + offsetY);
        canvas.drawBitmap(bitmap, (Rect) null, bounds, paint);
    }
}
