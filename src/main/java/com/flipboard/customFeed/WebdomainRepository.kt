/*
 * Records visited domains with a running visit count in a history database and suggests domains
 * from the entries getRecent returns. Search results leave out any domain on the config's
 * muteImmuneDomainList.
 */
package com.flipboard.customFeed

import flipboard.service.ConfigLoader
import customfeed.HistoryEntry

class WebdomainRepository {
   private val database = WebDomainHistoryDatabase.instance

   suspend fun addDomain(domainSource: String) {
      val historyDao = database.getHistoryDao()
      val domains = historyDao.findBySourceDomain(domainSource)
      // Stores the domain with its visit count incremented by one
      historyDao.insert(HistoryEntry(domainSource, 1L + (domains.firstOrNull()?.count ?: 0L)))
   }

   suspend fun getClosestDomains(query: String, limit: Int): List<String> {
      // Only the 150 most recent entries are searched
      return database.getHistoryDao().getRecent(150).filter {
         // The match is a case-sensitive substring test, and filtering happens before take, so
         // fewer than limit results can come back.
         it.domain.contains(query) && !ConfigLoader.getConfig().muteImmuneDomainList.contains(it.domain)
      }.take(limit).map { it.domain }
   }

   suspend fun getDomainRecommendations(limit: Int): List<String> {
      // Unlike search, this applies no query or mute check.
      return database.getHistoryDao().getRecent(limit).map { it.domain }
   }
}
