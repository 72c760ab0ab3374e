/*
 * Feeds recognised receipt text into the parsers and checks market, date, totals and each line's
 * quantity, prices, kind and package size. The cases cover weighed goods with a tax table, a
 * discount with the total on the next line, fuel, a card slip without articles, a table invoice
 * read whole and split into pages, and the money formats that are accepted or refused.
 */
package de.lorsadex.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptParserTest {
    /**
     * One string per line so a whole list compares at once; missing values print as null.
     */
    private fun ReceiptLine.summary() = "$name|$quantity|$unitPriceCents|$totalCents|$kind|$packageAmount|$packageUnit"

    @Test
    fun supermarketReceipt() {
        val receipt = ReceiptParser.parse(
            """
            REWE Markt GmbH
            Musterstraße 12
            EUR
            2 Stk x 1,29
            Joghurt                  2,58 B
            BANANE                   1,36 B
              0,456 kg x 2,99 EUR/kg
            Äpfel
            1,250 kg x 2,00 EUR/kg   2,50 B
            Mineralwasser 6x1,5l     2,99 A
            Nudeln 500g              0,89 B
            Pfand                    1,50 A
            SUMME EUR                11,82
            Geg. EC-Karte EUR        11,82
            Steuer %  Netto  Steuer  Brutto
            A 19,0%  3,77   0,72    4,49
            B 7,0%   6,85   0,48    7,33
            TSE-Signatur: 4711
            Datum: 05.03.2024 14:22
            """.trimIndent(),
        )
        // Only the first word of the shop's header line is expected as the market.
        assertEquals("REWE", receipt.market)
        assertEquals("2024-03-05", receipt.date)
        assertEquals(1182L, receipt.declaredTotalCents)
        // Net 3,77 + 6,85 and VAT 0,72 + 0,48, summed from the tax table.
        assertEquals(1062L to 120L, receipt.netTotalCents to receipt.vatTotalCents)
        // The quantity line before Joghurt gives 2 × 129 = 258; the weight line after BANANE gives
        // 0,456 kg × 2,99 ≈ 136; 6x1,5l becomes 9 l, and Pfand becomes a deposit.
        assertEquals(
            listOf(
                "Joghurt|2.0|129|258|ITEM|null|null",
                "BANANE|0.456|299|136|ITEM|null|null",
                "Äpfel|1.25|200|250|ITEM|1.0|kg",
                "Mineralwasser 6x1,5l|1.0|299|299|ITEM|9.0|l",
                "Nudeln 500g|1.0|89|89|ITEM|500.0|g",
                "Pfand|1.0|150|150|DEPOSIT|null|null",
            ),
            receipt.lines.map { it.summary() },
        )
        // 258 + 136 + 250 + 299 + 89 + 150 = 1182, the declared sum.
        assertEquals(receipt.declaredTotalCents, receipt.totalCents)
    }

    @Test
    fun drugstoreDiscountAndTotalOnTheNextLine() {
        val receipt = ReceiptParser.parse("Rossmann\nZahnpasta 2,45 A\nDuschgel 1,95 A\nRabatt 10% -0,44 A\nSUMME EUR\n3,96\nDatum 12.02.2024")
        assertEquals("Rossmann", receipt.market)
        // 245 + 195 − 44 = 396, the total read from the line after SUMME EUR.
        assertEquals(listOf(245L, 195L, -44L), receipt.lines.map { it.totalCents })
        assertEquals(LineKind.DISCOUNT, receipt.lines.last().kind)
        assertEquals(396L, receipt.declaredTotalCents)
        assertEquals("2024-02-12", receipt.date)
    }

    @Test
    fun fuelPurchase() {
        val receipt = ReceiptParser.parse("Aral Tankstelle\nSuper E10\nSäule 3   40,00 l\nx 1,799 EUR/l   71,96 A\nSUMME EUR 71,96\n21.01.2024 10:15")
        val fuel = receipt.lines.single()
        assertEquals("Aral", receipt.market)
        assertTrue(fuel.isFuel)
        // 40 l × 1,799 = 71,96; the cent price rounds 179,9 up to 180, while unitPriceMillis keeps
        // 1799.
        assertEquals("Super E10|40.0|180|7196|ITEM|1.0|l", fuel.summary())
        assertEquals(1799L, fuel.unitPriceMillis)
        assertEquals("fuel", fuel.categoryId)
    }

    @Test
    fun paymentSlipHasNoArticles() {
        val receipt = ReceiptParser.parse("Terminalbeleg\nKartenzahlung\ngirocard\nBetrag EUR 12,34\nTerminal-ID 123\nDatum 01.02.2024")
        assertTrue(receipt.lines.isEmpty())
        // The Betrag line on a card slip is not taken as a declared total.
        assertNull(receipt.declaredTotalCents)
    }

    @Test
    fun invoiceGoesToTheInvoiceParser() {
        val text = INVOICE
        val receipt = ReceiptParser.parse(text)
        assertEquals("Getränke Schmidt GmbH", receipt.market)
        assertEquals("2024-03-14", receipt.date)
        assertEquals(643L, receipt.declaredTotalCents)
        assertEquals(540L to 103L, receipt.netTotalCents to receipt.vatTotalCents)
        val preview = InvoiceTable.read(text)!!
        // The note that prices exclude VAT is expected to mark the table as net.
        assertEquals(InvoicePriceBasis.NET, preview.priceBasis)
        val lines = InvoiceTable.adopt(preview, InvoicePriceBasis.NET, 540, 103, 643)!!
        // Consistent with scaling each net row by 643/540: 300 gives 357,2 and 240 gives 285,8,
        // rounded so they sum to 643.
        assertEquals(listOf(357L, 286L), lines.map { it.totalCents })
    }

    @Test
    fun pagesOfAnInvoiceAreParsedTogether() {
        val pages = INVOICE.split("Preise zzgl. MwSt")
        // The split removes the marker phrase, so it is put back after PAGE_BREAK; only the second
        // image is expected among the additional ones.
        val receipt = MultiPageInvoice.parse(pages[0] + MultiPageInvoice.PAGE_BREAK + "Preise zzgl. MwSt" + pages[1], listOf("a.png", "b.png"))
        assertEquals(643L, receipt.declaredTotalCents)
        assertEquals("2024-03-14", receipt.date)
        assertEquals(listOf("b.png"), receipt.additionalImagePaths)
    }

    @Test
    fun moneyForms() {
        val parsed = listOf("3,49", "3.49", "1.234,50", "1.234", "3,49 €", "-0,50", "0,50-", "(1,00)", "EUR 2,00").map(Money::parse)
        // Dot and comma each work as decimal or thousands separator, 1.234 counts as thousands,
        // and a trailing minus or brackets mean negative.
        assertEquals(listOf(349L, 349L, 123450L, 123400L, 349L, -50L, -50L, -100L, 200L), parsed)
        // Badly grouped separators and more than two decimals are refused.
        assertEquals(listOf(null, null, null, null), listOf("1.23.4", "12.3456", "1,2.3", "12,345,67").map(Money::parse))
        assertEquals("3,49 €", Money.format(349))
    }

    companion object {
        val INVOICE = """
            Getränke Schmidt GmbH
            Hauptstraße 5, 12345 Berlin
            Rechnung Nr. 4711
            Rechnungsdatum: 14.03.2024
            Menge VPE VP Inhalt Bezeichnung Preis Poswert M
            2    1    FL    700 ml    Apfelsaft    1,50    3,00    A
            3    1    FL    500 ml    Mineralwasser    0,80    2,40    A
            Preise zzgl. MwSt
            Netto-Betrag 5,40
            MwSt-Betrag 1,03
            Gesamtbetrag 6,43
        """.trimIndent()
    }
}
