package app.message

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.beacon.logError
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 *  Loads message images through a lazily created Glide [RequestManager].
 */
internal class GlideHolder(context: Context) {
    /**
     * Lazy, so Glide.with(context) runs only when the first image is requested.
     */
    val glideRequestManager: RequestManager by lazy { Glide.with(context) }

    /**
     *  Loads [imageUrl] with Glide and suspends until the image is ready as a [Bitmap].
     *  Returns null when the request could not be started or the load failed.
     */
    suspend fun downloadImage(
        imageUrl: String
    ): Bitmap? = coroutineScope {
        // The continuation may be resumed only once, and each branch below resumes it exactly
        // once. It is cancellable, so a caller's timeout ends the wait when Glide never answers.
        suspendCancellableCoroutine<Bitmap?> {
            continuation ->
                try {
                    glideRequestManager.asDrawable()
                        .load(imageUrl)
                        .into(object: CustomTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                // A BitmapDrawable already holds a bitmap, so it is handed back
                                // without drawing.
                                if (resource is BitmapDrawable) {
                                    continuation.resume(resource.bitmap)
                                } else {
                                    // Draw the drawable at its intrinsic size, then restore its bounds
                                    val bitmap = Bitmap.createBitmap(
                                        resource.intrinsicWidth,
                                        resource.intrinsicHeight,
                                        Bitmap.Config.ARGB_8888)
                                    // Copy the bounds so the original values survive the setBounds
                                    // call below.
                                    val origBounds = Rect(resource.bounds)
                                    // draw() renders into the current bounds, so they are set to
                                    // the full intrinsic size first.
                                    resource.setBounds(0, 0, resource.intrinsicWidth, resource.intrinsicHeight)
                                    resource.draw(Canvas(bitmap))
                                    resource.bounds = origBounds

                                    continuation.resume(bitmap)
                                }
                            }

                            // A failed load, such as an unreachable address or a bad image, gives
                            // null.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                continuation.resume(null)
                            }

                            // This target keeps no reference to the resource, so there is nothing
                            // to release here.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                } catch (t: Throwable) {
                    // If the request throws while being set up, the caller gets null instead of
                    // the exception.
                    logError(this@coroutineScope, "Error downloading image", t)
                    continuation.resume(null)
                }
        }
    }
}
