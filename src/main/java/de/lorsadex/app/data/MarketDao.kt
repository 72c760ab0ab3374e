/*
 * Room access to the markets table. Reads return only the names in alphabetical order, while each
 * row is identified by its separate key column.
 */
package de.lorsadex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MarketDao {
    @Query("SELECT name FROM markets ORDER BY name")
    fun observe(): Flow<List<String>>

    @Query("SELECT name FROM markets ORDER BY name")
    suspend fun all(): List<String>

    /**
     * IGNORE means inserting a key that already exists leaves the stored row and its name
     * unchanged and raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(market: MarketEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(markets: List<MarketEntity>)

    @Query("DELETE FROM markets")
    suspend fun deleteAll()

    /** Replaces every market with the given ones. */
    @Transaction
    suspend fun replaceAll(markets: List<MarketEntity>) {
        // Within one transaction the table is emptied and then refilled. If the list holds a key
        // twice, the first occurrence wins.
        deleteAll()
        insert(markets)
    }
}
