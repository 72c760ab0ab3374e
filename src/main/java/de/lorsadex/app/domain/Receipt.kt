package de.lorsadex.app.domain

import java.time.LocalDate
import java.util.UUID

data class Receipt(
    val id: String = UUID.randomUUID().toString(),
    val market: String = "",
    val date: String = LocalDate.now().toString(),
    val lines: List<ReceiptLine> = emptyList(),
    /** Bon-Endsumme, falls auf dem Bon ausgewiesen. */
    val declaredTotalCents: Long? = null,
    val imagePath: String? = null,
    val rawText: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    /** Bon wurde vom Nutzer geprüft und bestätigt. */
    val confirmed: Boolean = false,
    /** Dokumentierter Netto-Betrag; null = im Bon nicht ausgewiesen. */
    val netTotalCents: Long? = null,
    /** Dokumentierte MwSt; null = nicht separat ausgewiesen. */
    val vatTotalCents: Long? = null,
    val additionalImagePaths: List<String> = emptyList(),
    val editorFields: Map<String, String> = emptyMap()
) {
    /**
     * The main image comes first; repeated paths are dropped in order.
     */
    val allImagePaths: List<String> get() = (listOfNotNull(imagePath) + additionalImagePaths).distinct()

    val hasKnownTotal: Boolean get() = lines.any { it.amountKnown }

    /**
     * A receipt with no lines also counts as incomplete.
     */
    val hasIncompleteTotal: Boolean get() = lines.isEmpty() || lines.any { !it.amountKnown }

    /** Summe der bekannten Posten; offene Beträge werden nicht als 0,00 interpretiert. */
    val totalCents: Long get() = lines.filter { it.amountKnown }.sumOf { it.totalCents }

    /**
     * Known line sums minus the declared total, e.g. 1250 - 1200 = 50; null without a declared
     * total. Open amounts are left out, so a gap can come from them.
     */
    val differenceCents: Long? get() = declaredTotalCents?.let { totalCents - it }

    /**
     * Only ITEM lines count, and their quantities are summed as Double.
     */
    val itemCount: Double get() = lines.filter { it.kind == LineKind.ITEM }.sumOf { it.quantity }
}
