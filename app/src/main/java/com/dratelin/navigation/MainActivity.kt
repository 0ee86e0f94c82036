package com.dratelin.navigation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The launcher: hosts the app's navigation graph. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout holds the nav host fragment, R.id.nav_host_fragment, with the graph.
        setContentView(R.layout.activity_main)
    }
}
