package llc.itdev.incy.data.local

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.util.Properties
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.PlatformInfo

object DatabaseFactory {

    fun createDatabase(): IncyDatabase {
        val dbFile = AppPaths.databaseFile
        val dbDir = dbFile.parentFile
        if (dbDir != null && !dbDir.exists()) {
            // mkdirs returns false if the directory appeared in the meantime, so exists is checked
            // again. A real failure is only logged, and execution continues.
            if (!dbDir.mkdirs() && !dbDir.exists()) {
                System.err.println("[DB] FATAL: Failed to create database directory: ${dbDir.absolutePath}")
            }
        }
        val dbPath = dbFile.absolutePath
        System.err.println("[DB] Database path: $dbPath (exists=${dbFile.exists()}, dir=${dbDir?.exists()})")
        val url = "jdbc:sqlite:$dbPath"
        val props = Properties()
        // Passed to the driver as a connection property together with the JDBC URL.
        props["journal_mode"] = "WAL"
        val driver = JdbcSqliteDriver(url = url, properties = props)

        // Schema lifecycle via PRAGMA user_version (SQLDelight JDBC driver
        // returns QueryResult, not a single value — use .value).
        val version = driver.executeQuery(
            identifier = null,
            sql = "PRAGMA user_version",
            mapper = { cursor: SqlCursor ->
                val v = if (cursor.next().value) (cursor.getLong(0)?.toInt() ?: 0) else 0
                QueryResult.Value(v)
            },
            parameters = 0,
            binders = null,
        ).value

        // Version 0 is SQLite's default for a new file, but it also fits a file that has tables
        // and was never stamped. The servers check tells these apart so the schema is not created
        // over existing tables.
        if (version == 0) {
            // count(*) always returns one row; a value above 0 means a table named servers exists.
            val tableExists = driver.executeQuery(
                identifier = null,
                sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='servers'",
                mapper = { cursor: SqlCursor ->
                    val exists = if (cursor.next().value) (cursor.getLong(0) ?: 0L) > 0L else false
                    QueryResult.Value(exists)
                },
                parameters = 0,
                binders = null,
            ).value

            if (!tableExists) {
                IncyDatabase.Schema.create(driver)
            }

            // Stamped even when the tables already existed, so later launches skip this branch.
            // The version never goes past 1 here, so newer columns depend on applyMigrations.
            driver.execute(identifier = null, sql = "PRAGMA user_version = 1", parameters = 0)
        }

        // Migrate: add columns that may be missing in older DBs, inside a transaction.
        IncyDatabase(driver).transaction {
            // Runs on every launch, whatever the version. Each column is added only when absent,
            // so repeated runs change nothing. A thrown exception, such as a missing table, rolls
            // back the whole transaction.
            applyMigrations(driver)
        }

        // Restrict database file permissions to owner-only
        val dbPathFile = dbFile
        try {
            if (PlatformInfo.isWindows()) {
                PlatformInfo.restrictWindowsPermissions(dbPathFile.absolutePath)
            } else {
                // Each pair first clears the bit for everyone, then grants it to the owner only.
                // Execute is removed for all.
                dbPathFile.setReadable(false, false)
                dbPathFile.setReadable(true, true)
                dbPathFile.setWritable(false, false)
                dbPathFile.setWritable(true, true)
                dbPathFile.setExecutable(false, false)
            }
        } catch (_: Exception) {
            // Best-effort permission setup.
        }

        // A fresh wrapper over the same driver; the one built for the transaction is not kept.
        return IncyDatabase(driver)
    }

    /**
     * Each entry is the text placed after ADD COLUMN, and its first word is the column name. NOT
     * NULL columns carry a DEFAULT because SQLite refuses to add a NOT NULL column without a
     * non-null default.
     */
    private fun applyMigrations(driver: SqlDriver) {
        // Ensure newer columns exist in subscriptions table
        addColumnsIfMissing(
            driver,
            "subscriptions",
            listOf(
                "hwid TEXT",
                "orderIndex INTEGER NOT NULL DEFAULT 0",
                "routingProfileName TEXT",
                "showOnHome INTEGER",
                "profileName TEXT",
                "customName TEXT",
                "tunnelDns TEXT",
                "tunnelMtu INTEGER",
                "importedViaCrypt1 INTEGER NOT NULL DEFAULT 0",
                "fallbackHostsCsv TEXT NOT NULL DEFAULT ''",
                "hideUrl INTEGER NOT NULL DEFAULT 0",
                "bannerText TEXT",
                "bannerButtonText TEXT",
                "bannerButtonUrl TEXT",
                "bannerBgColor TEXT",
                "bannerButtonColor TEXT",
                "hideCheck INTEGER NOT NULL DEFAULT 0"
            ),
        )
        // If subscriptions is missing, the throw above stops before servers is examined.
        addColumnsIfMissing(
            driver,
            "servers",
            listOf(
                "wgAddress TEXT",
                "wgReserved TEXT",
                "wgMtu INTEGER",
                "noises TEXT",
                "wgPresharedKey TEXT",
                "wgAllowedIPs TEXT",
                "wgPersistentKeepalive INTEGER",
                "wgDns TEXT",
                "amneziaConfText TEXT",
                "username TEXT",
                "sstpSni TEXT",
                "sstpDns TEXT",
                "sstpAllowInsecure INTEGER NOT NULL DEFAULT 0",
                "sstpCaCert TEXT",
                "ocGroup TEXT",
                "ocSni TEXT",
                "ocAllowInsecure INTEGER NOT NULL DEFAULT 0",
                "ocServerCertSha256 TEXT",
                "xrayJson TEXT",
            ),
        )
    }

    /**
     * Adds columns that are missing from [tableName]; throws if the table does not exist.
     */
    private fun addColumnsIfMissing(
        driver: SqlDriver,
        tableName: String,
        columns: List<String>,
    ) {
        // Column 1 of table_info is the column name; it is lowercased so matching ignores case.
        val existing = driver.executeQuery(
            identifier = null,
            sql = "PRAGMA table_info($tableName)",
            mapper = { cursor: SqlCursor ->
                val names = mutableSetOf<String>()
                while (cursor.next().value) {
                    cursor.getString(1)?.let { names.add(it.lowercase()) }
                }
                QueryResult.Value(names)
            },
            parameters = 0,
        ).value

        // table_info returns no rows for an unknown table, so an empty set means the table is
        // absent.
        if (existing.isEmpty()) {
            throw IllegalStateException("Missing database table: $tableName")
        }

        // For example, "orderIndex INTEGER NOT NULL DEFAULT 0" gives the name orderindex. If that
        // name is already in the set nothing runs; otherwise the whole string is appended to ALTER
        // TABLE.
        columns.forEach { column ->
            val name = column.substringBefore(' ').lowercase()
            if (name !in existing) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE $tableName ADD COLUMN $column",
                    parameters = 0,
                )
            }
        }
    }
}
