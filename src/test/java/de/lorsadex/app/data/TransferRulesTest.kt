/*
 * Tests backup and export rules in the Android test environment: the backup JSON must refuse
 * foreign, unsupported or duplicated data, a ZIP restore whose photos don't match their references
 * must fail without changing stored receipts or images, and CSV export must quote its fields.
 */
package de.lorsadex.app.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.lorsadex.app.FreshProcess
import de.lorsadex.app.domain.Receipt
import de.lorsadex.app.domain.ReceiptLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TransferRulesTest {
    @get:Rule
    val fresh = FreshProcess

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The double quotes in the market name exercise CSV quoting.
     */
    private val receipt = Receipt(id = "r1", market = "Kiosk \"Ecke\"", date = "2024-01-02", lines = listOf(ReceiptLine(name = "Zeitung", totalCents = 250, unitPriceCents = 250)))

    /**
     * Expects an IllegalArgumentException and returns its message, so the German refusal texts are
     * compared word for word.
     */
    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun backupJsonRefusesForeignData() {
        val json = BackupJson.encode(DataSnapshot(listOf(receipt), listOf("Kiosk")), emptyMap())
        // Each check decodes a fresh copy parsed from the encoded text, so one check's edit does
        // not leak into the next.
        assertEquals(listOf("r1"), BackupJson.decode(JSONObject(json.toString())).receipts.map { it.id })
        assertEquals("Dies ist keine Lorsadex-Sicherung.", message { BackupJson.decode(JSONObject(json.toString()).put("format", "x")) })
        assertEquals("Diese Sicherungsversion wird noch nicht unterstützt.", message { BackupJson.decode(JSONObject(json.toString()).put("version", 6)) })
        // Appends the first receipt again, giving two entries with the ID r1.
        val twice = JSONObject(json.toString()).apply { getJSONArray("receipts").put(getJSONArray("receipts").get(0)) }
        assertEquals("Doppelte Beleg-IDs in der Sicherung.", message { BackupJson.decode(twice) })
    }

    @Test
    fun restoreRefusesPhotosThatDoNotMatchTheirReferences() = runBlocking {
        val repository = ReceiptRepository(context)
        // r1 is stored first so the test can see that a failed restore leaves it alone.
        repository.save(receipt)
        // The backup refers to photos/a.jpg while the ZIP below holds only photos/b.jpg.
        val data = BackupJson.encode(DataSnapshot(listOf(receipt.copy(id = "r2", imagePath = "photos/a.jpg")), emptyList()), mapOf("photos/a.jpg" to "photos/a.jpg"))
        val zip = File(context.cacheDir, "falsch.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("data.json")); out.write(data.toString().toByteArray()); out.closeEntry()
            out.putNextEntry(ZipEntry("photos/b.jpg")); out.write(byteArrayOf(1, 2, 3)); out.closeEntry()
        }
        // The failure is caught rather than thrown so the stored state can be checked afterwards.
        val error = runCatching { DataTransfer(repository, context).restore(Uri.fromFile(zip)) }.exceptionOrNull()
        assertEquals("Die Fotodateien und Fotoreferenzen der Sicherung stimmen nicht überein.", error?.message)
        // Only r1 remains and no photo file was written; the image folder may be missing or empty.
        assertEquals(listOf("r1"), repository.receipts.first().map { it.id })
        assertTrue(repository.imageDirectory.listFiles().isNullOrEmpty())
    }

    @Test
    fun csvQuotesSeparatorsAndQuotes() {
        val out = ByteArrayOutputStream()
        TabularExport.csv(out, listOf(receipt), emptyList())
        val row = out.toString(Charsets.UTF_8.name()).lines()[1]
        // Semicolons separate fields, amounts use a decimal comma, the market is quoted with its
        // inner quotes doubled, and absent values stay empty; row 0 is the header.
        assertEquals("2024-01-02;\"Kiosk \"\"Ecke\"\"\";2,50;;;;Zeitung;1;2,50;2,50;Artikel;Sonstiges;", row)
    }
}
