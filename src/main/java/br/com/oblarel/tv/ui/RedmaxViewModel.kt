/*
 * Holds all of the app's screen state in one StateFlow of UiState and changes it through
 * copy-based updates, both from user actions and from coroutines. Init restores the saved session
 * and PIN from SharedPreferences, starts a heartbeat loop, then loads config and featured content.
 * Login or QR pairing stores a session, and the category, item, search and playback methods return
 * early without one. Playback methods build stream URLs from the session, publish a PlaybackState
 * and record history and continue-watching lists, which are kept per username in the same
 * preferences.
 */
package br.com.oblarel.tv.ui

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.PublicConfig
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.RedmaxUrls
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = RedmaxRepository()
    /**
     * Internal rather than private, so other code in the module can write it; state exposes the
     * same flow read-only.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * Holds the last item list that selectCategory loaded for each section; each new category load
     * replaces that section's entry. Only logout clears it.
     */
    private val sectionCache = linkedMapOf<Section, List<MediaItemDto>>()
    /**
     * Holds the full item list of each section for search. Only non-empty results are stored, so
     * an empty or failed fetch is tried again on the next search.
     */
    private val searchCache = linkedMapOf<Section, List<MediaItemDto>>()
    /**
     * One private preferences file holds the session JSON, the device id, the parental PIN and the
     * per-user local lists.
     */
    private val sessionPrefs = application.getSharedPreferences("redmax_play_tv", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored on read and null fields are left out on write, so stored sessions
     * and lists still decode after fields are added or removed.
     */
    private val sessionJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Each job reference lets a new start cancel the previous run, and onCleared cancels all
     * three.
     */
    private var qrJob: Job? = null
    private var searchJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Properties initialize in declaration order, so sessionPrefs already exists when this runs
     * during construction.
     */
    private val deviceId = getOrCreateDeviceId()
    /**
     * A system property can override the host that testConnection measures.
     */
    private val pingHost = System.getProperty("ping.host", "ping.latencycheck.example")

    init {
        // Session and PIN are read synchronously before any network call, so both are applied even
        // when the config request fails.
        val savedSession = readSavedSession()
        val savedPin = readParentalPin()
        val hasPin = !savedPin.isNullOrBlank()
        // Started before the saved session is put into state, so the first beats can send a null
        // username.
        startHeartbeat()
        viewModelScope.launch {
            runCatching {
                // config and featured run one after the other; a failure in either skips the whole
                // success update and goes to onFailure.
                val config = repository.config()
                val featured = repository.featured()
                _state.update {
                    it.copy(
                        loading = false,
                        config = config,
                        session = savedSession,
                        activeSection = if (savedSession != null) defaultSection(config) else it.activeSection,
                        featured = featured,
                        continueItems = readLocalItems("continue", savedSession),
                        historyItems = readLocalItems("history", savedSession),
                        favoriteItems = readLocalItems("favorites", savedSession),
                        parentalPinEnabled = hasPin
                    )
                }
            }.onFailure { error ->
                _state.update {
                    // On failure the saved session and local lists still load, but config keeps
                    // its default value and activeSection does not change.
                    it.copy(
                        loading = false,
                        error = error.message ?: "Erro ao carregar configuracao",
                        session = savedSession,
                        continueItems = readLocalItems("continue", savedSession),
                        historyItems = readLocalItems("history", savedSession),
                        favoriteItems = readLocalItems("favorites", savedSession),
                        parentalPinEnabled = hasPin
                    )
                }
            }
        }
    }

    override fun onCleared() {
        heartbeatJob?.cancel()
        qrJob?.cancel()
        searchJob?.cancel()
        super.onCleared()
    }

    /** Heartbeat inicial + a cada 60s. Não falha se o backend cair. */
    private fun startHeartbeat() {
        // This guard keeps one loop per instance.
        if (heartbeatJob != null) return
        heartbeatJob = viewModelScope.launch {
            // Loops until viewModelScope is cancelled; delay is where cancellation takes effect.
            while (true) {
                val current = _state.value.session
                // Heartbeat errors are swallowed, so the loop keeps its 60-second cadence while
                // the backend is down.
                runCatching {
                    repository.heartbeat(
                        "android_mobile",
                        deviceId,
                        "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                        "1.0.0",
                        current?.username,
                    )
                }
                delay(60_000L)
            }
        }
    }

    /**
     * Generated once and then reused on every later launch until the app data is cleared.
     */
    private fun getOrCreateDeviceId(): String {
        val existing = sessionPrefs.getString("device_id", null)
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        sessionPrefs.edit().putString("device_id", fresh).apply()
        return fresh
    }

    private fun readParentalPin(): String? = sessionPrefs.getString("parental_pin", null)

    fun login(username: String, password: String) {
        viewModelScope.launch {
            // Sets loading and clears any old error before the request.
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                val result = repository.login(username, password)
                val dns = result.dns
                // A false success flag and a missing dns both throw the invalid-login message
                // through error(), which lands in onFailure.
                if (!result.success || dns == null) error(invalidLoginMessage())
                // The account status and connection fields are optional and stay null when the
                // response has no user info.
                val session = Session(
                    username = username,
                    password = password,
                    dns = dns,
                    status = result.xtream?.userInfo?.status,
                    expDate = result.xtream?.userInfo?.expDate,
                    activeConnections = result.xtream?.userInfo?.activeConnections,
                    maxConnections = result.xtream?.userInfo?.maxConnections,
                )
                // Persisted so that init can restore the session on the next launch.
                saveSession(session)
                // Cancels any running QR poll so that it cannot later replace this session.
                qrJob?.cancel()
                _state.update {
                    it.copy(
                        loading = false,
                        session = session,
                        activeSection = defaultSection(it.config),
                        qrMessage = null,
                        continueItems = readLocalItems("continue", session),
                        historyItems = readLocalItems("history", session),
                        favoriteItems = readLocalItems("favorites", session)
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(loading = false, error = loginErrorMessage(error)) }
            }
        }
    }

    fun logout() {
        clearSavedSession()
        qrJob?.cancel()
        sectionCache.clear()
        searchCache.clear()
        // Builds a fresh UiState that keeps only config and featured, so every other field returns
        // to its UiState default. The heartbeat keeps running.
        _state.update { UiState(loading = false, config = it.config, featured = it.featured) }
    }

    fun startQrLogin() {
        qrJob?.cancel()
        // Every call makes a new six-character code; any earlier poll has already been cancelled.
        val code = newQrCode()
        _state.update { it.copy(qrCode = code, qrMessage = "Aguardando pareamento", qrUrl = qrUrlForCode(code), error = null) }
        qrJob = viewModelScope.launch {
            // Aguarda o pareamento do codigo ate receber uma sessao
            while (true) {
                // Polls every 3 seconds with no limit. The delay comes first, so the first check
                // happens 3 seconds after the start.
                delay(3_000L)
                // An exception or a null result just waits for the next round.
                val session = runCatching { repository.qrLogin(code) }.getOrNull() ?: continue
                saveSession(session)
                _state.update {
                    it.copy(
                        session = session,
                        activeSection = defaultSection(it.config),
                        qrCode = null,
                        qrUrl = null,
                        qrMessage = null,
                        continueItems = readLocalItems("continue", session),
                        historyItems = readLocalItems("history", session),
                        favoriteItems = readLocalItems("favorites", session)
                    )
                }
                // Stops polling once the first session arrives.
                break
            }
        }
    }

    /**
     * Only qrMessage is cleared; qrCode and qrUrl stay in state.
     */
    fun stopQrLogin() {
        qrJob?.cancel()
        _state.update { it.copy(qrMessage = null) }
    }

    fun selectSection(section: Section) {
        // Selecting the current section again is ignored, which keeps its loaded categories and
        // items.
        if (_state.value.activeSection == section) return
        // Entering Search keeps the query; entering any other section clears it. Categories, items
        // and the selected category always reset.
        _state.update { it.copy(activeSection = section, categories = emptyList(), selectedCategoryId = null, items = emptyList(), searchQuery = if (section == Section.Search) it.searchQuery else "", restoreFocusKey = null) }
        // Only the three catalog sections fetch categories.
        if (section in listOf(Section.Live, Section.Movies, Section.Series)) loadCategories(section)
    }

    private fun loadCategories(section: Section, preferredCategoryId: String? = null) {
        // Nothing loads without a session.
        val session = _state.value.session ?: return
        viewModelScope.launch {
            // A failure only sets error, and categories keep their previous value.
            val categories = try { repository.categories(section, session) } catch (error: Throwable) { _state.update { it.copy(error = error.message) }; return@launch }
            _state.update { it.copy(categories = categories) }
            // Selects the preferred category when it is in the list, else the first one; an empty
            // list selects nothing. Example: preferred '12' with categories ['5','9'] selects '5'.
            categories.firstOrNull { it.id == preferredCategoryId }?.id
                ?.let { selectCategory(section, it) }
                ?: categories.firstOrNull()?.id?.let { selectCategory(section, it) }
        }
    }

    fun selectCategory(section: Section, categoryId: String) {
        val session = _state.value.session ?: return
        val current = _state.value
        // Returns early only when this category is selected and already has items. A category that
        // is selected but empty is fetched again, which happens after openFeaturedCategory.
        if (current.selectedCategoryId == categoryId && current.items.isNotEmpty()) return
        // Items are cleared before the fetch so the old list is not shown under the new category.
        _state.update { it.copy(selectedCategoryId = categoryId, items = emptyList(), restoreFocusKey = null) }
        viewModelScope.launch {
            // On error the items stay empty and error holds the message.
            val items = try { repository.items(section, session, categoryId) } catch (error: Throwable) { _state.update { it.copy(error = error.message) }; return@launch }
            sectionCache[section] = items
            _state.update { it.copy(items = items) }
        }
    }

    fun openFeatured(featured: FeaturedContent) {
        // A missing or non-numeric streamId becomes null, which leads to the category branch.
        val id = featured.streamId?.toIntOrNull()
        // With an id, movies and series open details while live and football play at once. Without
        // an id, a non-blank categoryId opens that category. Other content types do nothing.
        when (featured.contentType) {
            "movie" -> {
                if (id != null) openDetails(Section.Movies, MediaItemDto(title = featured.title, posterImage = featured.imageUrl, streamId = id))
                else featured.categoryId?.takeIf { it.isNotBlank() }?.let { openFeaturedCategory(Section.Movies, it) }
            }
            "live", "football" -> {
                if (id != null) playLive(id, featured.title, MediaItemDto(title = featured.title, posterImage = featured.imageUrl, streamId = id))
                else featured.categoryId?.takeIf { it.isNotBlank() }?.let { openFeaturedCategory(Section.Live, it) }
            }
            "series" -> {
                // For series the id goes into seriesId and the image into cover, unlike movies,
                // which use streamId and posterImage.
                if (id != null) openDetails(Section.Series, MediaItemDto(title = featured.title, cover = featured.imageUrl, seriesId = id))
                else featured.categoryId?.takeIf { it.isNotBlank() }?.let { openFeaturedCategory(Section.Series, it) }
            }
            else -> Unit
        }
    }

    private fun openFeaturedCategory(section: Section, categoryId: String) {
        // Sets the target category before categories load. The empty items then let selectCategory
        // fetch it when loadCategories picks it as preferred.
        _state.update {
            it.copy(
                activeSection = section,
                categories = emptyList(),
                selectedCategoryId = categoryId,
                items = emptyList()
            )
        }
        loadCategories(section, categoryId)
    }

    fun openDetails(section: Section, item: MediaItemDto) {
        // The details view appears at once with the given item; loadDetails receives this view
        // model to fill in more.
        _state.update { it.copy(details = DetailsState(section = section, item = item)) }
        viewModelScope.launch {
            // Checked inside the coroutine, so details still open without a session but
            // loadDetails is skipped.
            _state.value.session ?: return@launch
            loadDetails(item, section, this@RedmaxViewModel)
        }
    }

    fun closeDetails() = _state.update { it.copy(details = null) }

    fun playFromDetails() {
        val details = _state.value.details ?: return
        // Only Movies play from here; Series and the other sections do nothing.
        when (details.section) {
            Section.Movies -> {
                val stream = details.item.streamId ?: return
                // A missing container extension defaults to mp4.
                playMovie(stream, details.item.displayTitle, details.item.containerExtension ?: "mp4", details.item)
                // Closed after playMovie, because playMovie itself leaves details set.
                closeDetails()
            }
            else -> Unit
        }
    }

    fun playEpisode(episodeId: Int, title: String, extension: String?) {
        val session = _state.value.session ?: return
        // Computed before the state changes, from the section shown now.
        val returnSection = playbackReturnSection(Section.Series)
        // Example: ' MKV?x=1' cleans to 'mkv', so the fallback URL ends in .mp4.
        val currentExtension = cleanVodExtension(extension)
        val fallbackExtension = fallbackVodExtension(currentExtension)
        // The path is dns, series, username, password, then id.extension, and the result passes
        // through RedmaxUrls.stream.
        val url = RedmaxUrls.stream("${session.dns.url}/series/${session.username}/${session.password}/$episodeId.$currentExtension")
        val fallbackUrl = RedmaxUrls.stream("${session.dns.url}/series/${session.username}/${session.password}/$episodeId.$fallbackExtension")
        val localItem = LocalMediaItem(Section.Series, title, streamId = episodeId, extension = currentExtension, url = url)
        // Focus returns to the series shown in details when there is one, otherwise to the
        // episode's own entry.
        val focusKey = _state.value.details?.item?.let { localFromMedia(Section.Series, it)?.localKey } ?: localItem.localKey
        // Episodes are recorded in both history and continue-watching.
        rememberPlayback(localItem, continueWatching = true)
        _state.update {
            // Setting details to null closes the details view as playback starts.
            it.copy(
                details = null,
                playback = PlaybackState(
                    title = title,
                    url = url,
                    fallbackUrl = fallbackUrl,
                    section = Section.Series,
                    streamId = episodeId,
                    focusKey = focusKey,
                    returnSection = returnSection,
                    returnCategoryId = playbackReturnCategory(returnSection)
                ),
                restoreFocusKey = null
            )
        }
    }

    fun playLive(streamId: Int, title: String, item: MediaItemDto? = null) {
        val session = _state.value.session ?: return
        val returnSection = playbackReturnSection(Section.Live)
        // The primary URL ends in .ts and the fallback in .m3u8.
        val url = RedmaxUrls.stream("${session.dns.url}/live/${session.username}/${session.password}/$streamId.ts")
        val fallbackUrl = RedmaxUrls.stream("${session.dns.url}/live/${session.username}/${session.password}/$streamId.m3u8")
        val localItem = LocalMediaItem(Section.Live, title, item?.poster, streamId = streamId, extension = "ts", url = url)
        // Live channels go to history only, never to continue-watching.
        rememberPlayback(localItem, continueWatching = false)
        _state.update {
            it.copy(
                playback = PlaybackState(
                    title = title,
                    url = url,
                    fallbackUrl = fallbackUrl,
                    section = Section.Live,
                    streamId = streamId,
                    focusKey = localItem.localKey,
                    returnSection = returnSection,
                    returnCategoryId = playbackReturnCategory(returnSection)
                ),
                restoreFocusKey = null
            )
        }
        // The EPG loads after playback starts and keeps at most two entries; a failure shows none.
        // The previous overlay stays until this update arrives.
        viewModelScope.launch {
            val epg = runCatching { repository.epg(session, streamId).epg.take(2) }.getOrDefault(emptyList())
            _state.update { it.copy(epgOverlay = epg) }
        }
    }

    /**
     * Uses the same URL and fallback scheme as playEpisode under /movie/, but focus returns to the
     * movie's own entry.
     */
    private fun playMovie(streamId: Int, title: String, extension: String, item: MediaItemDto? = null) {
        val session = _state.value.session ?: return
        val returnSection = playbackReturnSection(Section.Movies)
        val currentExtension = cleanVodExtension(extension)
        val fallbackExtension = fallbackVodExtension(currentExtension)
        val url = RedmaxUrls.stream("${session.dns.url}/movie/${session.username}/${session.password}/$streamId.$currentExtension")
        val fallbackUrl = RedmaxUrls.stream("${session.dns.url}/movie/${session.username}/${session.password}/$streamId.$fallbackExtension")
        val localItem = LocalMediaItem(Section.Movies, title, item?.poster, streamId = streamId, extension = currentExtension, url = url)
        rememberPlayback(localItem, continueWatching = true)
        _state.update {
            it.copy(
                playback = PlaybackState(
                    title = title,
                    url = url,
                    fallbackUrl = fallbackUrl,
                    section = Section.Movies,
                    streamId = streamId,
                    focusKey = localItem.localKey,
                    returnSection = returnSection,
                    returnCategoryId = playbackReturnCategory(returnSection)
                ),
                restoreFocusKey = null
            )
        }
    }

    fun nextLiveChannel() = changeLiveChannel(1)

    fun previousLiveChannel() = changeLiveChannel(-1)

    private fun changeLiveChannel(direction: Int) {
        val currentState = _state.value
        val current = currentState.playback ?: return
        // Acts only during live playback.
        if (current.section != Section.Live) return
        // Channel switching goes through the items of the current category that have a stream id.
        val liveItems = currentState.items.filter { it.streamId != null }
        if (liveItems.isEmpty()) return
        // A current channel that is not in the list counts as index 0.
        val currentIndex = liveItems.indexOfFirst { it.streamId == current.streamId }.takeIf { it >= 0 } ?: 0
        // Adding the size keeps the index non-negative. With 5 items, index 0 and direction -1
        // give (0-1+5)%5 = 4, the last channel; index 4 and +1 give 0.
        val nextIndex = (currentIndex + direction + liveItems.size) % liveItems.size
        val nextItem = liveItems[nextIndex]
        val nextStreamId = nextItem.streamId ?: return
        // playLive records history, builds new URLs and reloads the EPG for the new channel.
        playLive(nextStreamId, nextItem.displayTitle, nextItem)
    }

    fun closePlayer() {
        val current = _state.value
        val focusKey = current.playback?.focusKey
        // Falls back to the active section when nothing is playing.
        val returnSection = current.playback?.returnSection ?: current.activeSection
        val returnCategoryId = current.playback?.returnCategoryId
        // Categories reload only for catalog sections, and only when the view moves to another
        // section or has no items.
        val shouldLoadCategories = returnSection in listOf(Section.Live, Section.Movies, Section.Series) &&
            (current.activeSection != returnSection || current.items.isEmpty())
        _state.update {
            it.copy(
                activeSection = returnSection,
                selectedCategoryId = returnCategoryId ?: it.selectedCategoryId,
                playback = null,
                epgOverlay = emptyList(),
                restoreFocusKey = focusKey
            )
        }
        // The return category is passed as preferred, so the list reopens on it.
        if (shouldLoadCategories) loadCategories(returnSection, returnCategoryId)
    }

    fun clearRestoreFocus() {
        // Does nothing when the key is already null.
        if (_state.value.restoreFocusKey != null) _state.update { it.copy(restoreFocusKey = null) }
    }

    fun clearHistoryAndContinue() {
        // Favorites are untouched. The stored lists are written only with a session, but the
        // in-memory lists clear either way.
        writeLocalItems("history", emptyList())
        writeLocalItems("continue", emptyList())
        _state.update { it.copy(continueItems = emptyList(), historyItems = emptyList()) }
    }

    fun saveParentalPin(pin: String) {
        // Fewer than 4 characters sets an error and keeps the old PIN; length is the only check.
        if (pin.length < 4) { _state.update { it.copy(error = "PIN precisa ter pelo menos 4 digitos") }; return }
        // Stored under parental_pin, which init reads to set parentalPinEnabled.
        sessionPrefs.edit().putString("parental_pin", pin).apply()
        _state.update { it.copy(error = null, parentalPinEnabled = true) }
    }

    fun clearParentalPin() {
        sessionPrefs.edit().remove("parental_pin").apply()
        _state.update { it.copy(error = null, parentalPinEnabled = false) }
    }

    fun testConnection() {
        viewModelScope.launch {
            // Shows progress text first, then either the round trip in ms or the failure message.
            _state.update { it.copy(connectionTest = "Testando...") }
            runCatching {
                val ms = measureStreamingPing()
                _state.update { it.copy(connectionTest = "Streaming: ${ms}ms") }
            }.onFailure { error ->
                _state.update { it.copy(connectionTest = "Falha: ${error.message ?: "sem conexao"}") }
            }
        }
    }

    fun openLocal(item: LocalMediaItem) {
        // Entries with a stored URL play directly; the others are rebuilt from their ids below.
        if (!item.url.isNullOrBlank()) {
            // Uses the current section as it is, without the Home mapping of
            // playbackReturnSection.
            val returnSection = _state.value.activeSection
            val url = item.url
            // For live entries the fallback swaps .ts and .m3u8, so '.../7.ts' falls back to
            // '.../7.m3u8'. Movies and series get no fallback.
            val fallbackUrl = when {
                item.section == Section.Live && url.contains(".ts", ignoreCase = true) -> url.replace(".ts", ".m3u8", ignoreCase = true)
                item.section == Section.Live && url.contains(".m3u8", ignoreCase = true) -> url.replace(".m3u8", ".ts", ignoreCase = true)
                else -> null
            }
            // Only non-live entries go to continue-watching.
            rememberPlayback(item, continueWatching = item.section != Section.Live)
            _state.update {
                it.copy(
                    playback = PlaybackState(
                        title = item.title,
                        url = url,
                        fallbackUrl = fallbackUrl,
                        section = item.section,
                        streamId = item.streamId,
                        focusKey = item.localKey,
                        returnSection = returnSection,
                        returnCategoryId = playbackReturnCategory(returnSection)
                    ),
                    restoreFocusKey = null
                )
            }
            return
        }
        when (item.section) {
            // Movies open details and keep the stored extension.
            Section.Movies -> item.streamId?.let { openDetails(Section.Movies, MediaItemDto(title = item.title, posterImage = item.image, streamId = it, containerExtension = item.extension)) }
            // Series entries with a seriesId open details; an entry with only an episode id plays
            // directly.
            Section.Series -> when {
                item.seriesId != null -> openDetails(Section.Series, MediaItemDto(title = item.title, cover = item.image, seriesId = item.seriesId))
                item.streamId != null -> playEpisode(item.streamId, item.title, item.extension ?: "mp4")
            }
            // Live entries get their URLs rebuilt through playLive, without a poster.
            Section.Live -> item.streamId?.let { playLive(it, item.title) }
            else -> Unit
        }
    }

    fun toggleFavoriteFromDetails() {
        val item = _state.value.details ?: return
        // Items that give no local entry cannot be favorited.
        val local = localFromMedia(item.section, item.item) ?: return
        val current = _state.value.favoriteItems
        val exists = current.any { it.localKey == local.localKey }
        // Removes the item when it is present, else puts it first, so the newest favorites lead
        // the list.
        val next = if (exists) current.filterNot { it.localKey == local.localKey } else listOf(local) + current
        // Capped at 100 entries, so the oldest drop off.
        val safe = next.take(100)
        writeLocalItems("favorites", safe)
        _state.update { it.copy(favoriteItems = safe) }
    }

    private fun rememberPlayback(item: LocalMediaItem, continueWatching: Boolean) {
        // History is capped at 100 entries and continue-watching at 60. Lists are read from state,
        // written to preferences, then set back into state.
        val nextHistory = upsertLocal(_state.value.historyItems, item, 100)
        writeLocalItems("history", nextHistory)
        if (continueWatching) {
            val nextContinue = upsertLocal(_state.value.continueItems, item, 60)
            writeLocalItems("continue", nextContinue)
            _state.update { it.copy(historyItems = nextHistory, continueItems = nextContinue) }
        } else {
            _state.update { it.copy(historyItems = nextHistory) }
        }
    }

    private fun upsertLocal(items: List<LocalMediaItem>, item: LocalMediaItem, limit: Int): List<LocalMediaItem> {
        val key = item.localKey
        // Moves or inserts the item at the front and drops any older copy with the same key.
        // Example: keys [B, A, C] with A give [A, B, C] at limit 3 and [A, B] at limit 2.
        return listOf(item) + items.filterNot { it.localKey == key }.take(limit - 1)
    }

    fun search(query: String) {
        // The query is set at once; the search coroutine restarts on every call, cancelling the
        // previous one.
        _state.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val session = _state.value.session ?: return@launch
            // Query and titles are normalized the same way, so matching ignores case, accents and
            // punctuation.
            val normalizedQuery = normalizeSearch(query)
            if (normalizedQuery.isBlank()) {
                _state.update { it.copy(searchResults = emptyList()) }
                return@launch
            }
            // Results keep the section order Live, Movies, Series, and the repository order within
            // each section.
            val results = listOf(Section.Live, Section.Movies, Section.Series).flatMap { section ->
                searchItems(section, session).filter { normalizeSearch(it.displayTitle).contains(normalizedQuery) }.map { TypedItem(section, it) }
            }
            _state.update { it.copy(searchResults = results) }
        }
    }

    internal suspend fun searchItems(section: Section, session: Session): List<MediaItemDto> {
        // Returns the cached list when present. Otherwise it fetches with no category id; a
        // failure gives an empty list that is not cached.
        searchCache[section]?.let { return it }
        val items = runCatching { repository.items(section, session, null) }.getOrDefault(emptyList())
        if (items.isNotEmpty()) searchCache[section] = items
        return items
    }

    private fun normalizeSearch(value: String): String {
        // NFD splits accented letters into a base letter and combining marks, and the marks are
        // removed.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        // Lowercases, then turns each run of characters other than a-z and 0-9 into one space.
        // Example: 'Ação & Cia!' becomes 'acao cia'.
        return normalized.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    private fun readSavedSession(): Session? {
        // A missing or undecodable session gives null, which init treats as logged out.
        val raw = sessionPrefs.getString("session", null) ?: return null
        return runCatching { sessionJson.decodeFromString<Session>(raw) }.getOrNull()
    }

    private fun saveSession(session: Session) {
        sessionPrefs.edit()
            .putString("session", sessionJson.encodeToString(Session.serializer(), session))
            .apply()
    }

    private fun clearSavedSession() {
        sessionPrefs.edit().remove("session").apply()
    }

    private fun readLocalItems(name: String, session: Session?): List<LocalMediaItem> {
        // Lists are stored per lowercased username; without a session or with bad JSON the list is
        // empty.
        val username = session?.username ?: return emptyList()
        val saved = sessionPrefs.getString(localStoreKey(name, username), null) ?: return emptyList()
        return runCatching { sessionJson.decodeFromString<List<LocalMediaItem>>(saved) }.getOrDefault(emptyList())
    }

    private fun writeLocalItems(name: String, items: List<LocalMediaItem>) {
        // Uses the session in state rather than a passed one, so nothing is written before a
        // session is set.
        val username = _state.value.session?.username ?: return
        sessionPrefs.edit()
            .putString(localStoreKey(name, username), sessionJson.encodeToString(items))
            .apply()
    }

    private fun localStoreKey(name: String, username: String): String {
        // Example: 'history' and 'User1' give 'history:user1', so usernames that differ only in
        // case share lists.
        return "$name:${username.lowercase(Locale.ROOT)}"
    }

    private fun playbackReturnSection(contentSection: Section): Section {
        // From Home, the return goes to the content's own catalog section; from anywhere else, to
        // the current section. Example: a movie started on Home returns to Movies.
        val current = _state.value.activeSection
        return if (current == Section.Home && contentSection in listOf(Section.Live, Section.Movies, Section.Series)) {
            contentSection
        } else {
            current
        }
    }

    private fun playbackReturnCategory(section: Section): String? {
        val current = _state.value
        // Keeps the selected category only when the return section is the active catalog section;
        // a live channel started from Home returns with null.
        return if (current.activeSection == section && section in listOf(Section.Live, Section.Movies, Section.Series)) {
            current.selectedCategoryId
        } else {
            null
        }
    }

    private fun localFromMedia(section: Section, item: MediaItemDto): LocalMediaItem? {
        // Builds the keyed entry used for favorites and focus. These entries carry no URL, so
        // openLocal rebuilds them from ids.
        return when (section) {
            Section.Movies -> item.streamId?.let { LocalMediaItem(section, item.displayTitle, item.poster, streamId = it, extension = item.containerExtension ?: "mp4") }
            Section.Series -> when {
                item.seriesId != null -> LocalMediaItem(section, item.displayTitle, item.poster, seriesId = item.seriesId)
                // A series item without a seriesId uses its streamId as the seriesId, so its key
                // has the same form.
                item.streamId != null -> LocalMediaItem(section, item.displayTitle, item.poster, seriesId = item.streamId)
                else -> null
            }
            // Live entries store m3u8 here while playLive stores ts; openLocal replays both
            // through playLive.
            Section.Live -> item.streamId?.let { LocalMediaItem(section, item.displayTitle, item.poster, streamId = it, extension = "m3u8") }
            else -> null
        }
    }

    private fun defaultSection(config: PublicConfig): Section {
        // Returns the first enabled section in a fixed order, and Profile when none is enabled.
        return when {
            config.content.showHome -> Section.Home
            config.content.showLive -> Section.Live
            config.content.showMovies -> Section.Movies
            config.content.showSeries -> Section.Series
            config.content.showSearch -> Section.Search
            config.content.showContinue -> Section.Continue
            config.content.showHistory -> Section.History
            config.content.showFavorites -> Section.Favorites
            else -> Section.Profile
        }
    }

    private fun newQrCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        // Picks six characters, each drawn independently with SecureRandom from a 32-symbol
        // alphabet without I, O, 0 and 1. That gives 32^6 = 1,073,741,824 possible codes.
        return (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    private fun loginErrorMessage(error: Throwable): String {
        // A 401 HttpException, or any message containing 401 or Unauthorized, maps to the
        // invalid-credentials text. A blank message gets a generic text, and any other message
        // shows as it is.
        if (error is HttpException && error.code() == 401) return invalidLoginMessage()
        val message = error.message.orEmpty()
        return when {
            message.contains("401") || message.contains("Unauthorized", ignoreCase = true) -> invalidLoginMessage()
            message.isBlank() -> "Falha no login"
            else -> message
        }
    }

    private fun invalidLoginMessage(): String = "Usuario e senha invalidos."

    private fun qrUrlForCode(code: String): String = "https://play.tvlogin.example/tv-login?code=$code"

    private fun cleanVodExtension(extension: String?): String {
        // Trims, lowercases and drops any query part; blank values and the placeholders none, null
        // and undefined become mp4.
        val clean = extension?.trim()?.lowercase(Locale.ROOT)?.substringBefore('?')
        return if (clean.isNullOrBlank() || clean == "none" || clean == "null" || clean == "undefined") "mp4" else clean
    }

    private fun fallbackVodExtension(extension: String): String {
        // mp4 and mkv swap, and everything else maps to mp4, so the fallback extension always
        // differs from the primary one.
        return when (extension.lowercase(Locale.ROOT)) {
            "mp4" -> "mkv"
            "mkv" -> "mp4"
            "avi" -> "mp4"
            else -> "mp4"
        }
    }

    private suspend fun measureStreamingPing(): Long = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because both probes block. ICMP ping goes first and HTTP
        // second, and an exception is thrown when both give null.
        nativePingMs() ?: httpPingMs() ?: error("sem conexao")
    }

    private fun nativePingMs(): Long? = runCatching {
        // One system ping with a 3-second reply wait; a missing binary, any exception or
        // unparsable output gives null.
        val process = ProcessBuilder("ping", "-c", "1", "-W", "3", pingHost)
            .redirectErrorStream(true)
            .start()
        // readText reads to the end of the output before waitFor runs, so the 4-second limit
        // applies after reading.
        val output = process.inputStream.bufferedReader().readText()
        val finished = process.waitFor(4, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            return@runCatching null
        }
        // Matches forms like time=12.3 ms or time<1 ms and rounds to whole ms with a minimum of 1.
        // Example: 0.4 rounds to 0 and reports 1.
        Regex("""time[=<]([0-9.]+)\s*ms""").find(output)
            ?.groupValues
            ?.getOrNull(1)
            ?.toDoubleOrNull()
            ?.let { maxOf(1, kotlin.math.round(it).toLong()) }
    }.getOrNull()

    private fun httpPingMs(): Long? {
        // Tries HTTPS, then HTTP, and returns the first timing that succeeds; null when both fail.
        return listOf("https://$pingHost/", "http://$pingHost/").firstNotNullOfOrNull { url ->
            runCatching {
                val startedAt = System.nanoTime()
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = 3_000
                    readTimeout = 3_000
                    // Redirects are not followed, so a redirect response ends the timing.
                    instanceFollowRedirects = false
                }
                try {
                    connection.connect()
                    // Reading the status code completes the request; any status counts as a reply.
                    connection.responseCode
                    // Elapsed nanoseconds become milliseconds with a minimum of 1.
                    maxOf(1, ((System.nanoTime() - startedAt) / 1_000_000))
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        }
    }

}

val MediaItemDto.displayTitle: String
    get() {
        // name wins over title, and 'Sem nome' is used when both are null; blank strings are not
        // skipped.
        return name ?: title ?: "Sem nome"
    }

/**
 * Checks the candidate fields in order and passes the first non-blank one to RedmaxUrls.image,
 * which gets null when all are blank.
 */
val MediaItemDto.poster: String?
    get() {
        // First non-blank image candidate, in order of preference
        val raw = listOf(
            streamIcon,
            cover,
            coverBig,
            movieImage,
            posterImage,
            imageUrl,
            thumbnailUrl
        ).firstOrNull { !it.isNullOrBlank() }

        return RedmaxUrls.image(raw)
    }

/**
 * The key is the section name plus streamId, else seriesId, else the title. Example: a Live entry
 * with streamId 42 gives 'Live:42'.
 */
internal val LocalMediaItem.localKey: String
    get() = "${section.name}:${streamId ?: seriesId ?: title}"
