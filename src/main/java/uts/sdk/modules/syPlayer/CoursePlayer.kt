/*
 * Runs one ExoPlayer course item on the main thread and lays its video layer over the host
 * activity's content view, at a frame the caller supplies. Commands come in as JSON through call,
 * which moves them onto the main looper and dispatches them by name to the open, attach, seek,
 * rate, audio, sleep and fullscreen handlers. Player changes come back through a proxy listener
 * and are reduced to a few state strings. Those strings go to the observer as JSON events, along
 * with a 250 ms timeupdate tick. All state lives in this object, and stop resets it; open calls
 * stop first.
 */
package uts.sdk.modules.syPlayer

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mutable state is only touched on the main thread, except observer: observe writes it from
 * whatever thread calls it, and emit reads it on the main thread.
 */
object CoursePlayer {
    private val main = Handler(Looper.getMainLooper())
    private var activity: Activity? = null
    /**
     * Set by open and cleared by stop. Callbacks compare their player against it, so work queued
     * for a released player is ignored.
     */
    var activePlayer: ExoPlayer? = null
        private set
    @Volatile
    private var observer: ((String) -> Unit)? = null
    private val publicClient = OkHttpClient()
    private var artworkCall: Call? = null
    private var artwork: ByteArray? = null
    /**
     * Last attach payload. Its left, top, width and height are multiplied by density and treated
     * as screen coordinates.
     */
    private var frame = JSONObject()
    /**
     * The value "mini" disables hold and drag, hides the controls outside fullscreen, and turns a
     * tap into an open event.
     */
    private var mode = "page"
    private var visible = false
    private var covered = false
    private var audioMode = false
    private var fullscreen = false
    private var id = ""
    private var title = ""
    /**
     * Preview end in milliseconds, where 0 means no preview. When set, it clips the media item,
     * caps seeks and replaces the duration the ticker reports.
     */
    private var limit = 0L
    /**
     * Latched when ended or preview-ended is emitted. After that, state changes are dropped and
     * play or toggle emit replay, until the next open clears it.
     */
    private var ended = false
    private var lastState = "idle"
    /**
     * Until the first play state, a paused ready player reports "ready" instead of "pause".
     */
    private var played = false
    private var aspect = 0f
    private var density = 1f
    private var pressedAt = 0L
    private var pressX = 0f
    private var pressY = 0f
    private var dragging = false
    private var holding = false
    private var lastTap = 0L
    /**
     * Duration from the open payload, in seconds, used while the player still reports no positive
     * duration.
     */
    private var durationHint = 0.0
    private var chapters = listOf<Double>()
    /**
     * Speed the user chose. The 2x hold overrides the player's speed without touching this value,
     * and release restores it.
     */
    private var desiredRate = 1f
    private var sleepEpisode = false
    /**
     * elapsedRealtime deadline in milliseconds, where 0 means no timer. Both the ticker and the
     * sleep runnable check it; expireSleep zeroes it, so it fires once.
     */
    private var sleepDeadline = 0L
    private var surface: FrameLayout? = null
    private var videoFrame: AspectRatioFrameLayout? = null
    private var texture: TextureView? = null
    private var controls: CourseControls? = null
    private var boostLabel: TextView? = null
    private var animator: ValueAnimator? = null
    private var originalSystemUi = 0
    private var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * Set after a long-pause recover event so later play requests do nothing. Only open clears it,
     * which means the caller must reopen the source.
     */
    private var recoveryRequested = false
    /**
     * elapsedRealtime when playback last stopped wanting to play, or 0 once play is requested. The
     * earliest pause time is kept.
     */
    private var pausedSince = 0L
    private var playerListener: Player.Listener? = null
    /**
     * Hides the controls only while playing and not seeking, so a paused player keeps them on
     * screen.
     */
    private val hideControls = Runnable {
        activePlayer
            ?.takeIf { it.isPlaying && controls?.isSeeking != true }
            ?.let { controls?.show(false) }
    }
    /**
     * Posted 450 ms after a touch down. Movement past the slop or lifting the finger removes it
     * before it runs.
     */
    private val hold = Runnable {
        activePlayer?.let {
            if (mode != "mini" && it.isPlaying && !dragging) {
                holding = true
                it.setPlaybackSpeed(2f)
                boostLabel?.visibility = View.VISIBLE
                note("hold")
            }
        }
    }
    /**
     * Reposts itself every 250 ms until stop removes it. Duration comes from limit first, then the
     * player, then durationHint; for example, limit 90000 reports 90.0 seconds whatever the media
     * length.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val player = activePlayer ?: return
            if (sleepDeadline > 0 && SystemClock.elapsedRealtime() >= sleepDeadline) expireSleep()
            val duration = if (limit > 0L) limit / 1000.0 else player.duration.takeIf { it > 0L }?.let { it / 1000.0 } ?: durationHint
            val current = player.currentPosition / 1000.0
            controls?.update(current, duration, chapters)
            emit("timeupdate", JSONObject().put("currentTime", current).put("duration", duration))
            main.postDelayed(this, 250L)
        }
    }
    private val sleep = Runnable { expireSleep() }

    /**
     * Replaces any earlier callback. emit checks identity at delivery time, so events already
     * queued for the old callback are dropped.
     */
    fun observe(callback: (String) -> Unit) {
        observer = callback
    }

    /**
     * Dynamic proxy for Player.Listener. Only onEvents does work; its second argument is the
     * Events set. The Object methods answer by identity so addListener and removeListener can
     * match this instance, and every other callback returns null.
     */
    private fun listener(player: ExoPlayer) = Proxy.newProxyInstance(
        Player.Listener::class.java.classLoader,
        arrayOf(Player.Listener::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "onEvents" -> {
                if (player === activePlayer) onPlayerEvents(player, args!![1] as Player.Events)
                null
            }
            "equals" -> proxy === args?.firstOrNull()
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "CoursePlayer.Listener"
            else -> null
        }
    } as Player.Listener

    /**
     * Runs on every batch of player events. It updates the aspect ratio, turns transient focus
     * suppression into a pause, and records the pause time. It then maps the player to one state
     * string and emits it only when that string changes.
     */
    private fun onPlayerEvents(player: ExoPlayer, events: Player.Events) {
        if (events.contains(Player.EVENT_VIDEO_SIZE_CHANGED) && player.videoSize.height > 0) {
            val size = player.videoSize
            // Width is scaled by the pixel aspect ratio, so 1920x1080 with ratio 1 gives about
            // 1.78.
            aspect = size.width * size.pixelWidthHeightRatio / size.height
            videoFrame?.setAspectRatio(aspect)
        }
        // 因暂时失去音频焦点而被抑制播放时，转为暂停
        if (player.playWhenReady &&
            player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS
        ) {
            requestPause()
        }
        // Only the first transition to not-wanting-to-play sets the time, so an earlier
        // requestPause timestamp is kept.
        if (events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED) &&
            !player.playWhenReady && pausedSince == 0L
        ) {
            pausedSince = SystemClock.elapsedRealtime()
        }
        // Order matters: an error wins over ended, and ended wins over playing. Idle, or buffering
        // without intent to play, returns without emitting anything. A paused ready player before
        // its first play says "ready" only while lastState is idle, waiting or ready.
        val state = when {
            player.playerError != null -> "error"
            player.playbackState == Player.STATE_ENDED -> if (limit > 0L) "preview-ended" else "ended"
            player.isPlaying -> "play"
            player.playWhenReady && player.playbackState == Player.STATE_BUFFERING -> "waiting"
            player.playbackState != Player.STATE_READY -> return
            !played && listOf("idle", "waiting", "ready").contains(lastState) && !player.playWhenReady -> "ready"
            else -> "pause"
        }
        // Duplicate states are suppressed, and after ended nothing more is emitted.
        if (state == lastState || ended) return
        lastState = state
        if (state == "play") played = true
        controls?.setPlaying(player.isPlaying)
        if (player.isPlaying) scheduleHide() else showControls()
        // On ended, the player is paused so playWhenReady drops. The sleep flag tells the observer
        // whether an end-of-episode timer was armed.
        when (state) {
            "error" -> emit(state, JSONObject().put("currentTime", player.currentPosition / 1000.0).put("resume", player.playWhenReady).put("reason", player.playerError?.let(::failureReason)))
            "ended", "preview-ended" -> { ended = true; player.pause(); emit(state, JSONObject().put("sleep", sleepEpisode)) }
            else -> emit(state)
        }
        note(state, JSONObject().put("positionMs", player.currentPosition).put("errorCode", player.playerError?.errorCodeName ?: ""))
    }

    /**
     * Walks the cause chain at most 8 deep, stopping at a self-referencing cause, and looks for
     * the first HTTP response-code error. A 403 maps to "http-403" and 500 or above to "network".
     * Any other code, or no such error, falls back to the error code: connection failed or timed
     * out gives "network", and anything else gives null.
     */
    private fun failureReason(error: PlaybackException) = generateSequence<Throwable>(error) { current ->
        current.cause?.takeIf { it !== current }
    }.take(8).filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.let {
        if (it.responseCode == 403) "http-403" else if (it.responseCode >= 500) "network" else null
    } ?: if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) "network" else null

    /**
     * Does nothing while an error is present or after recovery was requested. A pause of at least
     * 30 minutes (1,800,000 ms) emits recover with the current position instead of playing,
     * leaving the reload to the observer.
     */
    fun requestPlay() {
        val player = activePlayer ?: return
        if (ended) return emit("replay")
        if (!recoveryRequested && player.playerError == null) {
            if (pausedSince > 0L && SystemClock.elapsedRealtime() - pausedSince >= 30L * 60L * 1000L) {
                recoveryRequested = true
                val position = player.currentPosition / 1000.0
                emit(
                    "recover",
                    JSONObject().put("reason", "long-pause").put("currentTime", position).put("resume", true)
                )
                note("source-recovery", JSONObject().put("reason", "long-pause").put("position", position))
                return
            }
            pausedSince = 0L
            player.play()
            scheduleHide()
        }
    }

    fun requestPause() {
        if (pausedSince == 0L) pausedSince = SystemClock.elapsedRealtime()
        activePlayer?.pause()
        showControls()
    }

    /**
     * Cancels the pending sleep runnable as well, so expiry triggered by the ticker does not fire
     * a second time.
     */
    private fun expireSleep() {
        sleepDeadline = 0L
        main.removeCallbacks(sleep)
        requestPause()
        emit("sleep")
    }

    /**
     * Callable from any thread. Off the main thread, it posts a FutureTask and blocks until handle
     * returns, and get rethrows failures wrapped in ExecutionException. On the main thread it runs
     * handle directly, because waiting there for a posted task would never finish.
     */
    fun call(host: Activity, command: String, payload: String): String {
        if (Looper.myLooper() == Looper.getMainLooper()) return handle(host, command, payload)
        val task = FutureTask(Callable { handle(host, command, payload) })
        main.post(task)
        return task.get()
    }

    /**
     * The payload must parse as a JSON object, or the constructor throws. Unknown commands are
     * ignored, and the reply is always "{}".
     */
    private fun handle(host: Activity, command: String, payload: String): String {
        val data = JSONObject(payload)
        val value = data.optDouble("value", 0.0)
        when (command) {
        "open" -> open(host, data)
        "attach" -> {
            activity = host
            frame = data
            mode = data.optString("mode", "page")
            visible = true
            // A positive duration animates the layer from its old frame to the new one over that
            // many milliseconds.
            position(data.optLong("duration"))
            note("attach", JSONObject().put("mode", mode).put("route", data.optString("route")).put("frame", JSONArray(listOf(data.optDouble("left"), data.optDouble("top"), data.optDouble("width"), data.optDouble("height")))))
        }
        "foreground" -> {
            covered = false
            // The texture is reattached only when video is wanted, mirroring the detach on
            // background.
            if (!audioMode) activePlayer?.let { player -> texture?.let(player::setVideoTextureView) }
            position()
            note("foreground")
        }
        "background" -> {
            covered = true
            texture?.let { view -> activePlayer?.clearVideoTextureView(view) }
            surface?.visibility = View.GONE
            note("background")
        }
        "hide" -> { visible = false; surface?.visibility = View.GONE; note("hide") }
        "close" -> stop(host)
        "drag" -> {
            // A value of 0 springs the layer back over 180 ms; any other value is scaled by
            // density and applied at once.
            if (value == 0.0) surface?.animate()?.translationY(0f)?.setDuration(180L)?.start()
            else surface?.translationY = (value * density).toFloat()
        }
        "seek" -> seek(value)
        "play" -> requestPlay()
        "pause" -> requestPause()
        "sleep" -> {
            // A seconds value of 0 or below cancels the timer; for example, 600 seconds sets the
            // deadline 600000 ms ahead. The episode flag is reported with the next ended event.
            sleepEpisode = data.optBoolean("episode")
            val milliseconds = (data.optDouble("seconds", 0.0) * 1000.0).toLong()
            sleepDeadline = if (milliseconds > 0L) SystemClock.elapsedRealtime() + milliseconds else 0L
            main.removeCallbacks(sleep)
            if (milliseconds > 0L) main.postDelayed(sleep, milliseconds)
        }
        "audio" -> setAudioMode(data.optBoolean("enabled"))
        "rate" -> setRate(value.toFloat())
        "fullscreen" -> rotate(data.optBoolean("enabled"))
        }
        return "{}"
    }

    /**
     * Releases any previous player while keeping the service, resets every per-item field, then
     * builds and prepares a new player with its listener, HTTP stack, clipping and start position.
     */
    private fun open(host: Activity, data: JSONObject) {
        stop(host, true)
        id = data.optString("id")
        activity = host
        density = host.resources.displayMetrics.density
        limit = (data.optDouble("limit", 0.0) * 1000.0).toLong()
        desiredRate = data.optDouble("rate", 1.0).toFloat()
        ended = false
        recoveryRequested = false
        // Without autoplay, the pause clock starts now, so a first play 30 minutes later also
        // triggers recovery.
        pausedSince = if (data.optBoolean("autoplay")) 0L else SystemClock.elapsedRealtime()
        lastState = "idle"
        played = false
        aspect = 0f
        title = data.optString("title")
        audioMode = data.optBoolean("audioMode")
        durationHint = data.optDouble("duration", 0.0)
        // optDouble yields NaN for non-numeric entries, and the finiteness filter drops them.
        chapters = data.optJSONArray("chapters")?.let { array ->
            (0 until array.length()).map { array.optDouble(it) }.filter { it.isFinite() }
        } ?: listOf()
        val sourceHeaders = data.optJSONObject("headers")
        val authorization = sourceHeaders?.optString("Authorization") ?: ""
        // 授权头只发往自有接口的 HTTPS 地址，其余请求一律去掉
        val client = publicClient.newBuilder().addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val builder = request.newBuilder().removeHeader("Authorization")
                val url = request.url
                if (authorization.isNotEmpty() && url.isHttps && url.host == "lumen-learning.example" && url.port == 443 && url.encodedPath.startsWith("/api/")) {
                    builder.header("Authorization", authorization)
                }
                return chain.proceed(builder.build())
            }
        }).build()
        val httpFactory = OkHttpDataSource.Factory(client).setUserAgent(sourceHeaders?.optString("User-Agent", "LumenApp/1.0"))
        val metadata = MediaMetadata.Builder().setTitle(title).setArtist(data.optString("teacher")).build()
        val itemBuilder = MediaItem.Builder().setUri(data.getString("src")).setMediaMetadata(metadata)
        // The clip end matches limit, so the player reaches ENDED at the preview boundary and the
        // state becomes "preview-ended".
        if (limit > 0L) itemBuilder.setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setEndPositionMs(limit).build())
        val item = itemBuilder.build()
        // The seek increments match the 15-second back and 30-second forward controls.
        val player = ExoPlayer.Builder(host.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .setSeekBackIncrementMs(15000L).setSeekForwardIncrementMs(30000L).build()
        activePlayer = player
        // The listener is kept so stop can remove this exact instance before releasing the player.
        listener(player).also {
            player.addListener(it)
            playerListener = it
        }
        player.setWakeMode(C.WAKE_MODE_NETWORK)
        // The true argument hands audio focus handling to the player; transient losses then
        // surface as the suppression reason checked in onPlayerEvents.
        player.setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).setUsage(C.USAGE_MEDIA).build(), true)
        player.setHandleAudioBecomingNoisy(true)
        player.setPlaybackSpeed(desiredRate)
        // The start position is converted from seconds to milliseconds.
        player.setMediaItem(item, (data.optDouble("start", 0.0) * 1000.0).toLong())
        player.playWhenReady = data.optBoolean("autoplay")
        player.prepare()
        loadArtwork(data.optString("cover"), player)
        if (PlayerSessionService.current == null) host.startService(Intent(host, PlayerSessionService::class.java)) else PlayerSessionService.current?.connect()
        // Starts the tick loop; stop removes it.
        main.post(ticker)
        note("open", JSONObject().put("instance", id).put("recovery", data.optBoolean("recovering")))
    }

    /**
     * Builds a black layer at 12dp elevation holding a centered fit-to-aspect frame with the
     * texture, the controls overlay and a hidden 2x label at the top. All touches on the layer go
     * to gesture.
     */
    private fun createSurface(host: Activity) {
        val layer = FrameLayout(host).apply { setBackgroundColor(Color.BLACK); elevation = dp(12).toFloat() }
        val video = AspectRatioFrameLayout(host).apply { resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; if (aspect > 0f) setAspectRatio(aspect) }
        val view = TextureView(host)
        video.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        layer.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        val panel = CourseControls(host, ::control, ::seek) { showControls() }
        layer.addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val label = TextView(host).apply { text = "2× 倍速中"; textSize = 12f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setBackgroundColor(0x99000000.toInt()); visibility = View.GONE }
        layer.addView(label, FrameLayout.LayoutParams(dp(88), dp(28), Gravity.CENTER_HORIZONTAL or Gravity.TOP))
        layer.setOnTouchListener { _, event -> gesture(event) }
        surface = layer
        videoFrame = video
        texture = view
        controls = panel
        boostLabel = label
        // Video is attached only if not in audio mode and not in the background.
        if (!audioMode && !covered) activePlayer?.setVideoTextureView(view)
        updateControls()
    }

    /**
     * Needs both an activity and a player. It creates the surface lazily, moves it under the
     * content view and converts the frame to margins relative to the content origin. For example,
     * left 16 and top 100 at density 2 with content at (0, 48) gives margins 32 and 152.
     */
    private fun position(duration: Long = 0L) {
        val host = activity ?: return
        activePlayer ?: return
        val content = host.findViewById<FrameLayout>(android.R.id.content) ?: return
        if (surface == null) createSurface(host)
        val layer = surface ?: return
        if (layer.parent !== content) {
            (layer.parent as? ViewGroup)?.removeView(layer)
            content.addView(layer)
        }
        layer.bringToFront()
        val origin = IntArray(2)
        content.getLocationOnScreen(origin)
        val next = if (fullscreen) FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) else FrameLayout.LayoutParams(dp(frame.optDouble("width", 1.0)), dp(frame.optDouble("height", 1.0))).apply {
            leftMargin = dp(frame.optDouble("left", 0.0)) - origin[0]
            topMargin = dp(frame.optDouble("top", 0.0)) - origin[1]
        }
        // Animates only for a laid-out, visible layer outside fullscreen; otherwise the new params
        // are applied at once.
        val animate = duration > 0L && layer.isShown && layer.width > 0 && !fullscreen
        // Folds any drag translation into the starting top, because translationY is reset to 0
        // next.
        val from = intArrayOf(layer.left, layer.top + layer.translationY.roundToInt(), layer.width, layer.height)
        animator?.cancel(); layer.translationY = 0f
        layer.visibility = if (!visible || covered) View.GONE else View.VISIBLE
        if (animate) {
            val to = intArrayOf(next.leftMargin, next.topMargin, next.width, next.height)
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                this.duration = duration
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    // Linear interpolation per field; for example, a width from 200 to 400 at
                    // value 0.25 gives 250.
                    val current = IntArray(4) { index -> from[index] + ((to[index] - from[index]) * value).roundToInt() }
                    val params = FrameLayout.LayoutParams(current[2], current[3]).apply {
                        leftMargin = current[0]
                        topMargin = current[1]
                    }
                    layer.layoutParams = params
                }
                start()
            }
        } else layer.layoutParams = next
        updateControls(); showControls(); scheduleHide()
    }

    /**
     * Calling with the current state does nothing. Entering saves orientation and system UI flags.
     * Leaving restores them, except that an originally unspecified orientation becomes portrait.
     */
    private fun rotate(enabled: Boolean) {
        val host = activity ?: return
        if (fullscreen == enabled) return
        fullscreen = enabled
        val window = host.window
        if (enabled) {
            originalOrientation = host.requestedOrientation
            originalSystemUi = window.decorView.systemUiVisibility
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            window.decorView.systemUiVisibility = originalSystemUi
            host.requestedOrientation = if (originalOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else originalOrientation
        }
        position()
        emit("fullscreenchange", JSONObject().put("fullScreen", enabled))
        note("fullscreen", JSONObject().put("enabled", enabled))
    }

    /**
     * Entry point for the controls panel. Toggle after the end emits replay instead of playing.
     */
    internal fun control(name: String) {
        val player = activePlayer ?: return
        if (ended && name == "toggle") return emit("replay")
        when (name) {
            "back" -> seek(player.currentPosition / 1000.0 - 15.0)
            "forward" -> seek(player.currentPosition / 1000.0 + 30.0)
            "toggle" -> if (player.playWhenReady) requestPause() else requestPlay()
            "collapse" -> if (fullscreen) rotate(false) else emit("collapse")
            "rate" -> listOf(0.8f, 1f, 1.25f, 1.5f, 2f).let { setRate(it[(it.indexOf(desiredRate) + 1) % it.size]) }
            "audio" -> setAudioMode(!audioMode)
            "fullscreen" -> rotate(!fullscreen)
        }
        note("control", JSONObject().put("name", name))
    }

    /**
     * Clamps the rate, so 3 becomes 2 and 0.25 becomes 0.5. During a hold it only stores the
     * value, which release applies.
     */
    private fun setRate(value: Float) {
        desiredRate = value.coerceIn(0.5f, 2f)
        if (!holding) activePlayer?.setPlaybackSpeed(desiredRate)
        updateControls()
        emit("ratechange", JSONObject().put("rate", desiredRate))
    }

    private fun setAudioMode(enabled: Boolean) {
        audioMode = enabled
        texture?.let { view ->
            if (enabled) activePlayer?.clearVideoTextureView(view)
            else if (!covered) activePlayer?.setVideoTextureView(view)
        }
        updateControls(); showControls()
        emit("audiomode", JSONObject().put("enabled", enabled))
    }

    internal fun updateControls() {
        controls?.configure(title, audioMode, fullscreen, desiredRate, artwork)
        controls?.setPlaying(activePlayer?.isPlaying == true)
    }

    /**
     * Only https URLs are fetched, and a URL that cannot be parsed is ignored. The response
     * arrives off the main thread; the bytes are applied on the main thread only if the same
     * player is still active.
     */
    private fun loadArtwork(raw: String, player: ExoPlayer) {
        if (!raw.startsWith("https://")) return
        val request = runCatching { Request.Builder().url(raw).build() }.getOrNull() ?: return
        val call = publicClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) {
                val bytes = response.use {
                    // Rejects unsuccessful responses and bodies over 2,000,000 bytes. Probing for
                    // one byte more also catches bodies with no declared length.
                    val body = it.body ?: return; if (!it.isSuccessful || body.contentLength() > 2_000_000L || body.source().request(2_000_001L)) return
                    body.source().readByteArray()
                }
                main.post {
                    if (activePlayer === player) {
                        artwork = bytes
                        player.currentMediaItem?.let { item ->
                            val metadata = item.mediaMetadata.buildUpon().setArtworkData(bytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build()
                            // Replacing the current item carries the cover into the player's
                            // metadata.
                            player.replaceMediaItem(player.currentMediaItemIndex, item.buildUpon().setMediaMetadata(metadata).build())
                            updateControls()
                        }
                    }
                }
            }
        })
        // Kept so stop can cancel a download still in flight.
        artworkCall = call
    }

    /**
     * Converts seconds to milliseconds and clamps the result. For example, -3.2 becomes 0, and
     * with limit 60000 a request for 75 becomes 60000.
     */
    internal fun seek(seconds: Double) {
        val player = activePlayer ?: return
        val target = (seconds * 1000.0).toLong().coerceAtLeast(0L)
        player.seekTo(if (limit > 0L) target.coerceAtMost(limit) else target)
    }

    /**
     * Always consumes the event. It uses a 450 ms hold, an 8dp slop and a 360 ms double-tap
     * window, and a release ends whichever of hold, drag or tap is active.
     */
    private fun gesture(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedAt = event.eventTime
                pressX = event.rawX
                pressY = event.rawY
                dragging = false
                main.postDelayed(hold, 450L)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.rawY - pressY
                val dx = abs(event.rawX - pressX)
                if (dx > dp(8) || abs(dy) > dp(8)) main.removeCallbacks(hold)
                // A drag starts only downward, with vertical travel beyond both horizontal travel
                // and the slop. At density 2 (16 px slop), dy 20 with dx 10 starts one; once
                // started, it continues regardless of direction.
                if (mode != "mini" && !holding && (dragging || dy > max(dx, dp(8).toFloat()))) {
                    dragging = true
                    val distance = dy.coerceAtLeast(0f)
                    surface?.translationY = distance
                    emit("drag", JSONObject().put("distance", distance / density))
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                main.removeCallbacks(hold)
                if (holding) {
                    holding = false
                    activePlayer?.setPlaybackSpeed(desiredRate)
                    boostLabel?.visibility = View.GONE
                    note("release")
                } else if (dragging) {
                    val distance = ((event.rawY - pressY) / density).coerceAtLeast(0f)
                    val type = if (event.actionMasked == MotionEvent.ACTION_CANCEL) "drag-cancel" else "drag-end"
                    // Speed is dp per millisecond, and the 1 ms floor avoids dividing by zero.
                    val detail = JSONObject().put("distance", distance).put("speed", distance / (event.eventTime - pressedAt).coerceAtLeast(1L))
                    emit(type, detail)
                    note(type, detail)
                    if (type == "drag-cancel") surface?.translationY = 0f
                } else if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - pressedAt < 450L) {
                    // In mini mode a tap asks to open. Otherwise a second tap within 360 ms
                    // toggles playback and clears lastTap, so a third tap starts a new pair.
                    if (mode == "mini") { emit("open"); note("mini-tap") } else if (lastTap != 0L && event.eventTime - lastTap < 360L) {
                        lastTap = 0L; note("double-tap"); control("toggle")
                    } else {
                        lastTap = event.eventTime
                        // While playing, a single tap flips the controls; while paused, it only
                        // records the tap time.
                        if (activePlayer?.isPlaying == true) if (controls?.showing == true) controls?.show(false) else {
                            showControls(); scheduleHide()
                        }
                    }
                }
            }
        }
        return true
    }

    private fun showControls() {
        // In mini mode outside fullscreen this passes false, so the controls are hidden.
        controls?.show(mode != "mini" || fullscreen)
        scheduleHide()
    }

    /**
     * Restarts the 3-second countdown each time, so repeated calls delay the hide.
     */
    private fun scheduleHide() {
        main.removeCallbacks(hideControls)
        main.postDelayed(hideControls, 3000L)
    }

    private fun dp(value: Int) = dp(value.toDouble())

    /**
     * Rounds to the nearest pixel; for example, 8 at density 2.625 gives 21.
     */
    private fun dp(value: Double) = (value * density).roundToInt()

    /**
     * Delivery is always posted, even on the main thread. It is skipped if observe replaced the
     * callback before the post runs.
     */
    private fun emit(type: String, detail: JSONObject = JSONObject()) {
        val text = JSONObject().put("instance", id).put("type", type).put("detail", detail).toString()
        observer?.let { callback -> main.post { if (observer === callback) callback(text) } }
    }

    private fun note(type: String, detail: JSONObject = JSONObject()) {
        Log.d("LumenCoursePlayer", "$type $detail")
    }

    /**
     * Leaves fullscreen first, because rotate needs the activity that is cleared at the end.
     * activePlayer is nulled before release, so queued callbacks and artwork posts see a mismatch
     * and do nothing.
     */
    private fun stop(host: Context, keepService: Boolean = false) {
        if (fullscreen) rotate(false)
        main.removeCallbacks(ticker)
        main.removeCallbacks(sleep)
        sleepDeadline = 0L
        sleepEpisode = false
        animator?.cancel(); animator = null
        artworkCall?.cancel(); artworkCall = null; artwork = null
        main.removeCallbacks(hideControls); main.removeCallbacks(hold)
        val player = activePlayer
        activePlayer = null
        PlayerSessionService.current?.connect()
        if (!keepService) host.stopService(Intent(host, PlayerSessionService::class.java))
        playerListener?.let { player?.removeListener(it) }
        playerListener = null
        player?.release()
        surface?.let { (it.parent as? ViewGroup)?.removeView(it) }
        surface = null; videoFrame = null; texture = null; controls = null; boostLabel = null; activity = null; visible = false; covered = false; holding = false; dragging = false; lastTap = 0L
    }
}
