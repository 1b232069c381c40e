// comScore analytics on the JVM host, for the tests only (ahead of the real SDK on the test class path): the SDK keeps its
// configurations and labels in an Android-only native library that the host can't load, so a configuration added at
// start was never found again. This keeps, with the SDK's names and the members the app calls, the publisher
// configurations and their persistent labels in memory; it measures and sends nothing.
package com.comscore

import android.content.Context

object Analytics {
    private val configuration = Configuration()

    @JvmStatic fun getConfiguration(): Configuration = configuration

    @JvmStatic fun start(context: Context) {}

    @JvmStatic fun notifyHiddenEvent() {}
}

class Configuration {
    private val publishers = mutableListOf<PublisherConfiguration>()

    @Synchronized fun addClient(client: ClientConfiguration) { if (client is PublisherConfiguration) publishers += client }

    @Synchronized fun getPublisherConfiguration(publisherId: String): PublisherConfiguration? = publishers.lastOrNull { it.publisherId == publisherId }
}

abstract class ClientConfiguration(labels: Map<String, String>) {
    private val labels = HashMap(labels)

    @Synchronized fun setPersistentLabel(name: String, value: String) { labels[name] = value }

    @Synchronized fun getPersistentLabel(name: String): String? = labels[name]

    abstract class Builder<T : Builder<T, P>, P : ClientConfiguration> {
        protected var labels: Map<String, String> = emptyMap()

        @Suppress("UNCHECKED_CAST")
        fun persistentLabels(labels: Map<String, String>): T = apply { this.labels = labels } as T

        abstract fun build(): P
    }
}

class PublisherConfiguration(val publisherId: String?, labels: Map<String, String>) : ClientConfiguration(labels) {
    class Builder : ClientConfiguration.Builder<Builder, PublisherConfiguration>() {
        private var publisherId: String? = null

        fun publisherId(publisherId: String) = apply { this.publisherId = publisherId }

        override fun build() = PublisherConfiguration(publisherId, labels)
    }
}
