/*
 * Opens a page in a full-screen WebView under a caller-given title. Callers go through
 * startActivity, which packs the url and title into the extras that onCreate reads back.
 */
package com.gl.doutu.activity.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Shows a page, such as the user protocol, with its title in the action bar. */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        // startActivity always supplies both extras; opening this activity without a "url" extra
        // makes the !! throw.
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url")!!) })
    }

    companion object {
        fun startActivity(context: Context, url: String, title: String) {
            context.startActivity(Intent(context, WebActivity::class.java)
                    .putExtra("url", url).putExtra("title", title))
        }
    }
}
