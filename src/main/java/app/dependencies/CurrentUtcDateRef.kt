/*
 * Exposes the receiver's date format as a no-argument function that returns the current time as a
 * string, with name, owner and signature values describing getCurrentUtcDate.
 */
package app.dependencies

import java.text.DateFormat
import java.util.Calendar
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CurrentUtcDateRef(private val receiver: EntryPointDependenciesImpl) :
        () -> String {
    public override fun invoke(): String {
        // The pattern and time zone of the output come only from the receiver's format, while
        // Calendar.getInstance supplies the current instant.
        val dateFormat: DateFormat = receiver.dateFormat
        return dateFormat.format(Calendar.getInstance().time)
    }

    val name: String get() = "getCurrentUtcDate"
    fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(EntryPointDependenciesImpl::class.java)

    fun getSignature(): String = "getCurrentUtcDate()Ljava/lang/String;"
}
