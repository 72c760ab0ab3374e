/*
 * Maps each upstream list of stored receipts to domain receipts, one emitted list per upstream
 * list.
 */
package de.lorsadex.app.data

import de.lorsadex.app.domain.Receipt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiptListFlow(
    private val upstream: Flow<List<StoredReceipt>>,
) : Flow<List<Receipt>> {
    override suspend fun collect(collector: FlowCollector<List<Receipt>>) {
        // An empty upstream list passes through as an empty list, with no defaults substituted.
        upstream.collect { rows -> collector.emit(rows.map { row -> row.toDomain() }) }
    }
}
