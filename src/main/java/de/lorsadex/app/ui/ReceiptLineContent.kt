/*
 * Renders one receipt line as a horizontal row. The row holds a rounded icon badge chosen from the
 * line's fuel flag and kind, then a text column with the name, subtitle and category name, then
 * the total or a placeholder, then a trailing chevron. It keeps no state of its own, so every
 * recomposition draws only from `line` and `categories`.
 */
package de.lorsadex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Recycling
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lorsadex.app.domain.Category
import de.lorsadex.app.domain.LineKind
import de.lorsadex.app.domain.Money
import de.lorsadex.app.domain.ReceiptLine

/**
 * `categories` is only passed on to `categoryDisplayName` to turn `line.categoryId` into a label.
 */
@Composable
fun ReceiptLineContent(
    line: ReceiptLine,
    categories: List<Category>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is fixed at 37dp. ITEM lines get `Sage` as their background, and every other
        // kind gets `Orange` at 16% alpha.
        Box(
            modifier = Modifier
                .size(37.dp)
                .background(
                    if (line.kind == LineKind.ITEM) Sage else Orange.copy(alpha = 0.16f),
                    RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative (`contentDescription` is null), so screen readers rely on the
            // texts in the column.
            Icon(
                imageVector = when {
                    // The fuel check comes first, so a fuel line shows the pump icon whatever its
                    // kind. For example, an ITEM fuel line gets the pump, not the bag. Kinds not
                    // listed fall through to `LocalOffer`.
                    line.isFuel -> Icons.Outlined.LocalGasStation
                    line.kind == LineKind.ITEM -> Icons.Outlined.ShoppingBag
                    line.kind == LineKind.DEPOSIT -> Icons.Outlined.Recycling
                    line.kind == LineKind.CHARGE -> Icons.Outlined.AddCircleOutline
                    else -> Icons.Outlined.LocalOffer
                },
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = Pine,
            )
        }
        // `weight(1f)` gives this column the width left after the badge, amount and chevron, which
        // keep their own sizes.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
        ) {
            Text(line.name, style = MaterialTheme.typography.titleSmall)
            Text(
                line.receiptLineSubtitle(),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
            )
            Text(
                text = categoryDisplayName(line.categoryId, categories),
                style = MaterialTheme.typography.bodySmall,
                color = Pine,
            )
        }
        // When `amountKnown` is false, `totalCents` is not formatted at all, and "Nicht erkannt"
        // is shown instead.
        Text(
            if (line.amountKnown) Money.format(line.totalCents) else "Nicht erkannt",
            style = MaterialTheme.typography.titleSmall,
        )
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Muted,
        )
    }
}
