/*
 * Room database for web domain history, exposed as one lazily built, process-wide instance named
 * "web_domain_database" that uses the application context from FlipboardManager.
 */
package com.flipboard.customFeed

import androidx.room.Room
import androidx.room.RoomDatabase
import customfeed.HistoryEntryStore
import flipboard.service.FlipboardManager

abstract class WebDomainHistoryDatabase : RoomDatabase() {
    companion object {
        val instance : WebDomainHistoryDatabase by lazy {
            Room.databaseBuilder(
                context = FlipboardManager.instance.getAppContext(),
                WebDomainHistoryDatabase::class.java, "web_domain_database"
            ).build()
        }
    }
    abstract fun getHistoryDao() : HistoryEntryStore
}
