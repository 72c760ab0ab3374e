/*
 * Room access to the receipts and receipt_lines tables. Reads return StoredReceipt values, newest
 * purchase first. Writes insert a receipt and its lines in separate calls, and deletes target one
 * receipt's lines, one receipt, legacy-keyed imports, or everything.
 */
package de.lorsadex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceiptDao {
    @Transaction
    @Query("SELECT * FROM receipts ORDER BY purchaseDate DESC, createdAt DESC")
    fun observe(): Flow<List<StoredReceipt>>

    @Transaction
    @Query("SELECT * FROM receipts ORDER BY purchaseDate DESC, createdAt DESC")
    suspend fun all(): List<StoredReceipt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(receipt: ReceiptEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLines(lines: List<ReceiptLineEntity>)

    @Query("DELETE FROM receipt_lines WHERE receiptId = :id")
    suspend fun deleteLines(id: String)

    @Query("DELETE FROM receipts WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Matches every receipt whose importKey begins with legacy-. A null importKey never matches
     * LIKE.
     */
    @Query("DELETE FROM receipts WHERE importKey LIKE 'legacy-%'")
    suspend fun deleteDemo()

    @Query("SELECT EXISTS(SELECT 1 FROM receipts WHERE id = :id)")
    suspend fun exists(id: String): Boolean

    @Query("DELETE FROM receipts")
    suspend fun deleteAll()

    @Query("DELETE FROM receipt_lines")
    suspend fun deleteAllLines()

    /** Replaces every receipt and line with the given ones. */
    @Transaction
    suspend fun replaceAll(receipts: List<ReceiptEntity>, lines: List<ReceiptLineEntity>) {
        // Lines are cleared before their receipts, and receipts are inserted before lines. If any
        // step throws, the whole sequence rolls back.
        deleteAllLines()
        deleteAll()
        receipts.forEach { insert(it) }
        insertLines(lines)
    }
}
