package llc.itdev.incy.domain.model

/** The headers of a subscription response, as [SubscriptionMetadata] parses them. */
typealias SubscriptionHeaders = SubscriptionMetadata
