/*
 * Room access to the categories and category_rules tables. Each table has a Flow read that
 * re-emits when the table changes, a one-shot suspend read, and a REPLACE insert. A transactional
 * helper wipes a table and reloads it from a given list.
 */
package de.lorsadex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * Top-level categories (null parentId) sort before child categories, and each group is sorted
     * by name, so every root comes ahead of every child.
     */
    @Query("SELECT * FROM categories ORDER BY CASE WHEN parentId IS NULL THEN 0 ELSE 1 END, name")
    fun observe(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories ORDER BY CASE WHEN parentId IS NULL THEN 0 ELSE 1 END, name")
    suspend fun all(): List<CategoryEntity>

    /**
     * REPLACE means a category whose id is already stored overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(categories: List<CategoryEntity>)

    @Query("SELECT * FROM category_rules")
    fun observeRules(): Flow<List<CategoryRuleEntity>>

    @Query("SELECT * FROM category_rules")
    suspend fun rules(): List<CategoryRuleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRules(rules: List<CategoryRuleEntity>)

    @Query("DELETE FROM categories")
    suspend fun deleteAll()

    @Query("DELETE FROM category_rules")
    suspend fun deleteRules()

    /** Replaces every category with the given ones. */
    @Transaction
    suspend fun replaceAll(categories: List<CategoryEntity>) {
        // Deleting first removes rows that are missing from the new list. Because this runs in a
        // transaction, a failing save also undoes the delete.
        deleteAll()
        save(categories)
    }

    /** Replaces every rule with the given ones. */
    @Transaction
    suspend fun replaceRules(rules: List<CategoryRuleEntity>) {
        deleteRules()
        saveRules(rules)
    }
}
