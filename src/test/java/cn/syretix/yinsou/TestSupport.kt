/*
 * Shared Robolectric helpers: a once-per-JVM launcher for the external test servers, a loop that
 * drives the main looper until a condition holds, and a manual bind of PlaybackService.
 * StandIns.start is synchronized and guarded by a flag, so repeated or concurrent calls run the
 * script at most once after it succeeds. A failed run throws and leaves the flag false, so the
 * next call tries again.
 */
package cn.syretix.yinsou

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import cn.syretix.yinsou.player.PlaybackService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in servers once per JVM; stubs/start-standins.sh skips any already answering. */
object StandIns {
    /** The music-dl stand-in, named through the test JVM's hosts file (the settings refuse loopback names). */
    const val SERVER = "http://music-dl.lan:27180"
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        // The script's directory argument comes from the standins.dir system property. The child
        // process shares the test's standard output and error, and only its exit code decides
        // success.
        val code = ProcessBuilder("bash", "stubs/start-standins.sh", System.getProperty("standins.dir"))
            .inheritIO().start().waitFor()
        check(code == 0) { "stand-ins did not start" }
        started = true
    }
}

/** Idles the main looper until [condition] holds; with [clockStepMs] > 0 its clock moves that much each round. */
fun waitUntil(timeoutMs: Long = 20_000, clockStepMs: Long = 0, condition: () -> Boolean) {
    // The timeout is wall-clock time, not looper time. Each round also sleeps 20 ms, so a 20000 ms
    // timeout allows at most about 1000 rounds; with clockStepMs 50 that moves the fake clock by
    // at most about 50 s.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        val looper = shadowOf(Looper.getMainLooper())
        if (clockStepMs > 0) looper.idleFor(Duration.ofMillis(clockStepMs)) else looper.idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met within $timeoutMs ms")
}

/** The host's part of binding PlaybackService, which Robolectric doesn't do by itself. */
fun bindPlaybackService(): PlaybackService {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    val name = ComponentName(app, PlaybackService::class.java)
    // onBind receives the media session service action with the component set. The returned binder
    // is then registered, so later bindService calls for that component get this instance.
    val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
    shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
    return service
}
