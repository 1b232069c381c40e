package com.google.firebase.messaging

import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Firebase Cloud Messaging on the JVM host: FirebaseApp is never set up here (see testing.ShadowCrashlytics), so
 * FirebaseMessaging.getInstance() threw and every sign-in that registers for push failed. This host has no push
 * service: a token request fails as it does on a device without one, unless a test gave this device a [token]. (In this
 * package for the constructor's types.)
 */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    companion object {
        /** The device's push token, set only by a test's own call; null: no push service. */
        @JvmStatic
        var token: String? = null

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = ReflectionHelpers.callConstructor(FirebaseMessaging::class.java,
            ClassParameter(FirebaseApp::class.java, null), ClassParameter(FirebaseInstanceIdInternal::class.java, null),
            ClassParameter(Provider::class.java, null), ClassParameter(Subscriber::class.java, null),
            ClassParameter(Metadata::class.java, null), ClassParameter(GmsRpc::class.java, null),
            ClassParameter(Executor::class.java, null), ClassParameter(Executor::class.java, null), ClassParameter(Executor::class.java, null))
    }

    @Suppress("EXPOSED_PARAMETER_TYPE")
    @Implementation
    fun __constructor__(app: FirebaseApp?, iid: FirebaseInstanceIdInternal?, transport: Provider<TransportFactory>?, subscriber: Subscriber?,
                        metadata: Metadata?, rpc: GmsRpc?, task: Executor?, init: Executor?, file: Executor?) {}

    @Implementation
    fun getToken(): Task<String> = token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
}
