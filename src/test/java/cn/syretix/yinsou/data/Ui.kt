/*
 * Test helpers that drive the Compose screen without a compose test rule. launchApp binds the
 * playback service, grants notifications, launches MainActivity and runs a block with a Ui on the
 * main thread. Ui finds the Compose root view in the window, walks the unmerged semantics tree to
 * read texts and find nodes, and taps a node by invoking its OnClick action. The service is
 * destroyed in finally, so a failing block still frees it.
 */
package cn.syretix.yinsou.data

import android.Manifest.permission.POST_NOTIFICATIONS
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import cn.syretix.yinsou.MainActivity
import cn.syretix.yinsou.bindPlaybackService
import cn.syretix.yinsou.player.PlaybackService
import cn.syretix.yinsou.waitUntil
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock moving, until [cond] holds. */
fun step(cond: () -> Boolean) = waitUntil(clockStepMs = 50, condition = cond)

/** Starts the app as Android does (YinsouApp, then MainActivity) and runs [block] on its screen. */
fun launchApp(block: Ui.() -> Unit) {
    val playback = bindPlaybackService()
    shadowOf(playback.application).grantPermissions(POST_NOTIFICATIONS) // answered at an earlier start
    try {
        ActivityScenario.launch(MainActivity::class.java).use { sc -> sc.onActivity { Ui(it, playback).block() } }
    } finally {
        playback.onDestroy() // its MediaSession id must be free for the next test
    }
}

/** Reads and taps the semantics tree from inside ActivityScenario.onActivity, on the main thread. */
@OptIn(ExperimentalComposeUiApi::class)
class Ui(val activity: ComponentActivity, val playback: PlaybackService) {
    /**
     * Depth-first search for the first view that is a Compose test root; it returns null if the
     * window has none, which nodes() turns into an exception.
     */
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }
    /**
     * Flattens the tree in pre-order, so texts() returns them in the order the semantics tree
     * holds them.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    /**
     * A node's text list is joined into one string. Nodes without text give null and are skipped
     * by texts().
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
    /**
     * Layout is forced before reading, so changes made by the last action are in the tree.
     */
    private fun nodes() = root(activity.window.decorView)!!.run { measureAndLayoutForTest(); all(semanticsOwner.unmergedRootSemanticsNode) }

    fun texts() = nodes().mapNotNull { text(it) }
    fun await(t: String) = step { t in texts() }
    /**
     * Matches the whole text exactly and takes the first such node; it throws if there is none.
     */
    fun click(t: String) = tap(nodes().first { text(it) == t })
    /**
     * Takes the first toggleable node at or after the labelled node in tree order, so the switch
     * must come after its label.
     */
    fun toggle(t: String) = tap(nodes().dropWhile { text(it) != t }.first { SemanticsProperties.ToggleableState in it.config })
    fun type(s: String) = nodes().first { SetText in it.config }.config[SetText].action!!(AnnotatedString(s))

    private fun tap(node: SemanticsNode) {
        var n = node
        // A text node is often a child of the clickable element, so the search climbs parents
        // until one has OnClick; reaching the root without one throws.
        while (OnClick !in n.config) n = n.parent!!
        n.config[OnClick].action!!()
        // Advancing the clock 50 ms lets the tap's effects run before the next query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
