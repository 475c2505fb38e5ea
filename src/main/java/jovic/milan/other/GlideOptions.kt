package jovic.milan.other

import android.graphics.Bitmap
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestOptions

/** Request options for [ImageLoader] requests, standing where Glide's generated GlideOptions would. */
object GlideOptions {
    /** Options that apply [transformation] to the loaded bitmap. */
    @JvmStatic
    fun bitmapTransform(transformation: Transformation<Bitmap>): RequestOptions = RequestOptions.bitmapTransform(transformation)
}
