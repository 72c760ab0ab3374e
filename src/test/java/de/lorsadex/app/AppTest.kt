package de.lorsadex.app

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.lorsadex.app.data.ReceiptDatabase
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity for each test; every test begins with an empty database. */
abstract class AppTest : UiTest() {
    override val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshProcess).around(compose)

    override val viewModel: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /** Answers the picker that the last click opened with the given URI. */
    fun answerPicker(uri: Uri) {
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** Finds, clicks and types as a user would, and waits for the app's background work. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class UiTest {
    abstract val compose: ComposeTestRule
    abstract val viewModel: AppViewModel

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring).also { runCatching { it.performScrollTo() } }

    fun click(text: String, substring: Boolean = false) {
        node(text, substring).performClick()
        compose.waitForIdle()
    }

    /** Chooses an entry of the open dropdown menu. */
    fun pick(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        node(label).performTextClearance()
        node(label).performTextInput(text)
    }

    /** Waits while the app's main thread goes on with its queued work (Robolectric holds it otherwise). */
    fun waitUntil(timeout: Long = 120_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
    }

    /** Waits until the stored draft has been looked at and no task runs any more. */
    fun waitIdle() = waitUntil { viewModel.draftLoaded.value && viewModel.busy.value == null }
}

/**
 * Robolectric gives each test a new application and new files, but process-wide singletons stay:
 * the database and the view model factory (which holds the first test's application).
 */
object FreshProcess : ExternalResource() {
    public override fun before() {
        // Robolectric's native runtime looks the NIO buffer classes up on the thread that first
        // needs them; on the app's background threads that lookup at times failed and aborted the
        // JVM. So the classes are loaded, and the runtime started, here on the main thread.
        listOf(ByteBuffer.allocate(1), CharBuffer.allocate(1), DoubleBuffer.allocate(1), FloatBuffer.allocate(1), IntBuffer.allocate(1), LongBuffer.allocate(1), ShortBuffer.allocate(1))
        SQLiteDatabase.create(null).close()
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { copyPixelsToBuffer(ByteBuffer.allocate(4)) }.recycle()
        val database = ReceiptDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (database.get(null) as ReceiptDatabase?)?.close()
        database.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
