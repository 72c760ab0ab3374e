package de.lorsadex.app.ui

import androidx.compose.runtime.Composable
import de.lorsadex.app.AppViewModel

@Composable
fun AnalysisScreen(viewModel: AppViewModel) {
}
