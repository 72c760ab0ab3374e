package de.lorsadex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.lorsadex.app.data.ReceiptDatabase
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity for each test; every test begins with an empty database. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeDatabase() = resetDatabase()
}

/** The database is a process-wide singleton; Robolectric gives each test new files. */
fun resetDatabase() {
    val field = ReceiptDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as ReceiptDatabase?)?.close()
    field.set(null, null)
}
