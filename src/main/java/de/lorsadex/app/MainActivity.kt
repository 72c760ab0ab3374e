package de.lorsadex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import de.lorsadex.app.ui.AppScreen
import de.lorsadex.app.ui.AppTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The automatic check runs once per start, not again after a rotation; UpdatePolicy decides
        // whether it is due.
        if (savedInstanceState == null) {
            viewModel.updater.check()
            openSharedPdf(intent)
        }
        setContent { AppTheme { AppScreen(viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openSharedPdf(intent)
    }

    /** A PDF shared to the app or opened with it is imported one receipt per page. */
    private fun openSharedPdf(intent: Intent?) {
        val uri = PdfShareIntent.uri(intent) ?: return
        lifecycleScope.launch {
            viewModel.draftLoaded.first { it }
            viewModel.importPdf(uri)
        }
    }
}
