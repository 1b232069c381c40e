/*
 * Factory functions that build a UserRepository and expose it as an IdentityProvider, with
 * provideIdentity returning that same instance.
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences

object UserRepositoryModule {

    fun provideIdentity(userRepository: UserRepository): IdentityProvider {
        return userRepository
    }

    fun createUserRepository(
        appContext: Context,
        userIdsSharedPrefs: SharedPreferences,
        syncUserFunction: () -> Unit
    ): UserRepository {
        return UserRepository(
            appContext,
            userIdsSharedPrefs,
            syncUserFunction
        )
    }

}
