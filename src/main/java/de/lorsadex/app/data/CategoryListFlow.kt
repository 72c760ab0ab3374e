/*
 * Turns each emitted list of stored category rows into domain categories, so every upstream
 * emission yields exactly one emission here.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.CategoryDefaults
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryListFlow(
    private val upstream: Flow<List<CategoryEntity>>,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        upstream.collect { rows ->
            val categories = rows.map { row -> row.toDomain() }
            // An empty table emits CategoryDefaults.all instead of an empty list.
            collector.emit(categories.ifEmpty { CategoryDefaults.all })
        }
    }
}
