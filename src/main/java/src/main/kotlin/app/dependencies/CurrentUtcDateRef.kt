package app.dependencies

import java.text.DateFormat
import java.util.Calendar
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound reference to the receiver's getCurrentUtcDate; arity 0 because invoke takes no arguments.
 */
class CurrentUtcDateRef(receiver: EntryPointDependenciesImpl) :
        FunctionReference(0, receiver), () -> String {
    public override fun invoke(): String {
        val dateFormat: DateFormat = (receiver as EntryPointDependenciesImpl).dateFormat
        // The output pattern and time zone come entirely from the receiver's dateFormat.
        return dateFormat.format(Calendar.getInstance().time)
    }

    public override fun getName(): String = "getCurrentUtcDate"
    public override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(EntryPointDependenciesImpl::class.java)

    public override fun getSignature(): String = "getCurrentUtcDate()Ljava/lang/String;"
}
