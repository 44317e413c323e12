/*
 * Runs the SQL for the servers table through a SqlDriver. Three reading queries return full rows,
 * each turned into a Servers by mapServers from the same 68-column SELECT list, and
 * existsByCredential returns a single Boolean. Reads are Query objects: the SQL runs only when a
 * caller executes one. While a query has listeners, it is registered on the driver under the
 * "servers" table key. Each of the three writes runs one statement and then emits that same key
 * through notifyQueries, which is how listening queries learn to re-run. Column lists,
 * placeholders and bind calls are matched by position only.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds the SQL for the servers table ("Servers.sq"). Every write notifies the "servers" table, so
 * any Query from this class that has listeners re-runs after an insert, delete or selection.
 */
public class ServerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column positions follow the SELECT list: index 0 is id and index 67 is xrayJson.
   */
  private fun mapServers(cursor: SqlCursor): Servers = Servers(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getLong(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getLong(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35),
      cursor.getString(36),
      cursor.getString(37),
      cursor.getString(38),
      cursor.getString(39),
      cursor.getString(40),
      cursor.getString(41),
      cursor.getString(42),
      cursor.getString(43),
      cursor.getString(44),
      cursor.getString(45),
      cursor.getString(46),
      cursor.getString(47),
      cursor.getString(48),
      cursor.getString(49),
      cursor.getString(50),
      cursor.getLong(51),
      cursor.getString(52),
      cursor.getString(53),
      cursor.getString(54),
      cursor.getLong(55),
      cursor.getString(56),
      cursor.getString(57),
      cursor.getString(58),
      cursor.getString(59),
      cursor.getString(60),
      cursor.getLong(61)!!,
      cursor.getString(62),
      cursor.getString(63),
      cursor.getString(64),
      cursor.getLong(65)!!,
      cursor.getString(66),
      cursor.getString(67)
  )

  /**
   * Rows come back grouped by subscription and ordered by orderIndex within each, with rowid
   * breaking ties, so two rows with orderIndex 0 in one subscription appear in rowid order. The
   * query is keyed on the whole servers table, so any write re-runs it for its listeners.
   */
  public fun selectAll(): Query<Servers> = Query(-1092713458, arrayOf("servers"), driver,
      "Servers.sq", "selectAll",
      "SELECT servers.id, servers.subscriptionId, servers.orderIndex, servers.isSelected, servers.name, servers.protocol, servers.address, servers.port, servers.uuid, servers.network, servers.security, servers.encryption, servers.flow, servers.alterId, servers.password, servers.method, servers.host, servers.path, servers.headerType, servers.serviceName, servers.authority, servers.seed, servers.mode, servers.mtu, servers.tti, servers.sessionIdTable, servers.sessionIdLength, servers.extra, servers.quicSecurity, servers.quicKey, servers.sni, servers.allowInsecure, servers.alpn, servers.fingerprint, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.publicKey, servers.shortId, servers.spiderX, servers.mldsa65Verify, servers.finalMask, servers.obfsType, servers.obfsPassword, servers.fragmentPackets, servers.fragmentLength, servers.fragmentInterval, servers.wgPrivateKey, servers.wgPublicKey, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.noises, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.xrayJson FROM servers ORDER BY subscriptionId, orderIndex, rowid") { cursor ->
    mapServers(cursor)
  }

  /**
   * Returns a query object that keeps subscriptionId. The SQL runs only when the object is
   * executed, with the same column list and mapper as selectAll.
   */
  public fun selectBySubscription(subscriptionId: String): Query<Servers> =
      SelectBySubscriptionQuery(subscriptionId) { cursor -> mapServers(cursor) }

  /**
   * At most one row has isSelected = 1, since selectServer clears every other row.
   */
  public fun selectSelected(): Query<Servers> = Query(1514127381, arrayOf("servers"), driver,
      "Servers.sq", "selectSelected",
      "SELECT servers.id, servers.subscriptionId, servers.orderIndex, servers.isSelected, servers.name, servers.protocol, servers.address, servers.port, servers.uuid, servers.network, servers.security, servers.encryption, servers.flow, servers.alterId, servers.password, servers.method, servers.host, servers.path, servers.headerType, servers.serviceName, servers.authority, servers.seed, servers.mode, servers.mtu, servers.tti, servers.sessionIdTable, servers.sessionIdLength, servers.extra, servers.quicSecurity, servers.quicKey, servers.sni, servers.allowInsecure, servers.alpn, servers.fingerprint, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.publicKey, servers.shortId, servers.spiderX, servers.mldsa65Verify, servers.finalMask, servers.obfsType, servers.obfsPassword, servers.fragmentPackets, servers.fragmentLength, servers.fragmentInterval, servers.wgPrivateKey, servers.wgPublicKey, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.noises, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.xrayJson FROM servers WHERE isSelected = 1 LIMIT 1") { cursor ->
    mapServers(cursor)
  }

  /**
   * True when at least one row matches all three values, whatever its subscription. SQLite gives
   * COUNT(*) > 0 as 1 or 0, which getBoolean reads from column 0. With no matching rows COUNT is
   * 0, so the answer is false rather than no row.
   */
  public fun existsByCredential(
    address: String,
    port: Long,
    uuid: String,
  ): Query<Boolean> = ExistsByCredentialQuery(address, port, uuid) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * INSERT OR REPLACE: saving a server with an existing id overwrites every column.
   */
  public fun insertServer(entity: Servers): Unit {
    // The trailing 68 is the parameter count. It must equal both the number of placeholders and
    // the number of bind calls below.
    driver.execute(-306180542,
        "INSERT OR REPLACE INTO servers (id, subscriptionId, orderIndex, isSelected, name, protocol, address, port, uuid, network, security, encryption, flow, alterId, password, method, host, path, headerType, serviceName, authority, seed, mode, mtu, tti, sessionIdTable, sessionIdLength, extra, quicSecurity, quicKey, sni, allowInsecure, alpn, fingerprint, pinnedPeerCertSha256, verifyPeerCertByName, echConfigList, publicKey, shortId, spiderX, mldsa65Verify, finalMask, obfsType, obfsPassword, fragmentPackets, fragmentLength, fragmentInterval, wgPrivateKey, wgPublicKey, wgAddress, wgReserved, wgMtu, noises, wgPresharedKey, wgAllowedIPs, wgPersistentKeepalive, wgDns, amneziaConfText, username, sstpSni, sstpDns, sstpAllowInsecure, sstpCaCert, ocGroup, ocSni, ocAllowInsecure, ocServerCertSha256, xrayJson) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        68) {
      // Each bind uses the current index and then moves it on, so the order of these calls alone
      // decides which column a value lands in. A column added to the INSERT needs its bind at the
      // same place and a higher count above.
      var parameterIndex = 0
      bindString(parameterIndex++, entity.id)
      bindString(parameterIndex++, entity.subscriptionId)
      bindLong(parameterIndex++, entity.orderIndex)
      // Writing isSelected here changes only this row. selectServer is the only write that resets
      // the other rows.
      bindLong(parameterIndex++, entity.isSelected)
      bindString(parameterIndex++, entity.name)
      bindString(parameterIndex++, entity.protocol)
      bindString(parameterIndex++, entity.address)
      bindLong(parameterIndex++, entity.port)
      bindString(parameterIndex++, entity.uuid)
      bindString(parameterIndex++, entity.network)
      bindString(parameterIndex++, entity.security)
      bindString(parameterIndex++, entity.encryption)
      bindString(parameterIndex++, entity.flow)
      bindLong(parameterIndex++, entity.alterId)
      bindString(parameterIndex++, entity.password)
      bindString(parameterIndex++, entity.method)
      bindString(parameterIndex++, entity.host)
      bindString(parameterIndex++, entity.path)
      bindString(parameterIndex++, entity.headerType)
      bindString(parameterIndex++, entity.serviceName)
      bindString(parameterIndex++, entity.authority)
      bindString(parameterIndex++, entity.seed)
      bindString(parameterIndex++, entity.mode)
      bindLong(parameterIndex++, entity.mtu)
      bindLong(parameterIndex++, entity.tti)
      bindString(parameterIndex++, entity.sessionIdTable)
      bindString(parameterIndex++, entity.sessionIdLength)
      bindString(parameterIndex++, entity.extra)
      bindString(parameterIndex++, entity.quicSecurity)
      bindString(parameterIndex++, entity.quicKey)
      bindString(parameterIndex++, entity.sni)
      bindLong(parameterIndex++, entity.allowInsecure)
      bindString(parameterIndex++, entity.alpn)
      bindString(parameterIndex++, entity.fingerprint)
      bindString(parameterIndex++, entity.pinnedPeerCertSha256)
      bindString(parameterIndex++, entity.verifyPeerCertByName)
      bindString(parameterIndex++, entity.echConfigList)
      bindString(parameterIndex++, entity.publicKey)
      bindString(parameterIndex++, entity.shortId)
      bindString(parameterIndex++, entity.spiderX)
      bindString(parameterIndex++, entity.mldsa65Verify)
      bindString(parameterIndex++, entity.finalMask)
      bindString(parameterIndex++, entity.obfsType)
      bindString(parameterIndex++, entity.obfsPassword)
      bindString(parameterIndex++, entity.fragmentPackets)
      bindString(parameterIndex++, entity.fragmentLength)
      bindString(parameterIndex++, entity.fragmentInterval)
      bindString(parameterIndex++, entity.wgPrivateKey)
      bindString(parameterIndex++, entity.wgPublicKey)
      bindString(parameterIndex++, entity.wgAddress)
      bindString(parameterIndex++, entity.wgReserved)
      bindLong(parameterIndex++, entity.wgMtu)
      bindString(parameterIndex++, entity.noises)
      bindString(parameterIndex++, entity.wgPresharedKey)
      bindString(parameterIndex++, entity.wgAllowedIPs)
      bindLong(parameterIndex++, entity.wgPersistentKeepalive)
      bindString(parameterIndex++, entity.wgDns)
      bindString(parameterIndex++, entity.amneziaConfText)
      bindString(parameterIndex++, entity.username)
      bindString(parameterIndex++, entity.sstpSni)
      bindString(parameterIndex++, entity.sstpDns)
      bindLong(parameterIndex++, entity.sstpAllowInsecure)
      bindString(parameterIndex++, entity.sstpCaCert)
      bindString(parameterIndex++, entity.ocGroup)
      bindString(parameterIndex++, entity.ocSni)
      bindLong(parameterIndex++, entity.ocAllowInsecure)
      bindString(parameterIndex++, entity.ocServerCertSha256)
      bindString(parameterIndex++, entity.xrayJson)
    }
    // Listeners are told only after the statement has run, so a query re-run by that notice
    // already sees the new or replaced row.
    notifyQueries(-306180542) { emit ->
      emit("servers")
    }
  }

  /**
   * Removes every server of the subscription in one statement. If the selected server was among
   * them, no row is selected afterwards.
   */
  public fun deleteBySubscription(subscriptionId: String): Unit {
    // An id with no rows deletes nothing, but listeners are still notified below.
    driver.execute(1738416001, """DELETE FROM servers WHERE subscriptionId = ?""", 1) {
          bindString(0, subscriptionId)
        }
    notifyQueries(1738416001) { emit ->
      emit("servers")
    }
  }

  /**
   * Marks the row with this id selected and every other row unselected; an unknown id clears the
   * selection.
   */
  public fun selectServer(id: String): Unit {
    // The comparison (id = ?) yields 1 or 0 for each row, so one statement rewrites them all. For
    // example, with rows a, b and c and id b, the column becomes 0, 1, 0.
    driver.execute(-1290410786, """UPDATE servers SET isSelected = (id = ?)""", 1) {
          bindString(0, id)
        }
    // Listeners are notified even when no value changed, so every selection re-runs them.
    notifyQueries(-1290410786) { emit ->
      emit("servers")
    }
  }

  /**
   * Inner, so it uses the enclosing driver. It keeps the subscription id it was made with, and
   * every run binds that same id.
   */
  private inner class SelectBySubscriptionQuery<out T : Any>(
    private val subscriptionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered under "servers", the same key every write emits, so any insert, delete or
     * selection re-runs this query whatever subscription it touched.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("servers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * Inside one subscription, rows come in orderIndex order with rowid breaking ties, the same
     * order selectAll gives.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1916433093,
        "SELECT servers.id, servers.subscriptionId, servers.orderIndex, servers.isSelected, servers.name, servers.protocol, servers.address, servers.port, servers.uuid, servers.network, servers.security, servers.encryption, servers.flow, servers.alterId, servers.password, servers.method, servers.host, servers.path, servers.headerType, servers.serviceName, servers.authority, servers.seed, servers.mode, servers.mtu, servers.tti, servers.sessionIdTable, servers.sessionIdLength, servers.extra, servers.quicSecurity, servers.quicKey, servers.sni, servers.allowInsecure, servers.alpn, servers.fingerprint, servers.pinnedPeerCertSha256, servers.verifyPeerCertByName, servers.echConfigList, servers.publicKey, servers.shortId, servers.spiderX, servers.mldsa65Verify, servers.finalMask, servers.obfsType, servers.obfsPassword, servers.fragmentPackets, servers.fragmentLength, servers.fragmentInterval, servers.wgPrivateKey, servers.wgPublicKey, servers.wgAddress, servers.wgReserved, servers.wgMtu, servers.noises, servers.wgPresharedKey, servers.wgAllowedIPs, servers.wgPersistentKeepalive, servers.wgDns, servers.amneziaConfText, servers.username, servers.sstpSni, servers.sstpDns, servers.sstpAllowInsecure, servers.sstpCaCert, servers.ocGroup, servers.ocSni, servers.ocAllowInsecure, servers.ocServerCertSha256, servers.xrayJson FROM servers WHERE subscriptionId = ? ORDER BY orderIndex, rowid",
        mapper, 1) {
      // Binder indexes here start at 0, while the SQL placeholders are counted from the first one.
      bindString(0, subscriptionId)
    }

    /**
     * Names the query by file and label when the object is printed.
     */
    override fun toString(): String = "Servers.sq:selectBySubscription"
  }

  /**
   * Keeps the three values and binds them on each run. It listens on the servers table, so a
   * listener re-runs the check after any write.
   */
  private inner class ExistsByCredentialQuery<out T : Any>(
    private val address: String,
    private val port: Long,
    private val uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("servers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("servers", listener = listener)
    }

    /**
     * The 3 after the mapper is the parameter count and must match the three placeholders and the
     * three bind calls.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1302544772,
        """SELECT COUNT(*) > 0 FROM servers WHERE address = ? AND port = ? AND uuid = ?""",
        mapper, 3) {
      // Bind order follows the placeholders: address at 0, port at 1 and uuid at 2.
      bindString(0, address)
      bindLong(1, port)
      bindString(2, uuid)
    }

    override fun toString(): String = "Servers.sq:existsByCredential"
  }
}
