package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** The order in which a profile's block, proxy and direct rules are written into the routing. */
@Serializable
enum class RouteOrder {
    BLOCK_PROXY_DIRECT, BLOCK_DIRECT_PROXY, PROXY_BLOCK_DIRECT, PROXY_DIRECT_BLOCK, DIRECT_BLOCK_PROXY, DIRECT_PROXY_BLOCK;

    /** The outbound tags in rule order, read off the name: BLOCK_PROXY_DIRECT gives block, proxy, direct. */
    val tags: List<String> get() = name.lowercase().split('_')
}
