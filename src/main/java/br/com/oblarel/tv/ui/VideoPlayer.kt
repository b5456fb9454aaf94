/*
 * Plays a stream address inside Compose through a Media3 ExoPlayer shown in a PlayerView, with a
 * back button laid over its top corner. The player, its HTTP source, its buffer settings and an
 * error listener are built once for each combination of address, fallbacks, playback key and live
 * flag. On errors, the listener works through an ordered list of alternate addresses, then retries
 * the current one up to three times. The private helpers build that list from scheme and port
 * variants, swapped file extensions and a proxied form. Disposal cancels pending retries and
 * releases the player.
 */
package br.com.oblarel.tv.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Changing playbackKey changes mediaUrl, which rebuilds the runtime, so a new key restarts
 * playback on a fresh player.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayer(
    url: String,
    fallbackUrl: String? = null,
    playbackKey: Long,
    live: Boolean = false,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Only stream-endpoint addresses are tagged: "…/api/public/stream?id=5" with key 7 becomes
    // "…/api/public/stream?id=5&_play=7", so each key gives a distinct request URL.
    val mediaUrl = remember(url, playbackKey) { freshStreamUrl(url, playbackKey) }
    val fallbackMediaUrls = remember(url, fallbackUrl, playbackKey, live) {
        // Fallbacks are tagged the same way, then any equal to the main URL is dropped and
        // duplicates are collapsed, because different raw candidates can end up as the same tagged
        // string.
        fallbackCandidates(url, fallbackUrl, live).map { freshStreamUrl(it, playbackKey) }.filter { it != mediaUrl }.distinct()
    }
    // These vars are state shared by the listener and openSource; they start fresh whenever the
    // runtime is rebuilt.
    val runtime = remember(mediaUrl, fallbackMediaUrls, playbackKey, live) {
        val mainHandler = Handler(Looper.getMainLooper())
        var activeMediaUrl = mediaUrl
        var fallbackIndex = 0
        var bufferingRetryCount = 0
        var liveEdgeApplied = false

        // Live streams use shorter timeouts, so a dead connection reaches onPlayerError sooner.
        // The no-cache headers are sent on every request.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("StreamBox/1.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(if (live) 8_000 else 20_000)
            .setReadTimeoutMs(if (live) 20_000 else 45_000)
            .setDefaultRequestProperties(
                mapOf(
                    "Cache-Control" to "no-cache",
                    "Pragma" to "no-cache"
                )
            )
        val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        // The arguments are min buffer, max buffer, buffer before start and buffer after a
        // rebuffer: 5 s, 22 s, 0.9 s and 1.8 s for live; 12 s, 45 s, 1.5 s and 3 s otherwise. No
        // back buffer is kept.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (live) 5_000 else 12_000,
                if (live) 22_000 else 45_000,
                if (live) 900 else 1_500,
                if (live) 1_800 else 3_000
            )
            .setBackBuffer(0, true)
            .build()

        val newPlayer = ExoPlayer.Builder(context)
            .setRenderersFactory(renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl)
            .build()

        // Stopping and clearing first means the same player restarts from scratch, whether this is
        // the initial open, a fallback or a retry.
        fun openSource(source: String) {
            fun startNow(targetPlayer: ExoPlayer) {
                targetPlayer.stop()
                targetPlayer.clearMediaItems()
                targetPlayer.setMediaItem(mediaItem(live, source))
                targetPlayer.prepare()
                targetPlayer.playWhenReady = true
                targetPlayer.play()
            }

            startNow(newPlayer)
        }

        newPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Try the next fallback address first, then retry the current one with growing delay.
                val fallback = fallbackMediaUrls.getOrNull(fallbackIndex)
                // fallbackIndex is a cursor, so each fallback is tried once, in order. Resetting
                // bufferingRetryCount gives the new address its own three retries. Posting defers
                // the reopen until after this callback returns.
                if (fallback != null) {
                    fallbackIndex += 1
                    bufferingRetryCount = 0
                    liveEdgeApplied = false
                    activeMediaUrl = fallback
                    mainHandler.post { openSource(activeMediaUrl) }
                    return
                }
                // Once fallbacks run out, activeMediaUrl is retried with a linearly growing delay:
                // 650, 1300 and 1950 ms for live, or 1200, 2400 and 3600 ms otherwise. A fourth
                // consecutive error schedules nothing.
                if (bufferingRetryCount < 3) {
                    bufferingRetryCount += 1
                    liveEdgeApplied = false
                    // The URL is captured now, so the delayed reopen uses the address that failed.
                    val retryUrl = activeMediaUrl
                    mainHandler.postDelayed(
                        { openSource(retryUrl) },
                        if (live) bufferingRetryCount * 650L else bufferingRetryCount * 1_200L
                    )
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching READY resets the retry budget, so a later error gets three fresh
                // retries.
                if (playbackState == Player.STATE_READY) {
                    bufferingRetryCount = 0
                    // The jump to the live edge happens once per opened source. Both error paths
                    // clear liveEdgeApplied, so a reopened source jumps again.
                    if (live && !liveEdgeApplied && newPlayer.isCurrentMediaItemLive) {
                        liveEdgeApplied = true
                        newPlayer.seekToDefaultPosition()
                        newPlayer.play()
                    }
                }
            }
        })

        // Playback starts as soon as the runtime is built, before the view is attached.
        openSource(activeMediaUrl)
        PlayerRuntime(
            player = newPlayer,
            handler = mainHandler
        )
    }
    val player = runtime.player
    DisposableEffect(runtime) {
        onDispose {
            // Pending reopen callbacks are removed before release, so none can run on a released
            // player.
            runtime.handler.removeCallbacksAndMessages(null)
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val view = PlayerView(ctx).apply {
                this.player = player
                // Live playback has no controller, so the visibility listener never fires VISIBLE
                // and the back button stays hidden.
                useController = !live
                controllerAutoShow = !live
                controllerShowTimeoutMs = if (live) 0 else 5_500
                keepScreenOn = true
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            val back = TextView(ctx).apply {
                text = "VOLTAR"
                gravity = Gravity.CENTER
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0)
                background = GradientDrawable().apply {
                    cornerRadius = dp(ctx, 18).toFloat()
                    setColor(Color.argb(184, 0, 0, 0))
                    setStroke(dp(ctx, 1), Color.rgb(255, 48, 69))
                }
                // The button starts hidden; the controller visibility listener is what reveals it.
                visibility = View.GONE
                setOnClickListener {
                    onClose?.invoke()
                }
            }
            val root = FrameLayout(ctx)
            val canShowBack = !live && onClose != null
            // The back button follows the controller's visibility.
            view.setControllerVisibilityListener(
                PlayerView.ControllerVisibilityListener { visibility ->
                    back.visibility = if (canShowBack && visibility == View.VISIBLE) View.VISIBLE else View.GONE
                }
            )
            root.addView(view)
            root.addView(
                back,
                FrameLayout.LayoutParams(dp(ctx, 96), dp(ctx, 36)).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = dp(ctx, 12)
                    marginEnd = dp(ctx, 12)
                }
            )
            if (canShowBack) {
                // This is deferred until the view is attached, so the controller and back button
                // appear together when the player opens.
                view.post {
                    view.showController()
                    back.visibility = View.VISIBLE
                }
            }
            root
        },
        update = {
            val view = it.getChildAt(0) as PlayerView
            val back = it.getChildAt(1) as TextView
            val canClose = !live && onClose != null
            view.player = player
            view.useController = !live
            view.controllerAutoShow = !live
            view.controllerShowTimeoutMs = if (live) 0 else 5_500
            view.setControllerVisibilityListener(
                PlayerView.ControllerVisibilityListener { visibility ->
                    back.visibility = if (canClose && visibility == View.VISIBLE) View.VISIBLE else View.GONE
                }
            )
            if (!canClose) {
                // The listener only reacts to later visibility changes, so a button that is
                // already showing must be hidden here when closing is no longer allowed.
                back.visibility = View.GONE
            }
            back.setOnClickListener {
                // Rebinding makes the button call the onClose passed in this recomposition rather
                // than the one captured by the factory.
                onClose?.invoke()
            }
        }
    )
}

/**
 * HLS is detected by ".m3u8" anywhere in the address, query included. Other sources get a null
 * MIME type, so the media source factory infers the format.
 */
private fun mediaItem(live: Boolean, source: String): MediaItem {
    val isHls = source.contains(".m3u8", ignoreCase = true)
    return MediaItem.Builder()
        .setUri(source)
        .setMimeType(if (isHls) MimeTypes.APPLICATION_M3U8 else null)
        .apply {
            // Only live HLS gets a live configuration: a 3 s target behind the edge, held by
            // varying speed between 0.98x and 1.04x.
            if (live && isHls) {
                setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(3_000)
                        .setMinPlaybackSpeed(0.98f)
                        .setMaxPlaybackSpeed(1.04f)
                        .build()
                )
            }
        }
        .build()
}

private fun freshStreamUrl(url: String, playbackKey: Long): String {
    if (!url.contains("/api/public/stream")) return url
    // An existing query is extended with "&", otherwise one is started with "?".
    val separator = if (url.contains("?")) "&" else "?"
    return "$url${separator}_play=$playbackKey"
}

/**
 * The order is fallbackUrl first, then, only for VOD, for url and then fallbackUrl in turn: scheme
 * and port variants, extension swaps each followed by their own variants, and finally the proxied
 * form.
 */
private fun fallbackCandidates(url: String, fallbackUrl: String?, live: Boolean): List<String> {
    val candidates = mutableListOf<String>()
    if (!fallbackUrl.isNullOrBlank()) candidates.add(fallbackUrl)
    if (!live) {
        listOfNotNull(url, fallbackUrl?.takeIf { it.isNotBlank() }).forEach { source ->
            candidates.addAll(vodTransportCandidates(source))
            val extensions = listOf("mp4", "mkv", "avi", "ts")
            // The first extension in list order that appears wins. For "movie.mkv", every ".mkv"
            // is replaced in turn to give ".mp4", ".avi" and ".ts" versions.
            val current = extensions.firstOrNull { source.contains(".$it", ignoreCase = true) }
            if (current != null) {
                extensions.filterNot { it.equals(current, ignoreCase = true) }.forEach { next ->
                    val changed = source.replace(".$current", ".$next", ignoreCase = true)
                    candidates.add(changed)
                    candidates.addAll(vodTransportCandidates(changed))
                }
            }
            proxyStreamCandidate(source)?.let { candidates.add(it) }
        }
    }
    // Blank entries and the main url are removed, and distinct keeps the first occurrence, so the
    // order above is preserved.
    return candidates.filter { it.isNotBlank() && it != url }.distinct()
}

// Alternate scheme/port variants of the same VOD address.
private fun vodTransportCandidates(source: String): List<String> {
    val candidates = mutableListOf<String>()
    // The ":80" prefix must be checked before the plain http prefix, which also matches it.
    // Otherwise the tail would start with ":80". For the ":80" form, tail "/x" yields the https
    // and port-less http versions. Other hosts yield an empty list.
    when {
        source.startsWith("https://tv.streamhost.example", ignoreCase = true) -> {
            val tail = source.removePrefix("https://tv.streamhost.example")
            candidates.add("http://tv.streamhost.example$tail")
            candidates.add("http://tv.streamhost.example:80$tail")
        }
        source.startsWith("http://tv.streamhost.example:80", ignoreCase = true) -> {
            val tail = source.removePrefix("http://tv.streamhost.example:80")
            candidates.add("https://tv.streamhost.example$tail")
            candidates.add("http://tv.streamhost.example$tail")
        }
        source.startsWith("http://tv.streamhost.example", ignoreCase = true) -> {
            val tail = source.removePrefix("http://tv.streamhost.example")
            candidates.add("https://tv.streamhost.example$tail")
            candidates.add("http://tv.streamhost.example:80$tail")
        }
    }
    return candidates
}

private fun proxyStreamCandidate(source: String): String? {
    // Only http and https addresses can be proxied; anything else yields no candidate.
    if (!source.startsWith("http://", ignoreCase = true) && !source.startsWith("https://", ignoreCase = true)) return null
    // Trailing slashes are trimmed, so exactly one slash comes before the path.
    val base = System.getProperty("api.base.url", "https://api.streambox.example/").trimEnd('/')
    // The whole source is form-encoded into a single query value, with reserved characters
    // percent-escaped and spaces turned into "+".
    val encoded = URLEncoder.encode(source, StandardCharsets.UTF_8.toString())
    return "$base/api/public/stream?url=$encoded"
}

/**
 * Converts dp to pixels, truncating: 12 at density 2.75 gives 33.
 */
private fun dp(context: android.content.Context, value: Int): Int =
    (value * context.resources.displayMetrics.density).toInt()
