package cc.tellania.utility.network

/** Default settings for the catalog API client. */
object TellaniaApiConfig {
    /** Base URL of the catalog API. */
    const val API_URL = "https://api-host.example/api/v1/"

    /** API key sent as a bearer token. */
    const val API_KEY = ""

    /** Base URL for file views. */
    const val FILE_VIEW_URL = "https://api-host.example/api/files/view"
}
