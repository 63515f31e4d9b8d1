package app.extensions.biometric

/**
 * A biometric unlock and its results.
 */
class BiometricChallenge {
    sealed class Result {
        class Failure(@JvmField val reason: Reason) : Result() {
            enum class Reason {
                CHALLENGE_DECLINED,
            }
        }
    }
}
