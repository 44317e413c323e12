package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** How xray resolves a domain before matching the IP rules (its routing `domainStrategy`). */
@Serializable
enum class DomainStrategy { AS_IS, IP_IF_NON_MATCH, IP_ON_DEMAND }
