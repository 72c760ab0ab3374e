package de.lorsadex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorsadex.app.AppViewModel

private val tabs = listOf("Belege", "Auswertung", "Einstellungen")

/** The first screen: receipts, analysis and settings as tabs; the editor while a draft is open. */
@Composable
fun AppScreen(viewModel: AppViewModel) {
    val draft by viewModel.draft.collectAsState()
    val busy by viewModel.busy.collectAsState()
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var tab by rememberSaveable { mutableStateOf(0) }
    LaunchedEffect(viewModel) { viewModel.messages.collect { message = it } }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            if (draft == null) {
                TabRow(selectedTabIndex = tab) {
                    tabs.forEachIndexed { index, title ->
                        Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                busy?.let { label ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Pine)
                        Text(label, color = Pine)
                    }
                }
                message?.let { text ->
                    AppCard {
                        Text(text)
                        TextButton(onClick = { message = null }) { Text("OK") }
                    }
                }
                val current = draft
                when {
                    current != null -> EditorScreen(viewModel, current)
                    tab == 0 -> ReceiptsScreen(viewModel)
                    tab == 1 -> AnalysisScreen(viewModel)
                    else -> SettingsScreen(viewModel)
                }
            }
        }
    }
}
