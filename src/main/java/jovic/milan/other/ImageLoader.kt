package jovic.milan.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.annotation.DrawableRes
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * The app's entry to Glide, standing where Glide's generated API would: request options are
 * chained on the request itself.
 */
object ImageLoader {
    @JvmStatic
    fun with(context: Context) = ImageRequests(Glide.with(context))
}

/** Starts requests (as drawables unless [asBitmap] is asked for) and clears them. */
class ImageRequests(private val manager: RequestManager) {
    /**
     * Switches the resource type to Bitmap before any source is set, so the source comes next
     * through ImageRequest.load.
     */
    fun asBitmap(): ImageRequest<Bitmap> = ImageRequest(manager.asBitmap())

    fun load(url: String?): ImageRequest<Drawable> = ImageRequest(manager.load(url))

    fun load(uri: Uri?): ImageRequest<Drawable> = ImageRequest(manager.load(uri))

    fun load(@DrawableRes resourceId: Int): ImageRequest<Drawable> = ImageRequest(manager.load(resourceId))

    /**
     * Cancels the view's request and frees its resources, as recycled rows need before they show
     * another image.
     */
    fun clear(view: View) = manager.clear(view)

    fun clear(target: Target<*>) = manager.clear(target)
}

/** One request: what to load, how to load it and where to put it. */
class ImageRequest<T>(private val builder: RequestBuilder<T>) {
    /**
     * Each call changes this request's one builder and returns the same request, so calls chain in
     * order. A later option of the same kind replaces an earlier one.
     */
    fun load(url: String?) = also { builder.load(url) }

    fun load(uri: Uri?) = also { builder.load(uri) }

    fun apply(options: RequestOptions) = also { builder.apply(options) }

    fun placeholder(@DrawableRes resourceId: Int) = apply(RequestOptions.placeholderOf(resourceId))

    fun transform(transformation: Transformation<Bitmap>) = apply(RequestOptions.bitmapTransform(transformation))

    fun override(width: Int, height: Int) = apply(RequestOptions.overrideOf(width, height))

    fun centerCrop() = apply(RequestOptions.centerCropTransform())

    fun circleCrop() = apply(RequestOptions.circleCropTransform())

    fun fitCenter() = apply(RequestOptions.fitCenterTransform())

    fun diskCacheStrategy(strategy: DiskCacheStrategy) = apply(RequestOptions.diskCacheStrategyOf(strategy))

    /** Shows the image at [sizeMultiplier] of its size while the full one loads. */
    fun thumbnail(sizeMultiplier: Float) = also { builder.thumbnail(sizeMultiplier) }

    fun addListener(listener: RequestListener<T>) = also { builder.addListener(listener) }

    /**
     * Starts the load at the view's size and cancels any earlier request made into that view.
     */
    fun into(view: ImageView): Target<T> = builder.into(view)

    fun <Y : Target<T>> into(target: Y): Y = builder.into(target)

    /**
     * Loads with no view attached. Its get() blocks, so call it off the main thread.
     */
    fun submit(): FutureTarget<T> = builder.submit()
}
