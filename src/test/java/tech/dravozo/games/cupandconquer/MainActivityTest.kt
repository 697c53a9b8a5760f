/*
 * Robolectric tests that launch MainActivity and check its full-screen WebView: the page it loads,
 * its settings, how its client serves assets and blocks navigation, back handling that asks page
 * JavaScript first, re-hiding of the system bars on focus, and lifecycle forwarding. JUnit builds
 * a new instance for each test, so the field initializers give each one a freshly set-up activity.
 */
package tech.dravozo.games.cupandconquer

import android.net.Uri
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The manifest opt-in that Debian's aapt cannot package; without it Android drops the back callback.
    init { ShadowApplication.setEnableOnBackInvokedCallback(true) }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The game view is taken to be the first child of android.R.id.content, and the cast fails if
     * anything else sits there.
     */
    private val game = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val client = shadowOf(game).webViewClient

    /**
     * A main-frame GET request with no headers, so the client's callbacks can be called directly
     * with any URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchShowsTheGamePageInALockedDownWebView() {
        assertEquals("https://game.invalid/index.html", shadowOf(game).lastLoadedUrl)
        assertEquals(0xFF061720.toInt(), shadowOf(game).backgroundColor)
        game.settings.apply {
            assertTrue(javaScriptEnabled && domStorageEnabled && blockNetworkLoads)
            assertFalse(allowFileAccess || allowContentAccess)
        }
    }

    @Test
    fun servesTopLevelAssetsOfTheGameOriginOnly() {
        val page = client.shouldInterceptRequest(game, request("https://game.invalid/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().toList(), page.data.readBytes().toList())
        // Each case must get a 404. They cover the wrong scheme, the wrong host, a nested path
        // even where an asset exists, and a missing top-level file.
        for (url in listOf(
            "http://game.invalid/index.html",
            "https://other.invalid/index.html",
            "https://game.invalid/images/android-logo-mask.png", // a framework asset that exists
            "https://game.invalid/missing.js",
        )) {
            val missing = client.shouldInterceptRequest(game, request(url))!!
            assertEquals(url, 404, missing.statusCode)
            assertEquals(url, "Missing", missing.reasonPhrase)
        }
    }

    @Test
    fun blocksEveryNavigation() {
        assertTrue(client.shouldOverrideUrlLoading(game, request("https://game.invalid/index.html")))
    }

    @Test
    fun backLetsThePageClaimItFirst() {
        val gameBack = "window.gameBack && window.gameBack()"
        // The topmost dispatcher callback is the path a system back gesture takes.
        activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback!!.onBackInvoked()
        assertEquals(gameBack, shadowOf(game).lastEvaluatedJavascript)
        // A "true" result means the page claimed the press, so the task must stay in front.
        shadowOf(game).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // The assertions that follow can then only pass if the second press evaluates gameBack
        // again.
        game.evaluateJavascript("", null) // forget the callback the first press left
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(gameBack, shadowOf(game).lastEvaluatedJavascript)
        // "null" is what the expression yields when window.gameBack is undefined, so the press is
        // unclaimed and the task moves back.
        shadowOf(game).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun regainedFocusHidesTheSystemBarsAgain() {
        val bars = activity.window.insetsController!!
        bars.show(WindowInsets.Type.systemBars())
        // Losing focus must leave the bars visible. Only regaining focus hides them again.
        controller.windowFocusChanged(false)
        assertEquals(WindowInsets.Type.systemBars(), bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
        controller.windowFocusChanged(true)
        assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.systemBars())
    }

    @Test
    fun lifecycleReachesThePageAndTheWebView() {
        assertTrue(shadowOf(game).wasOnResumeCalled())
        // Pausing must reach both the page's pauseGame hook and the WebView itself.
        controller.pause()
        assertEquals("window.pauseGame && window.pauseGame()", shadowOf(game).lastEvaluatedJavascript)
        assertTrue(shadowOf(game).wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(shadowOf(game).wasDestroyCalled())
    }
}
