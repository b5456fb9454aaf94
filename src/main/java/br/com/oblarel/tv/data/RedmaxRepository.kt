/*
 * Wraps the api client in suspend calls that build request bodies from plain arguments or a
 * Session and return the decoded replies. Most methods forward one to one. qrLogin turns a status
 * poll into a Session, and categories and items pick an endpoint by Section. Session-based catalog
 * calls send the server id, username and password with every request, built by the private request
 * extension.
 */
package br.com.oblarel.tv.data

class RedmaxRepository(private val api: RedmaxApi = RedmaxApi.create()) {
    suspend fun config(): PublicConfig = api.config()
    suspend fun featured(): List<FeaturedContent> = api.featured()
    suspend fun login(username: String, password: String): LoginResponse = api.login(LoginRequest(username, password))
    suspend fun qrLoginStart(): QrLoginStartResponse = api.qrLoginStart(QrLoginStartRequest())
    suspend fun qrLoginStatus(code: String): QrLoginStatusResponse = api.qrLoginStatus(QrLoginStatusRequest(code))

    /** The session of a paired code; null while the code is pending. */
    suspend fun qrLogin(code: String): Session? {
        val status = qrLoginStatus(code)
        val dns = status.dns
        // Null is also returned when the poll failed or the reply carries no server, not only
        // while the code is pending.
        if (!status.success || status.pending || dns == null) return null
        val info = status.userInfo
        // A missing username or password also yields null; user info is optional and its fields
        // pass through as null.
        return Session(status.username ?: return null, status.password ?: return null, dns, info?.status, info?.expDate, info?.activeConnections, info?.maxConnections)
    }

    suspend fun heartbeat(platform: String, deviceId: String, deviceName: String, appVersion: String, username: String?): AppHeartbeatResponse =
        api.heartbeat(AppHeartbeatRequest(platform, deviceId, deviceName, appVersion, username))

    suspend fun categories(section: Section, session: Session): List<Category> {
        val req = session.request()
        // Sections other than Live, Movies and Series have no catalog and get an empty list
        // without any network call.
        return when (section) {
            Section.Live -> api.liveCategories(req)
            Section.Movies -> api.movieCategories(req)
            Section.Series -> api.seriesCategories(req)
            else -> emptyList()
        }
    }

    suspend fun items(section: Section, session: Session, categoryId: String?): List<MediaItemDto> {
        // Same endpoint choice as categories, with the categoryId added to the request; a null id
        // is sent as is.
        val req = session.request(categoryId)
        return when (section) {
            Section.Live -> api.liveStreams(req)
            Section.Movies -> api.movies(req)
            Section.Series -> api.series(req)
            else -> emptyList()
        }
    }

    suspend fun epg(session: Session, streamId: Int): EpgResponse = api.epg(EpgRequest(session.dns.id, session.username, session.password, streamId))
    suspend fun movieInfo(title: String): TmdbInfo = api.movieInfo(title)
    suspend fun seriesTmdbInfo(title: String): TmdbInfo = api.seriesTmdbInfo(title)
    suspend fun seriesEpisodes(session: Session, seriesId: Int): SeriesInfo =
        api.seriesInfo(SeriesInfoRequest(session.dns.id, session.username, session.password, seriesId))

    private fun Session.request(categoryId: String? = null) = XtreamRequest(dns.id, username, password, categoryId)
}
