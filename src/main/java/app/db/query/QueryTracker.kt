package app.db.query

import app.db.driver.SqlDriver
import app.db.query.holder.QueryListHolder

abstract class QueryTracker(private val driver: SqlDriver) {
  fun trackQueries(
    queryId: Int,
    queryList: () -> List<Query<*>>
  ) {
    val queryCache = driver.queryCache()
    if (queryCache != null) {
      // The first list registered for a queryId is kept; later providers are ignored.
      if (queryId !in queryCache.queryLists) {
        queryCache.queryLists[queryId] = QueryListHolder(ThreadLocal<() -> List<Query<*>>>().apply { set(queryList) })
      }
    } else {
      // Without a cache, listeners are notified at once, each under its query's lock.
      for (query in queryList()) {
        synchronized(query.lock) {
          query.listeners.forEach(Query.Listener::queryResultsChanged)
        }
      }
    }
  }
}
