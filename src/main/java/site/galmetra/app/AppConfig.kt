package site.galmetra.app

object AppConfig {
    /**
     * Compared as exact text with the feed's trimmed "version" field, so "2.0" would count as
     * different from "2".
     */
    const val CURRENT_VERSION = "2"

    val ALLOWED_DOMAINS = listOf(
        "streamruby.com", "www.streamruby.com",
        "new1.filepress.lat", "www.new1.filepress.lat",
        "krakenfiles.com", "www.krakenfiles.com",
        "send.now", "www.send.now",
        "zoro.rpmhub.site", "www.zoro.rpmhub.site",
        "zoro.streamcasthub.store", "www.zoro.streamcasthub.store",
        "hanerix.com", "www.hanerix.com",
        "bysetayico.com", "www.bysetayico.com",
        "voe.sx", "www.voe.sx",
        "morencius.com", "www.morencius.com",
        "worker-proxy.example",
        "www.worker-proxy.example",
        "araplhn.org", "www.araplhn.org",
        "animedekho.app", "www.animedekho.app",
        "mainapp.example", "www.mainapp.example",
        "mainsite.example", "www.mainsite.example"
    )

    // Known update JSON URLs (tried in order)
    const val UPDATE_JSON_URL_PRIMARY =
        "https://raw.githubusercontent.com/example-dev/update-feed/refs/heads/main/app_version.json"
    const val UPDATE_JSON_URL_FALLBACK =
        "https://cdn.jsdelivr.net/gh/example-dev/update-feed@main/app_version.json"

    const val WEBSITE_URL = "https://mainsite.example"
}
