package de.lorsadex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import de.lorsadex.app.domain.Category

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val parentId: String?,
) {
    /**
     * A null parentId marks a top-level category, which the DAO lists first.
     */
    fun toDomain(): Category = Category(id = id, name = name, parentId = parentId)
}
