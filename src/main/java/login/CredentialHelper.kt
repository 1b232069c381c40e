package login

import ads2.SignInManager.UserCredential

/**
 * Callbacks of a saved-credential lookup.
 */
object CredentialHelper {
    interface CredentialCallback {
        fun onCredentialRetrieved(userCredential: UserCredential)

        fun onNoCredential()
    }
}
