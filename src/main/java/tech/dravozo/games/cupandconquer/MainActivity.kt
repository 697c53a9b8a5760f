/*
 * Runs the game in a full-screen WebView whose pages come only from the app's bundled assets.
 * onCreate sets up the WebView, installs a client that serves every request for one fixed origin
 * from the top level of the assets folder and blocks navigation, then loads index.html. Back
 * presses from both the Android 13 callback and the legacy override go through back(), so page
 * script can claim them first. Lifecycle callbacks forward pause, resume and destroy to the
 * WebView, and focus changes hide the system bars again.
 */
package tech.dravozo.games.cupandconquer

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.window.OnBackInvokedDispatcher

import java.io.IOException

class MainActivity : Activity() {
    private lateinit var game: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        game = WebView(this)
        setContentView(game)
        game.setBackgroundColor(0xFF061720.toInt())
        game.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
        }
        game.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url
                val path = (url.path ?: "").removePrefix("/")
                // Requests outside the fixed https origin get a 404 response rather than null, so
                // they are never passed on to load normally.
                if (url.scheme != "https" || url.host != "game.invalid" || path.contains('/')) {
                    return WebResourceResponse(
                        "text/plain",
                        null,
                        404,
                        "Missing",
                        emptyMap(),
                        null,
                    )
                }
                // The file extension picks the MIME type. A name with no dot uses the whole path
                // as the extension and falls through to text/plain.
                val type = when (path.substringAfterLast('.')) {
                    "html" -> "text/html"
                    "js" -> "application/javascript"
                    "css" -> "text/css"
                    "webp" -> "image/webp"
                    "woff2" -> "font/woff2"
                    else -> "text/plain"
                }
                // If the asset is missing, assets.open throws IOException, which becomes the same
                // 404 as a rejected URL.
                return try {
                    WebResourceResponse(type, null, assets.open(path))
                } catch (error: IOException) {
                    WebResourceResponse("text/plain", null, 404, "Missing", emptyMap(), null)
                }
            }

            // Returning true cancels every navigation, so links cannot replace the loaded page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true
        }
        game.loadUrl("https://game.invalid/index.html")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        }
    }

    /**
     * The callback gets the expression's result as JSON, so only a literal true counts as handled.
     * If gameBack is undefined, the result is "null" and the task moves to the background.
     */
    private fun back() {
        // Let the game handle back first; send the app to the background if it doesn't.
        game.evaluateJavascript("window.gameBack && window.gameBack()") { handled ->
            if (handled != "true") moveTaskToBack(true)
        }
    }

    @Deprecated("Legacy Android back navigation")
    override fun onBackPressed() = back()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again each time the window regains focus, because a swipe or a
        // dialog may have revealed them.
        if (!hasFocus) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            return
        }
        window.insetsController?.apply {
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsets.Type.systemBars())
        }
    }

    override fun onPause() {
        // The page is asked to pause before the WebView itself is paused.
        game.evaluateJavascript("window.pauseGame && window.pauseGame()", null)
        game.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        game.onResume()
    }

    override fun onDestroy() {
        game.destroy()
        super.onDestroy()
    }
}
