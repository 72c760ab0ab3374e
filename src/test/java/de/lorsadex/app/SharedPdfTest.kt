/*
 * Checks PDFs that reach the app from outside: one sent with ACTION_SEND at launch, and one opened
 * with ACTION_VIEW while the activity runs. Robolectric's ActivityController builds the activity,
 * so the intent can be set before setup. The content URIs are served through the shadow content
 * resolver.
 */
package de.lorsadex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class SharedPdfTest : UiTest() {
    override val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshProcess).around(compose)

    private lateinit var app: ActivityController<MainActivity>
    override val viewModel: AppViewModel get() = ViewModelProvider(app.get())[AppViewModel::class.java]

    /**
     * Writes a one-page PDF into its own cache subfolder and registers its stream under a content
     * URI of the given name.
     */
    private fun shared(name: String, page: List<String>): Uri {
        val activity = app.get()
        val uri = Uri.parse("content://de.example.files/$name.pdf")
        val file = pdf(File(activity.cacheDir, name).apply { mkdirs() }, page)
        shadowOf(activity.contentResolver).registerInputStream(uri, file.inputStream())
        return uri
    }

    @Test
    fun sharedPdfIsImported() {
        app = Robolectric.buildActivity(MainActivity::class.java)
        val sent = shared("gesendet", PdfImportTest.RECEIPT_PAGE)
        // The intent is set after build and before setup, so the activity already has it when it
        // is created.
        app.get().intent = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, sent)
        app.setup()
        waitIdle()
        node("Mehrere einzelne Belege · Seite 1 / 1 · 0 gespeichert · 0 übersprungen").assertExists()
        node("Milch").assertExists()
        click("Prüfung beenden")
        waitFor("PDF-Import beendet", substring = true)

        // newIntent hands a second PDF to the activity that is already running; the review then
        // shows its line.
        app.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(shared("geoeffnet", PdfImportTest.SECOND_PAGE), "application/pdf"))
        waitIdle()
        node("Kaffee").assertExists()
        app.pause().stop().destroy()
    }
}
