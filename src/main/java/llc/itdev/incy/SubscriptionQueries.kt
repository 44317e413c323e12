/*
 * Reads and writes rows of the subscriptions table through SQLDelight: three row queries return
 * the table's 33 columns, either mapped by a caller's lambda or built into Subscriptions, and two
 * small queries answer whether a url exists and which order index comes next. The insert, delete
 * and reorder statements each finish with notifyQueries for "subscriptions". Every query here
 * listens on that table name, so live observers re-run after any of these writes. Column order is
 * shared by the SELECT lists, the cursor indexes 0 to 32, the mapper parameters and the insert's
 * bindings, and all of them must change together.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can group several writes in
 * transaction { } and have notifications go out once the transaction ends.
 */
public class SubscriptionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each row is read by column position in SELECT order, so index 5 is url and index 23 is
   * fallbackHostsCsv. A `!!` marks a column typed non-null, and a NULL stored there throws
   * NullPointerException during mapping. Rows are sorted by orderIndex ascending, with newer
   * createdAt first on ties: A(order 0, created 100), B(order 0, created 200) and C(order 1) come
   * back as B, A, C.
   */
  public fun <T : Any> getAllSubscriptions(mapper: (
    id: String,
    name: String,
    customName: String?,
    profileName: String?,
    routingProfileName: String?,
    url: String,
    hwid: String?,
    isEnabled: Long,
    lastUpdated: Long?,
    updateInterval: Long?,
    serversCount: Long,
    supportURL: String?,
    webPageURL: String?,
    announceURL: String?,
    announce: String?,
    userInfoUpload: Long?,
    userInfoDownload: Long?,
    userInfoTotal: Long?,
    userInfoExpire: Long?,
    createdAt: Long,
    orderIndex: Long,
    showOnHome: Long?,
    importedViaCrypt1: Long,
    fallbackHostsCsv: String,
    tunnelDns: String?,
    tunnelMtu: Long?,
    hideUrl: Long,
    hideCheck: Long,
    bannerText: String?,
    bannerButtonText: String?,
    bannerButtonUrl: String?,
    bannerBgColor: String?,
    bannerButtonColor: String?,
  ) -> T): Query<T> = Query(-1552820713, arrayOf("subscriptions"), driver, "Subscriptions.sq",
      "getAllSubscriptions",
      "SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome, subscriptions.importedViaCrypt1, subscriptions.fallbackHostsCsv, subscriptions.tunnelDns, subscriptions.tunnelMtu, subscriptions.hideUrl, subscriptions.hideCheck, subscriptions.bannerText, subscriptions.bannerButtonText, subscriptions.bannerButtonUrl, subscriptions.bannerBgColor, subscriptions.bannerButtonColor FROM subscriptions ORDER BY orderIndex ASC, createdAt DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24),
      cursor.getLong(25),
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32)
    )
  }

  /**
   * Passes the 33 values straight into the Subscriptions constructor in the same order, so a
   * column added to the SELECT also needs a parameter here and in the class.
   */
  public fun getAllSubscriptions(): Query<Subscriptions> = getAllSubscriptions { id, name,
      customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated,
      updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload,
      userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome,
      importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText,
      bannerButtonText, bannerButtonUrl, bannerBgColor, bannerButtonColor ->
    Subscriptions(
      id,
      name,
      customName,
      profileName,
      routingProfileName,
      url,
      hwid,
      isEnabled,
      lastUpdated,
      updateInterval,
      serversCount,
      supportURL,
      webPageURL,
      announceURL,
      announce,
      userInfoUpload,
      userInfoDownload,
      userInfoTotal,
      userInfoExpire,
      createdAt,
      orderIndex,
      showOnHome,
      importedViaCrypt1,
      fallbackHostsCsv,
      tunnelDns,
      tunnelMtu,
      hideUrl,
      hideCheck,
      bannerText,
      bannerButtonText,
      bannerButtonUrl,
      bannerBgColor,
      bannerButtonColor
    )
  }

  /**
   * Uses the same columns, cursor mapping and sort as getAllSubscriptions, but keeps only rows
   * whose isEnabled equals exactly 1. Rows storing 0, NULL or any other number such as 2 are left
   * out.
   */
  public fun <T : Any> getEnabledSubscriptions(mapper: (
    id: String,
    name: String,
    customName: String?,
    profileName: String?,
    routingProfileName: String?,
    url: String,
    hwid: String?,
    isEnabled: Long,
    lastUpdated: Long?,
    updateInterval: Long?,
    serversCount: Long,
    supportURL: String?,
    webPageURL: String?,
    announceURL: String?,
    announce: String?,
    userInfoUpload: Long?,
    userInfoDownload: Long?,
    userInfoTotal: Long?,
    userInfoExpire: Long?,
    createdAt: Long,
    orderIndex: Long,
    showOnHome: Long?,
    importedViaCrypt1: Long,
    fallbackHostsCsv: String,
    tunnelDns: String?,
    tunnelMtu: Long?,
    hideUrl: Long,
    hideCheck: Long,
    bannerText: String?,
    bannerButtonText: String?,
    bannerButtonUrl: String?,
    bannerBgColor: String?,
    bannerButtonColor: String?,
  ) -> T): Query<T> = Query(1056700279, arrayOf("subscriptions"), driver, "Subscriptions.sq",
      "getEnabledSubscriptions",
      "SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome, subscriptions.importedViaCrypt1, subscriptions.fallbackHostsCsv, subscriptions.tunnelDns, subscriptions.tunnelMtu, subscriptions.hideUrl, subscriptions.hideCheck, subscriptions.bannerText, subscriptions.bannerButtonText, subscriptions.bannerButtonUrl, subscriptions.bannerBgColor, subscriptions.bannerButtonColor FROM subscriptions WHERE isEnabled = 1 ORDER BY orderIndex ASC, createdAt DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24),
      cursor.getLong(25),
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32)
    )
  }

  /**
   * Builds Subscriptions for the enabled rows only, in the same order as the lambda above.
   */
  public fun getEnabledSubscriptions(): Query<Subscriptions> = getEnabledSubscriptions { id, name,
      customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated,
      updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload,
      userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome,
      importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText,
      bannerButtonText, bannerButtonUrl, bannerBgColor, bannerButtonColor ->
    Subscriptions(
      id,
      name,
      customName,
      profileName,
      routingProfileName,
      url,
      hwid,
      isEnabled,
      lastUpdated,
      updateInterval,
      serversCount,
      supportURL,
      webPageURL,
      announceURL,
      announce,
      userInfoUpload,
      userInfoDownload,
      userInfoTotal,
      userInfoExpire,
      createdAt,
      orderIndex,
      showOnHome,
      importedViaCrypt1,
      fallbackHostsCsv,
      tunnelDns,
      tunnelMtu,
      hideUrl,
      hideCheck,
      bannerText,
      bannerButtonText,
      bannerButtonUrl,
      bannerBgColor,
      bannerButtonColor
    )
  }

  /**
   * Takes the id argument, so it uses SubscriptionByIdQuery, which binds that value on each run
   * instead of a fixed SQL string. An id with no row gives an empty result rather than an error.
   */
  public fun <T : Any> getSubscriptionById(id: String, mapper: (
    id: String,
    name: String,
    customName: String?,
    profileName: String?,
    routingProfileName: String?,
    url: String,
    hwid: String?,
    isEnabled: Long,
    lastUpdated: Long?,
    updateInterval: Long?,
    serversCount: Long,
    supportURL: String?,
    webPageURL: String?,
    announceURL: String?,
    announce: String?,
    userInfoUpload: Long?,
    userInfoDownload: Long?,
    userInfoTotal: Long?,
    userInfoExpire: Long?,
    createdAt: Long,
    orderIndex: Long,
    showOnHome: Long?,
    importedViaCrypt1: Long,
    fallbackHostsCsv: String,
    tunnelDns: String?,
    tunnelMtu: Long?,
    hideUrl: Long,
    hideCheck: Long,
    bannerText: String?,
    bannerButtonText: String?,
    bannerButtonUrl: String?,
    bannerBgColor: String?,
    bannerButtonColor: String?,
  ) -> T): Query<T> = SubscriptionByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getString(24),
      cursor.getLong(25),
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32)
    )
  }

  /**
   * The first lambda parameter is named id_ so it does not hide the id argument used to select the
   * row.
   */
  public fun getSubscriptionById(id: String): Query<Subscriptions> = getSubscriptionById(id) { id_,
      name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated,
      updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload,
      userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome,
      importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText,
      bannerButtonText, bannerButtonUrl, bannerBgColor, bannerButtonColor ->
    Subscriptions(
      id_,
      name,
      customName,
      profileName,
      routingProfileName,
      url,
      hwid,
      isEnabled,
      lastUpdated,
      updateInterval,
      serversCount,
      supportURL,
      webPageURL,
      announceURL,
      announce,
      userInfoUpload,
      userInfoDownload,
      userInfoTotal,
      userInfoExpire,
      createdAt,
      orderIndex,
      showOnHome,
      importedViaCrypt1,
      fallbackHostsCsv,
      tunnelDns,
      tunnelMtu,
      hideUrl,
      hideCheck,
      bannerText,
      bannerButtonText,
      bannerButtonUrl,
      bannerBgColor,
      bannerButtonColor
    )
  }

  /**
   * Yields a single boolean per run, because COUNT(*) > 0 always returns exactly one row, 1 when a
   * row has this exact url and 0 when none does. That is why the `!!` here cannot fail.
   */
  public fun existsByUrl(url: String): Query<Boolean> = ExistsByUrlQuery(url) { cursor
      ->
    cursor.getBoolean(0)!!
  }

  /**
   * Gives one more than the highest orderIndex across all rows, enabled or not. An empty table
   * yields -1 + 1 = 0, and indexes 0 and 7 yield 8, so gaps left by deletes are never filled.
   */
  public fun getNextOrderIndex(): Query<Long> = Query(725579065, arrayOf("subscriptions"), driver,
      "Subscriptions.sq", "getNextOrderIndex",
      "SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM subscriptions") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes every column of entity in one statement. With OR REPLACE, a row clashing on a unique
   * key is removed and the new one inserted, so the same method both adds and overwrites.
   */
  public fun insertSubscription(entity: Subscriptions): Unit {
    // The integer is this statement's identifier for the driver, and notifyQueries below passes
    // the same one. The 33 is the placeholder count, which must equal the number of bindings.
    driver.execute(2040232234,
        "INSERT OR REPLACE INTO subscriptions (id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex, showOnHome, importedViaCrypt1, fallbackHostsCsv, tunnelDns, tunnelMtu, hideUrl, hideCheck, bannerText, bannerButtonText, bannerButtonUrl, bannerBgColor, bannerButtonColor) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        33) {
      // Indexes start at 0 and are post-incremented, so the first binding uses 0 and the last,
      // bannerButtonColor, uses 32. Each binding's position must match the column list in the
      // INSERT.
      var parameterIndex = 0
      bindString(parameterIndex++, entity.id)
      bindString(parameterIndex++, entity.name)
      // Nullable fields such as customName are bound as SQL NULL when null, and reading them back
      // gives null again.
      bindString(parameterIndex++, entity.customName)
      bindString(parameterIndex++, entity.profileName)
      bindString(parameterIndex++, entity.routingProfileName)
      bindString(parameterIndex++, entity.url)
      bindString(parameterIndex++, entity.hwid)
      // Stored as a Long, and getEnabledSubscriptions only returns the row if this is exactly 1.
      bindLong(parameterIndex++, entity.isEnabled)
      bindLong(parameterIndex++, entity.lastUpdated)
      bindLong(parameterIndex++, entity.updateInterval)
      bindLong(parameterIndex++, entity.serversCount)
      bindString(parameterIndex++, entity.supportURL)
      bindString(parameterIndex++, entity.webPageURL)
      bindString(parameterIndex++, entity.announceURL)
      bindString(parameterIndex++, entity.announce)
      bindLong(parameterIndex++, entity.userInfoUpload)
      bindLong(parameterIndex++, entity.userInfoDownload)
      bindLong(parameterIndex++, entity.userInfoTotal)
      bindLong(parameterIndex++, entity.userInfoExpire)
      // Used with orderIndex below as the tiebreak in the list queries, where a larger value sorts
      // first among equal orderIndex values.
      bindLong(parameterIndex++, entity.createdAt)
      // Appending a new row at the end of the list means passing the value from getNextOrderIndex
      // here. Reusing an existing index leaves the order between the two rows to createdAt.
      bindLong(parameterIndex++, entity.orderIndex)
      bindLong(parameterIndex++, entity.showOnHome)
      bindLong(parameterIndex++, entity.importedViaCrypt1)
      // Non-null in both the entity and the mapper, so an empty string rather than null must be
      // used when there is nothing to store.
      bindString(parameterIndex++, entity.fallbackHostsCsv)
      bindString(parameterIndex++, entity.tunnelDns)
      bindLong(parameterIndex++, entity.tunnelMtu)
      bindLong(parameterIndex++, entity.hideUrl)
      bindLong(parameterIndex++, entity.hideCheck)
      bindString(parameterIndex++, entity.bannerText)
      bindString(parameterIndex++, entity.bannerButtonText)
      bindString(parameterIndex++, entity.bannerButtonUrl)
      bindString(parameterIndex++, entity.bannerBgColor)
      bindString(parameterIndex++, entity.bannerButtonColor)
    }
    // Runs only after execute returns, so a failed insert throws before any listener hears of it.
    // Emitting "subscriptions" reaches every query in this class, because they all register on
    // that table.
    notifyQueries(2040232234) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Removes the row with this id, and an unknown id deletes nothing. The other rows keep their
   * orderIndex values, so a gap appears in the sequence.
   */
  public fun deleteSubscription(id: String): Unit {
    driver.execute(1198277390, """DELETE FROM subscriptions WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Notifies even when no row matched, which costs listeners one extra re-run of their query.
    notifyQueries(1198277390) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Changes only the one row's position and does not shift the others. Moving a row onto an
   * occupied index makes the two tie, and createdAt then decides their order.
   */
  public fun updateSubscriptionOrderIndex(orderIndex: Long, id: String): Unit {
    driver.execute(1720972161, """UPDATE subscriptions SET orderIndex = ? WHERE id = ?""", 2) {
          // Placeholders are numbered by their position in the SQL, so orderIndex takes 0 and id
          // takes 1, the reverse of the WHERE-last reading order.
          bindLong(0, orderIndex)
          bindString(1, id)
        }
    // Sent even if no row has this id, as with delete.
    notifyQueries(1720972161) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * Declared inner so it can reach the outer driver. The id is kept in a field so that every
   * re-run after a notification queries the same subscription.
   */
  private inner class SubscriptionByIdQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "subscriptions" table name, so this query is told about each insert, delete
     * and reorder made by the methods above.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    /**
     * Must name the same table as addListener, or the listener would stay registered with the
     * driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * Runs the SELECT with one parameter each time the query is executed or refreshed, and passes
     * the cursor to the mapper given by the caller.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(875641297,
        "SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex, subscriptions.showOnHome, subscriptions.importedViaCrypt1, subscriptions.fallbackHostsCsv, subscriptions.tunnelDns, subscriptions.tunnelMtu, subscriptions.hideUrl, subscriptions.hideCheck, subscriptions.bannerText, subscriptions.bannerButtonText, subscriptions.bannerButtonUrl, subscriptions.bannerBgColor, subscriptions.bannerButtonColor FROM subscriptions WHERE id = ?",
        mapper, 1) {
      // Binds the stored id again on every execution rather than only once at construction.
      bindString(0, id)
    }

    /**
     * Identifies this query by file and label in logs and debugging output.
     */
    override fun toString(): String = "Subscriptions.sq:getSubscriptionById"
  }

  /**
   * Follows the same pattern as SubscriptionByIdQuery, keeping url so that refreshed runs check
   * the same address.
   */
  private inner class ExistsByUrlQuery<out T : Any>(
    private val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table means a live existence check updates after a subscription with this
     * url is inserted or deleted.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    /**
     * Detaches the listener registered in addListener.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * Matches url with a plain equality test, so two spellings of one address that differ by even
     * one character count as different.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1880870504, """SELECT COUNT(*) > 0 FROM subscriptions WHERE url = ?""",
        mapper, 1) {
      // Binds url to the single placeholder on each run.
      bindString(0, url)
    }

    /**
     * Labels this query by file and name in logs and debugging.
     */
    override fun toString(): String = "Subscriptions.sq:existsByUrl"
  }
}
