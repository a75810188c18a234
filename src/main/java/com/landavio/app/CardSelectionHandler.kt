/*
 * Prints the selected card bitmaps through the manager on a new background thread, then deletes
 * the PDF once printing returns.
 */
package com.landavio.app

import java.io.File

internal class CardSelectionHandler(
        private val manager: TempleCardPrintManager,
        private val pdfFile: File
    ) : (List<TempleCardPrintManager.CardBitmap>) -> Unit {
    override fun invoke(selectedCards: List<TempleCardPrintManager.CardBitmap>) {
        Thread {
            manager.printCards(selectedCards)
            pdfFile.delete()
        }.start()
    }
}
