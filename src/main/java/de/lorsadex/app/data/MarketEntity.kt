package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key is the identity, not the name, so two rows may share a display name.
 */
@Entity(tableName = "markets")
data class MarketEntity(@PrimaryKey val key: String, val name: String)
