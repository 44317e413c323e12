/*
 * Wires the app's SQLDelight database. The companion's invoke builds IncyDatabaseImpl over a given
 * SqlDriver, which hands the same driver to both query objects and takes transaction handling from
 * TransacterImpl. Schema creates both tables at version 1, and its migrate does nothing. No other
 * code here issues CREATE TABLE, so Schema.create must have run on a driver's database before
 * either query object touches it.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import llc.itdev.incy.ServerQueries
import llc.itdev.incy.SubscriptionQueries

/**
 * The app's SQLite database, in the shape the SQLDelight generator gives it: the servers table
 * (ServerQueries) and the subscriptions table (SubscriptionQueries' 33 columns).
 */
public interface IncyDatabase : Transacter {
  public val serverQueries: ServerQueries

  public val subscriptionQueries: SubscriptionQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = IncyDatabaseImpl.Schema

    /**
     * Each call builds a new wrapper around the driver it is given; the driver itself is not
     * opened or closed here.
     */
    public operator fun invoke(driver: SqlDriver): IncyDatabase = IncyDatabaseImpl(driver)
  }
}

/**
 * Private, so callers only reach it through IncyDatabase and the companion's invoke and Schema
 * getter.
 */
private class IncyDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), IncyDatabase {
  /**
   * Both query objects share the one driver, so a transaction opened through this Transacter also
   * covers statements issued by either of them.
   */
  override val serverQueries: ServerQueries = ServerQueries(driver)

  override val subscriptionQueries: SubscriptionQueries = SubscriptionQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Reported as 1 whatever the file holds, which is why migrate is never asked to step between
    // real versions here.
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A null identifier means SQLDelight does not cache this statement, and the 0 means it binds
      // no parameters. trimMargin strips everything up to each "|". subscriptionId is nullable so
      // that servers added by hand can have no owner. Flags are INTEGER 0/1, and allowInsecure is
      // nullable so it can also hold an unset state.
      driver.execute(null, """
          |CREATE TABLE servers (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  subscriptionId TEXT,
          |  orderIndex INTEGER NOT NULL DEFAULT 0,
          |  isSelected INTEGER NOT NULL DEFAULT 0,
          |  name TEXT NOT NULL,
          |  protocol TEXT NOT NULL,
          |  address TEXT NOT NULL,
          |  port INTEGER NOT NULL,
          |  uuid TEXT NOT NULL,
          |  network TEXT NOT NULL,
          |  security TEXT NOT NULL,
          |  encryption TEXT NOT NULL,
          |  flow TEXT,
          |  alterId INTEGER,
          |  password TEXT,
          |  method TEXT,
          |  host TEXT,
          |  path TEXT,
          |  headerType TEXT,
          |  serviceName TEXT,
          |  authority TEXT,
          |  seed TEXT,
          |  mode TEXT,
          |  mtu INTEGER,
          |  tti INTEGER,
          |  sessionIdTable TEXT,
          |  sessionIdLength TEXT,
          |  extra TEXT,
          |  quicSecurity TEXT,
          |  quicKey TEXT,
          |  sni TEXT,
          |  allowInsecure INTEGER,
          |  alpn TEXT,
          |  fingerprint TEXT,
          |  pinnedPeerCertSha256 TEXT,
          |  verifyPeerCertByName TEXT,
          |  echConfigList TEXT,
          |  publicKey TEXT,
          |  shortId TEXT,
          |  spiderX TEXT,
          |  mldsa65Verify TEXT,
          |  finalMask TEXT,
          |  obfsType TEXT,
          |  obfsPassword TEXT,
          |  fragmentPackets TEXT,
          |  fragmentLength TEXT,
          |  fragmentInterval TEXT,
          |  wgPrivateKey TEXT,
          |  wgPublicKey TEXT,
          |  wgAddress TEXT,
          |  wgReserved TEXT,
          |  wgMtu INTEGER,
          |  noises TEXT,
          |  wgPresharedKey TEXT,
          |  wgAllowedIPs TEXT,
          |  wgPersistentKeepalive INTEGER,
          |  wgDns TEXT,
          |  amneziaConfText TEXT,
          |  username TEXT,
          |  sstpSni TEXT,
          |  sstpDns TEXT,
          |  sstpAllowInsecure INTEGER NOT NULL DEFAULT 0,
          |  sstpCaCert TEXT,
          |  ocGroup TEXT,
          |  ocSni TEXT,
          |  ocAllowInsecure INTEGER NOT NULL DEFAULT 0,
          |  ocServerCertSha256 TEXT,
          |  xrayJson TEXT
          |)
          """.trimMargin(), 0)
      // isEnabled defaults to 1, so a new row is enabled unless set otherwise. createdAt is NOT
      // NULL with no default, so every insert must supply it. showOnHome stays nullable so that
      // "not set" is kept apart from 0.
      driver.execute(null, """
          |CREATE TABLE subscriptions (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  customName TEXT,
          |  profileName TEXT,
          |  routingProfileName TEXT,
          |  url TEXT NOT NULL,
          |  hwid TEXT,
          |  isEnabled INTEGER NOT NULL DEFAULT 1,
          |  lastUpdated INTEGER,
          |  updateInterval INTEGER,
          |  serversCount INTEGER NOT NULL DEFAULT 0,
          |  supportURL TEXT,
          |  webPageURL TEXT,
          |  announceURL TEXT,
          |  announce TEXT,
          |  userInfoUpload INTEGER,
          |  userInfoDownload INTEGER,
          |  userInfoTotal INTEGER,
          |  userInfoExpire INTEGER,
          |  createdAt INTEGER NOT NULL,
          |  orderIndex INTEGER NOT NULL DEFAULT 0,
          |  showOnHome INTEGER,
          |  importedViaCrypt1 INTEGER NOT NULL DEFAULT 0,
          |  fallbackHostsCsv TEXT NOT NULL DEFAULT '',
          |  tunnelDns TEXT,
          |  tunnelMtu INTEGER,
          |  hideUrl INTEGER NOT NULL DEFAULT 0,
          |  hideCheck INTEGER NOT NULL DEFAULT 0,
          |  bannerText TEXT,
          |  bannerButtonText TEXT,
          |  bannerButtonUrl TEXT,
          |  bannerBgColor TEXT,
          |  bannerButtonColor TEXT
          |)
          """.trimMargin(), 0)
      // Both statements run synchronously on the driver, so the result is the already-completed
      // Unit value.
      return QueryResult.Unit
    }

    /**
     * Version 1 is the only one; DatabaseFactory adds the later columns to older files itself.
     */
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
