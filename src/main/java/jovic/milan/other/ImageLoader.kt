package jovic.milan.other

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

/**
 * The app's entry to Glide, standing where Glide's generated API would: request options are
 * chained on the request itself.
 */
object ImageLoader {
    @JvmStatic
    fun with(context: Context) = ImageRequests(Glide.with(context))
}

class ImageRequests(private val manager: RequestManager) {
    fun asBitmap(): ImageRequest<Bitmap> = ImageRequest(manager.asBitmap())
}

class ImageRequest<T>(private val builder: RequestBuilder<T>) {
    fun apply(options: RequestOptions) = also { builder.apply(options) }

    fun override(width: Int, height: Int) = apply(RequestOptions.overrideOf(width, height))

    fun centerCrop() = apply(RequestOptions.centerCropTransform())

    fun load(model: String?) = also { builder.load(model) }

    fun addListener(listener: RequestListener<T>) = also { builder.addListener(listener) }

    fun submit(): FutureTarget<T> = builder.submit()
}
