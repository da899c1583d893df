/*
 * Hosts the whole Compose UI: on creation it shows App inside MaterialTheme, with the
 * activity-scoped MainViewModel from viewModel(), which outlives configuration changes.
 */
package com.calrelio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrelio.app.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { App(viewModel()) } }
    }
}
