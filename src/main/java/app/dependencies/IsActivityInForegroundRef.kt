package app.dependencies

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class IsActivityInForegroundRef(private val receiver: EntryPointDependenciesImpl) :
        () -> Boolean {
    /**
     * The answer comes from the static isActivityInForeground helper, applied to the bound receiver.
     */
    public override fun invoke(): Boolean =
            EntryPointDependenciesImpl.isActivityInForeground(receiver)

    val name: String get() = "isActivityInForeground"
    fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(EntryPointDependenciesImpl::class.java)

    /**
     * "Z" is the JVM descriptor for a boolean return.
     */
    fun getSignature(): String = "isActivityInForeground()Z"
}
