package de.lorsadex.app

enum class ReceiptOcrStatus {
    /** The text is blank. */
    NO_TEXT,

    /** Text was found, but no line amount or printed total could be parsed. */
    TEXT_NOT_IMPORTED,

    /**
     * At least one line amount or printed total parsed.
     */
    IMPORTABLE,
}
