/*
 * Reads and stores username/password sign-ins through the AndroidX Credential Manager. Each call
 * runs in the given activity's lifecycle coroutine scope, so the work is cancelled if that
 * activity is destroyed. retrieveCredentials asks only for password options and turns a
 * PasswordCredential into a SignInManager.UserCredential for the CredentialListener. Any other
 * credential type, and any GetCredentialException, ends in onCredentialFailed instead.
 * saveCredential creates a password entry and then calls its completion callback. Both calls share
 * one CredentialManager, built lazily from the constructor's activity.
 */
package app.sso

import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import flipboard.util.Logger
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import kotlinx.coroutines.launch
import ads2.SignInManager

internal open class SmartLockHelper(activity: FragmentActivity) {
    /**
     * Lazy, so CredentialManager.create runs only on the first retrieve or save; until then the
     * closure keeps the constructor's activity.
     */
    protected val repository: CredentialManager by lazy { CredentialManager.create(activity) }

    /**
     * Each retrieveCredentials call ends in exactly one of these two callbacks, unless its
     * coroutine is cancelled first.
     */
    interface CredentialListener {
        fun onCredentialRetrieved(userCredential: SignInManager.UserCredential)
        fun onCredentialFailed()
    }

    fun retrieveCredentials(activity: ComponentActivity, resultListener: CredentialListener) {
        // Only password options are requested, yet the result type is still checked below before
        // it is used.
        val request = GetCredentialRequest(
                listOf(
                        GetPasswordOption()))

        activity.lifecycleScope.launch {
            try {
                // Suspends while the system shows its account picker, with the activity as the UI
                // context.
                val result = repository.getCredential(activity, request)
                val smartLockCredential = result.credential

                if (smartLockCredential is PasswordCredential) {
                    logger.debug {
                        "retrieve credential success (for id: ${smartLockCredential.id})"
                    }

                    // Only the id and password come from the stored entry; every other argument is
                    // fixed as written here.
                    val userCredential = SignInManager.UserCredential(
                            smartLockCredential.id,
                            null,
                            smartLockCredential.password,
                            null,
                            true,
                            true)

                    resultListener.onCredentialRetrieved(userCredential)
                } else {
                    // A credential of an unexpected type is treated as a failure, and only its
                    // type is logged.
                    logger.debug {
                        "retrieve credential success, but cannot handle credential type: ${smartLockCredential.type}"
                    }

                    resultListener.onCredentialFailed()
                }

            } catch (e: GetCredentialException) {
                // The branches differ only in log text and whether the exception is attached;
                // every one reports onCredentialFailed.
                when (e) {
                    is GetCredentialCancellationException -> {
                        logger.debug { "user cancelled credential retrieval" }

                        resultListener.onCredentialFailed()
                    }

                    is NoCredentialException -> {
                        logger.debug(e) { "retrieve credential failure" }

                        resultListener.onCredentialFailed()
                    }

                    else -> {
                        logger.debug(e) { "retrieve credential failure" }

                        resultListener.onCredentialFailed()
                    }
                }
            }
        }
    }

    fun saveCredential(activity: ComponentActivity,
                       id: String,
                       password: String,
                       onCredentialSaveComplete: () -> Unit) {
        // The id and password are passed unchanged and stored as a password credential.
        val request = CreatePasswordRequest(id, password)

        activity.lifecycleScope.launch {
            try {
                repository.createCredential(activity, request)
                logger.debug {
                    "save credential success (for id: $id)"
                }
            } catch (e: CreateCredentialException) {
                logger.debug(e) {
                    "save credential failure"
                }
            }

            // Runs after both success and CreateCredentialException, so the caller proceeds either
            // way; any other exception or cancellation skips it.
            onCredentialSaveComplete()
        }
    }

    companion object {
        /**
         * One logger, tagged "SmartLock", serves both flows; its messages are built in lambdas
         * only when debug output is wanted.
         */
        private val logger = Logger.create("SmartLock")
    }
}
