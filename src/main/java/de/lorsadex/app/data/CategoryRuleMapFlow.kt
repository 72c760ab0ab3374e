/*
 * Turns each emitted list of rule rows into a map from rule key to category id, one map per
 * emission.
 */
package de.lorsadex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryRuleMapFlow(
    private val upstream: Flow<List<CategoryRuleEntity>>,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // With duplicate keys the last row wins: rows (a, x) then (a, y) give a to y.
        upstream.collect { rows -> collector.emit(rows.associate { row -> row.key to row.categoryId }) }
    }
}
