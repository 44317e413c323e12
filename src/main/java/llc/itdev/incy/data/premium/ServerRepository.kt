/*
 * Stores proxy server configs (VLESSConfig of any ProxyProtocol) in the servers table through the
 * generated Servers row. Observers get flows that SQLDelight re-runs after each change to the
 * table, mapped on Dispatchers.IO, while writes are suspend calls on the same dispatcher. toRow
 * and toConfig must mirror each other field for field: booleans become 0/1 longs, alpn becomes a
 * comma-joined string, and noises become a JSON array of type/packet/delay objects. replaceServers
 * is the refresh path, swapping a subscription's whole list in one transaction and reporting
 * whether the content changed.
 */
package llc.itdev.incy.data.premium

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.Servers
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored servers: the ones added by hand (no subscription) and each subscription's list. The
 * selected server is kept in the table, so it survives a restart.
 */
class ServerRepository(private val database: IncyDatabase) {

    private val queries = database.serverQueries

    /**
     * Returns every row, whether or not it belongs to a subscription.
     */
    fun allServers(): Flow<List<VLESSConfig>> =
        queries.selectAll().asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toConfig() } }

    fun observeServers(subscriptionId: String): Flow<List<VLESSConfig>> =
        queries.selectBySubscription(subscriptionId).asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toConfig() } }

    /**
     * mapToOneOrNull emits null when no row is selected and throws if the query returns several
     * rows, so at most one row may be marked selected.
     */
    fun observeSelectedServer(): Flow<VLESSConfig?> =
        queries.selectSelected().asFlow().mapToOneOrNull(Dispatchers.IO).map { it?.toConfig() }

    suspend fun exists(address: String, port: Int, uuid: String): Boolean = withContext(Dispatchers.IO) {
        // The port is widened to Long to match the INTEGER column.
        queries.existsByCredential(address, port.toLong(), uuid).executeAsOne()
    }

    suspend fun addServer(config: VLESSConfig) = withContext(Dispatchers.IO) {
        // The row always goes in unselected, because toRow fixes isSelected at 0.
        queries.insertServer(config.toRow())
    }

    suspend fun selectServer(id: String) = withContext(Dispatchers.IO) {
        // Marking the row is left entirely to the query; this method adds no check that the id
        // exists.
        queries.selectServer(id)
    }

    suspend fun deleteServers(subscriptionId: String) = withContext(Dispatchers.IO) {
        queries.deleteBySubscription(subscriptionId)
    }

    /**
     * Puts [servers] in place of the subscription's stored list in one transaction. Returns true
     * when the list differs from the stored one (ids aside, since every fetch makes new ones).
     */
    suspend fun replaceServers(subscriptionId: String, servers: List<VLESSConfig>): Boolean =
        withContext(Dispatchers.IO) {
            // The old list is read before the transaction, and ids are blanked so that the later
            // comparison looks only at content.
            val before = queries.selectBySubscription(subscriptionId).executeAsList().map { it.toConfig().copy(id = "") }
            // Each incoming config is forced onto this subscription before it becomes a row.
            val rows = servers.map { it.copy(subscriptionId = subscriptionId).toRow() }
            // Readers never see the list half replaced, and if an insert throws, the delete is
            // rolled back with it.
            database.transaction {
                queries.deleteBySubscription(subscriptionId)
                // Rows go in list order with isSelected 0, so a selected server of this
                // subscription loses its selection after a refresh.
                rows.forEach { queries.insertServer(it) }
            }
            // This compares the lists with data-class equality, so order and orderIndex count. The
            // same servers in swapped order return true, while an identical fetch with fresh ids
            // returns false.
            before != servers.map { it.copy(id = "", subscriptionId = subscriptionId) }
        }

    /**
     * isSelected is always written as 0; selection is set only through selectServer. alpn
     * ["h2","http/1.1"] is stored as "h2,http/1.1", and a null list stays NULL.
     */
    private fun VLESSConfig.toRow() = Servers(
        id = id,
        subscriptionId = subscriptionId,
        orderIndex = orderIndex.toLong(),
        isSelected = 0L,
        name = name,
        protocol = protocol.name,
        address = address,
        port = port.toLong(),
        uuid = uuid,
        network = network,
        security = security,
        encryption = encryption,
        flow = flow,
        alterId = alterId?.toLong(),
        password = password,
        method = method,
        host = host,
        path = path,
        headerType = headerType,
        serviceName = serviceName,
        authority = authority,
        seed = seed,
        mode = mode,
        mtu = mtu?.toLong(),
        tti = tti?.toLong(),
        sessionIdTable = sessionIdTable,
        sessionIdLength = sessionIdLength,
        extra = extra,
        quicSecurity = quicSecurity,
        quicKey = quicKey,
        sni = sni,
        allowInsecure = allowInsecure?.let { if (it) 1L else 0L },
        alpn = alpn?.joinToString(","),
        fingerprint = fingerprint,
        pinnedPeerCertSha256 = pinnedPeerCertSha256,
        verifyPeerCertByName = verifyPeerCertByName,
        echConfigList = echConfigList,
        publicKey = publicKey,
        shortId = shortId,
        spiderX = spiderX,
        mldsa65Verify = mldsa65Verify,
        finalMask = finalMask,
        obfsType = obfsType,
        obfsPassword = obfsPassword,
        fragmentPackets = fragmentPackets,
        fragmentLength = fragmentLength,
        fragmentInterval = fragmentInterval,
        wgPrivateKey = wgPrivateKey,
        wgPublicKey = wgPublicKey,
        wgAddress = wgAddress,
        wgReserved = wgReserved,
        wgMtu = wgMtu?.toLong(),
        noises = noises?.let { list ->
            JSONArray(list.map { JSONObject().put("type", it.type).put("packet", it.packet).put("delay", it.delay) }).toString()
        },
        wgPresharedKey = wgPresharedKey,
        wgAllowedIPs = wgAllowedIPs,
        wgPersistentKeepalive = wgPersistentKeepalive?.toLong(),
        wgDns = wgDns,
        amneziaConfText = amneziaConfText,
        username = username,
        sstpSni = sstpSni,
        sstpDns = sstpDns,
        sstpAllowInsecure = if (sstpAllowInsecure) 1L else 0L,
        sstpCaCert = sstpCaCert,
        ocGroup = ocGroup,
        ocSni = ocSni,
        ocAllowInsecure = if (ocAllowInsecure) 1L else 0L,
        ocServerCertSha256 = ocServerCertSha256,
        xrayJson = xrayJson,
    )

    /**
     * ProxyProtocol.valueOf throws for a protocol name the enum lacks. An empty alpn string reads
     * back as an empty list rather than null. JSONArray throws if the stored noises text is not a
     * JSON array.
     */
    private fun Servers.toConfig() = VLESSConfig(
        id = id,
        subscriptionId = subscriptionId,
        orderIndex = orderIndex.toInt(),
        name = name,
        protocol = ProxyProtocol.valueOf(protocol),
        address = address,
        port = port.toInt(),
        uuid = uuid,
        network = network,
        security = security,
        encryption = encryption,
        flow = flow,
        alterId = alterId?.toInt(),
        password = password,
        method = method,
        host = host,
        path = path,
        headerType = headerType,
        serviceName = serviceName,
        authority = authority,
        seed = seed,
        mode = mode,
        mtu = mtu?.toInt(),
        tti = tti?.toInt(),
        sessionIdTable = sessionIdTable,
        sessionIdLength = sessionIdLength,
        extra = extra,
        quicSecurity = quicSecurity,
        quicKey = quicKey,
        sni = sni,
        allowInsecure = allowInsecure?.let { it != 0L },
        alpn = alpn?.split(",")?.filter { it.isNotEmpty() },
        fingerprint = fingerprint,
        pinnedPeerCertSha256 = pinnedPeerCertSha256,
        verifyPeerCertByName = verifyPeerCertByName,
        echConfigList = echConfigList,
        publicKey = publicKey,
        shortId = shortId,
        spiderX = spiderX,
        mldsa65Verify = mldsa65Verify,
        finalMask = finalMask,
        obfsType = obfsType,
        obfsPassword = obfsPassword,
        fragmentPackets = fragmentPackets,
        fragmentLength = fragmentLength,
        fragmentInterval = fragmentInterval,
        noises = noises?.let { text ->
            val array = JSONArray(text)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // optString gives an empty string for a missing key, so a noise object without
                // "delay" reads back with delay set to an empty string.
                VLESSConfig.Noise(o.optString("type"), o.optString("packet"), o.optString("delay"))
            }
        },
        wgPrivateKey = wgPrivateKey,
        wgPublicKey = wgPublicKey,
        wgAddress = wgAddress,
        wgAllowedIPs = wgAllowedIPs,
        wgPresharedKey = wgPresharedKey,
        wgPersistentKeepalive = wgPersistentKeepalive?.toInt(),
        wgReserved = wgReserved,
        wgMtu = wgMtu?.toInt(),
        wgDns = wgDns,
        amneziaConfText = amneziaConfText,
        username = username,
        sstpSni = sstpSni,
        sstpDns = sstpDns,
        sstpAllowInsecure = sstpAllowInsecure != 0L,
        sstpCaCert = sstpCaCert,
        ocGroup = ocGroup,
        ocSni = ocSni,
        ocAllowInsecure = ocAllowInsecure != 0L,
        ocServerCertSha256 = ocServerCertSha256,
        xrayJson = xrayJson,
    )
}
