/*
 * Defines the Room database stored in lorsadex.db at schema version 4, covering five entity tables
 * with one DAO each for receipts, markets and categories. get hands out a single process-wide
 * instance. Older files are migrated one step at a time, 1→2, 2→3, 3→4, and Room applies the steps
 * in a chain. Default categories are inserted both by the 2→3 migration and on every open.
 */
package de.lorsadex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import de.lorsadex.app.domain.CategoryDefaults

@Database(
    entities = [ReceiptEntity::class, ReceiptLineEntity::class, MarketEntity::class, CategoryEntity::class, CategoryRuleEntity::class],
    version = 4,
    exportSchema = true,
)
abstract class ReceiptDatabase : RoomDatabase() {
    abstract fun receipts(): ReceiptDao
    abstract fun markets(): MarketDao
    abstract fun categories(): CategoryDao

    companion object {
        @Volatile private var instance: ReceiptDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing lines get isFuel 0, and their unitPriceMillis stays NULL.
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN isFuel INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN unitPriceMillis INTEGER")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE receipts ADD COLUMN netTotalCents INTEGER")
                db.execSQL("ALTER TABLE receipts ADD COLUMN vatTotalCents INTEGER")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN categoryId TEXT")
                // CREATE TABLE IF NOT EXISTS makes a rerun harmless. These column definitions must
                // match what Room derives from the entities, or schema validation after the
                // migration fails. In the next statement key is backtick-quoted because KEY is an
                // SQLite keyword.
                db.execSQL("CREATE TABLE IF NOT EXISTS categories (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, parentId TEXT)")
                db.execSQL("CREATE TABLE IF NOT EXISTS category_rules (`key` TEXT NOT NULL PRIMARY KEY, categoryId TEXT NOT NULL)")
                seedCategories(db)
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing receipts get the text [] for additionalImagePaths, and every existing
                // line is marked with amount, quantity and unit price known (1).
                db.execSQL("ALTER TABLE receipts ADD COLUMN additionalImagePaths TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN amountKnown INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN quantityKnown INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN unitPriceKnown INTEGER NOT NULL DEFAULT 1")
            }
        }

        private fun seedCategories(db: SupportSQLiteDatabase) {
            // INSERT OR IGNORE skips ids that are already stored, so an existing category keeps
            // its current name and parent. A null parentId is bound as SQL NULL.
            CategoryDefaults.all.forEach { c ->
                db.execSQL(
                    "INSERT OR IGNORE INTO categories (id, name, parentId) VALUES (?, ?, ?)",
                    arrayOf(c.id, c.name, c.parentId),
                )
            }
        }

        /**
         * Double-checked locking: the fast path returns without locking, and the second check
         * inside the lock makes sure two racing threads build only one database.
         * applicationContext keeps the singleton from holding onto a shorter-lived context.
         */
        fun get(context: Context): ReceiptDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ReceiptDatabase::class.java, "lorsadex.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .addCallback(object : Callback() {
                    // Idempotent (INSERT OR IGNORE): adds any missing default category on every open.
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        seedCategories(db)
                    }
                })
                .build()
                .also { instance = it }
        }
    }
}
