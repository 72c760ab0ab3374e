package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Maps a rule key to a category. */
@Entity(tableName = "category_rules")
data class CategoryRuleEntity(@PrimaryKey val key: String, val categoryId: String)
