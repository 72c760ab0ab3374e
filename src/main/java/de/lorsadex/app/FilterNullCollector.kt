package de.lorsadex.app

import kotlinx.coroutines.flow.FlowCollector

/** Passes on only null values, i.e. the moments when nothing is busy any more. */
class FilterNullCollector(private val collector: FlowCollector<String?>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Non-null values are dropped; every null is forwarded, repeated ones included.
        if (value == null) collector.emit(value)
    }
}
