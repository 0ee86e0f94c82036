/*
 * openWebView starts WebViewActivity with the URL and title as extras, and that activity shows the
 * page in a WebView filling its content.
 */
package com.dratelin.core.utils.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Opens [url] in the app's own web view, under [title]. */
fun openWebView(url: String, context: Context, title: String?) = context.startActivity(
    Intent(context, WebViewActivity::class.java).putExtra("url", url).putExtra("title", title)
)

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra gives a null activity title.
        title = intent.getStringExtra("title")
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url").orEmpty()) })
    }
}
