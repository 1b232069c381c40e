package testing

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFactory
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * Android's Credential Manager on the JVM host, which has no credential provider (no system service, no Play services):
 * the device's password store. It keeps the passwords the app saves in the running app's own preferences (so each test
 * starts empty) and, asked for a password, hands back the last one saved, as a user picking it in the system sheet.
 */
@Implements(CredentialProviderFactory::class)
class ShadowCredentialProviderFactory {
    @Implementation
    fun getBestAvailableProvider(shouldFallbackToPreU: Boolean): CredentialProvider = PasswordStore

    private object PasswordStore : CredentialProvider {
        private fun saved(context: Context) = context.applicationContext.getSharedPreferences("device_password_store", Context.MODE_PRIVATE)

        override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
            val password = request as CreatePasswordRequest
            saved(context).edit().putString("id", password.id).putString("password", password.password).commit()
            executor.execute { callback.onResult(CreatePasswordResponse()) }
        }

        override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                     callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
            val id = saved(context).getString("id", null)
            executor.execute {
                if (id == null) callback.onError(NoCredentialException())
                else callback.onResult(GetCredentialResponse(PasswordCredential(id, saved(context).getString("password", null)!!)))
            }
        }

        override fun isAvailableOnDevice() = true

        override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                       callback: CredentialManagerCallback<Void?, ClearCredentialException>) {
            executor.execute { callback.onResult(null) }
        }
    }
}
