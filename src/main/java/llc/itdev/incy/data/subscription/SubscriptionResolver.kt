package llc.itdev.incy.data.subscription

import java.util.concurrent.TimeUnit
import llc.itdev.incy.service.PremiumManager
import okhttp3.OkHttpClient

/** The provider API: its base URL (the backend's, see [PremiumManager.BACKEND_URL]) and the client that calls it. */
class SubscriptionResolver(
    val baseUrl: String = PremiumManager.BACKEND_URL,
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
)
