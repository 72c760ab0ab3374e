/*
 * Delegates to saveReceipt, forwarding the receipt and addMarket flag unchanged.
 */
package de.lorsadex.app

import de.lorsadex.app.domain.Receipt

suspend fun AppViewModel.saveWithReceipt(receipt: Receipt, addMarket: Boolean) {
    saveReceipt(receipt, addMarket)
}
