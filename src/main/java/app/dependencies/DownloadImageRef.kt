/*
 * Adapts a GlideHolder into a suspending function from a message to a download result, so it can
 * be passed wherever such a function is expected. Invoking it runs an ImageDownloadTask for the
 * message's image URL through runScoped and returns that task's result, while the name, owner and
 * signature values describe downloadImage on GlideHolder.
 */
package app.dependencies

import app.message.model.Message
import app.message.GlideHolder
import app.message.ImageDownloadTask
import beacon.runScoped
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class DownloadImageRef(receiver: GlideHolder) :
        FunctionReference(2, receiver),
        suspend (Message) -> Any? {
    public override suspend fun invoke(message: Message): Any? {
        // The base class keeps the receiver untyped, so it is cast back to the GlideHolder given
        // to the constructor.
        val glideHolder = receiver as GlideHolder
        // Messages without an image have nothing to download
        val imageUrl = message.content.imageUrl ?: return null
        return runScoped(ImageDownloadTask(glideHolder, imageUrl))
    }

    public override val name: String get() = "downloadImage"
    public override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(GlideHolder::class.java)

    public override fun getSignature(): String =
            "downloadImage(Lapp/message/model/Message;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;"
}
