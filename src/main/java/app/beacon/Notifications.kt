package app.beacon

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationManagerCompat
import app.extensions.ExtensionsKt

/**
 * Posts notification [id] with [title], [message] and [ticker]; tapping it starts [intent] as an
 * activity. The notification gets its own channel, named after [title] and keyed by [id].
 * [bigPicture], when given, is shown in the expanded view; otherwise the message is shown as big text.
 */
fun showNotification(
    context: Context,
    intent: Intent,
    requestCode: Int,
    id: Int,
    title: String,
    message: String,
    ticker: String,
    bigPicture: Bitmap? = null
) {
    val contentIntent = PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = ExtensionsKt.createNotificationBuilder(
        context,
        id.toString(),
        title,
        NotificationManagerCompat.IMPORTANCE_DEFAULT,
        true
    ).apply {
        setContentTitle(title)
        setContentText(message)
        setTicker(ticker)
        setContentIntent(contentIntent)
    }
    ExtensionsKt.applyBigPictureNotification(context, builder, message, title, bigPicture)
    NotificationManagerCompat.from(context).notify(id, builder.build())
}
