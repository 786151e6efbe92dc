/*
 * Runs the Media3 session service that lets the notification, lock screen and external controllers
 * drive the active CoursePlayer. onCreate records the instance in the companion and builds a
 * session. connect() can be called again to replace that session with one wrapping the current
 * CoursePlayer.activePlayer, or to leave no session when there is none. The session's player is a
 * ForwardingPlayer that routes play and pause to CoursePlayer, and its back-15 and forward-30
 * buttons carry commands handled by CourseSessionControls.
 */
package uts.sdk.modules.syPlayer

import android.app.PendingIntent
import androidx.media3.common.ForwardingPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** 系统媒体控制服务：负责通知栏、锁屏与外部连接控制。 */
class PlayerSessionService : MediaSessionService() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only when it still points to the instance being
         * destroyed.
         */
        var current: PlayerSessionService? = null
    }

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        current = this
        connect()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Returns null whenever the last connect found no active player.
        return this.session
    }

    fun connect() {
        // Removing and releasing the old session before building a new one frees the fixed id
        // "sy-course-player" for the replacement.
        val oldSession = this.session
        if (oldSession != null) {
            removeSession(oldSession)
            oldSession.release()
        }
        val player = CoursePlayer.activePlayer
        if (player == null) {
            this.session = null
            return
        }
        // 外部播放/暂停请求统一转交给 CoursePlayer 处理。
        val proxy = object : ForwardingPlayer(player) {
            override fun play() {
                CoursePlayer.requestPlay()
            }
            override fun pause() {
                CoursePlayer.requestPause()
            }
            // Controllers may set playWhenReady instead of calling play or pause, so true maps to
            // requestPlay and false to requestPause.
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                if (playWhenReady) {
                    play()
                } else {
                    pause()
                }
            }
        }
        val builder = MediaSession.Builder(this, proxy)
            .setId("sy-course-player")
            .setCallback(CourseSessionControls())
            .setMediaButtonPreferences(listOf(
                CommandButton.Builder(CommandButton.ICON_SKIP_BACK_15)
                    .setDisplayName("后退 15 秒")
                    .setSessionCommand(CourseSessionControls.BACK)
                    .setSlots(CommandButton.SLOT_BACK)
                    .build(),
                CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_30)
                    .setDisplayName("前进 30 秒")
                    .setSessionCommand(CourseSessionControls.FORWARD)
                    .setSlots(CommandButton.SLOT_FORWARD)
                    .build()
            ))
        // Tapping the media notification opens the app's launch intent, when the package has one.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. Request
            // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across connect calls.
            builder.setSessionActivity(PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ))
        }
        val newSession = builder.build()
        addSession(newSession)
        this.session = newSession
    }

    override fun onDestroy() {
        this.session?.release()
        this.session = null
        // This check keeps a newer service instance's reference from being cleared.
        if (current == this) {
            current = null
        }
        super.onDestroy()
    }
}
