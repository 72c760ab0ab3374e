package de.lorsadex.app.data

/** A single cell value with its formatting flags. */
internal data class Cell(
    val value: String,
    val numeric: Boolean = false,
    val currency: Boolean = false,
    val fuelPrice: Boolean = false,
)
