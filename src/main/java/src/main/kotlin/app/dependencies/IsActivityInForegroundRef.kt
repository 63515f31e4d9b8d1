package app.dependencies

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class IsActivityInForegroundRef(receiver: EntryPointDependenciesImpl) :
        FunctionReference(0, receiver), () -> Boolean {
    /**
     * The answer comes from the static isActivityTracked helper, applied to the bound receiver.
     */
    public override fun invoke(): Boolean =
            EntryPointDependenciesImpl.isActivityTracked(receiver as EntryPointDependenciesImpl)

    public override fun getName(): String = "isActivityInForeground"
    public override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(EntryPointDependenciesImpl::class.java)

    /**
     * "Z" is the JVM descriptor for a boolean return.
     */
    public override fun getSignature(): String = "isActivityInForeground()Z"
}
