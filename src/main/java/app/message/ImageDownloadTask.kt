package app.message

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Downloads the image at [imageUrl] through [glideHolder] when run in a scope, e.g. with
 * [beacon.runScoped].
 */
internal class ImageDownloadTask(
    private val glideHolder: GlideHolder,
    private val imageUrl: String
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = glideHolder.downloadImage(imageUrl)
}
