/*
 * Checks that an unsaved draft outlives the end of the activity and its view model. Each test
 * launches MainActivity itself through ActivityScenario under an empty compose rule, with
 * FreshProcess outside the compose rule in the chain. restart closes the scenario and launches it
 * again, and the draft is watched on disk as belegbox-draft.json in filesDir.
 */
package de.lorsadex.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain

class DraftRestartTest : UiTest() {
    override val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshProcess).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Looked up on every access, because each restart brings a new activity and view model.
     * onActivity runs the block before it returns, so model is set when it is read.
     */
    override val viewModel: AppViewModel
        get() {
            lateinit var model: AppViewModel
            scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            return model
        }
    private val draftFile get() = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "belegbox-draft.json")

    /** Ends the app (activity and view model) and starts it again. */
    private fun restart() {
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitIdle()
    }

    @Test
    fun draftSurvivesARestart() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitIdle()
        click("Neuer Beleg von Hand")
        type("Markt", "Bäckerei Korn")
        type("Kaufdatum (JJJJ-MM-TT)", "2024-05-0")
        // The draft is written to disk asynchronously. Waiting until the half-typed date appears
        // in the file makes sure the restart finds it.
        waitUntil { draftFile.isFile && draftFile.readText().contains("\"2024-05-0\"") }

        restart()
        click("Entwurf fortsetzen")
        waitIdle()
        assertEquals("Bäckerei Korn", viewModel.draft.value!!.market)
        node("2024-05-0").assertExists()

        restart()
        // Discarding must remove the file as well, so the restart after it offers no draft.
        click("Entwurf verwerfen")
        waitIdle()
        waitGone("Entwurf fortsetzen")
        assertFalse(draftFile.exists())
        restart()
        node("Neuer Beleg von Hand").assertExists()
        waitGone("Entwurf fortsetzen")
        scenario.close()
    }

    @Test
    fun openPdfResumesAtItsPage() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitIdle()
        val file = pdf(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, PdfImportTest.RECEIPT_PAGE, PdfImportTest.SECOND_PAGE)
        viewModel.importPdf(Uri.fromFile(file))
        waitIdle()
        click("Speichern")
        // Saving page 1 moves the draft on to page 2. After the restart, the resumed draft must
        // still be on page 2 and show its line.
        waitFor("Mehrere einzelne Belege · Seite 2 / 2 · 1 gespeichert · 0 übersprungen")
        waitIdle()

        restart()
        click("Entwurf fortsetzen")
        waitIdle()
        node("Mehrere einzelne Belege · Seite 2 / 2 · 1 gespeichert · 0 übersprungen").assertExists()
        node("Kaffee").assertExists()
        scenario.close()
    }
}
