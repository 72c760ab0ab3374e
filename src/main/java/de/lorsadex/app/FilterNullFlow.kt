/*
 * Wraps a flow so that its collectors receive only the null emissions.
 */
package de.lorsadex.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterNullFlow(private val source: Flow<String?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call wraps the downstream collector in FilterNullCollector.
        source.collect(FilterNullCollector(collector))
    }
}
