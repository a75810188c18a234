/*
 * Tests the temple card flow: reading ancestor names and ids out of card PDFs, offering them in a
 * selection dialog, printing each chosen card to a USB printer, and calibrating the cutter offset
 * for each printer. Robolectric shadows replace PdfRenderer, UsbManager and the USB connection.
 * Each job the printer receives goes onto a queue, where the test reads its images, feeds and
 * cuts. A MockWebServer serves the PDF, and its URL is stored as cloudServerUrl before the
 * activity is built.
 */
package com.landavio.app

import android.os.Looper
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.landavio.app.host.PrintJob
import com.landavio.app.host.PrinterUsbConnection
import com.landavio.app.host.RecordingUsbManager
import com.landavio.app.host.ShadowPdfRenderer
import com.landavio.app.host.ShadowPdfRendererPage
import com.landavio.app.host.UsbCardPrinter
import com.landavio.app.host.openInNewWindow
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, RecordingUsbManager::class, PrinterUsbConnection::class])
class TempleCardTest {
    private val server = MockWebServer()
    private val jobs = LinkedBlockingQueue<PrintJob>()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun theParserReadsNamesAndIdsAcrossPagesAndSlots() {
        // Page one holds cards in slots 0 and 1. Page two holds slot 0 with its id moved by
        // idOffset 200 and a card with no name in slot 2. A raw stream that is not zlib data is
        // added as well.
        val pdf = CardPdf()
            .page(*CardPdf().card(0, "Mary Ann Jones", "KWCB-7QZ"), *CardPdf().card(1, "Peter Brown", "L1ZX-P2M"))
            .page(*CardPdf().card(0, "Ruth Miller", "G7HK-9QT", idOffset = 200f), *CardPdf().card(2, null, "ABCD-123"))
            .rawStream("not zlib data")
            .build()
        // A stream that won't inflate is skipped, the nameless card gives no entry, and the moved
        // id is not paired with its name, which leaves an empty id.
        assertEquals(
            listOf(CardAncestor(0, 0, "Mary Ann Jones", "KWCB-7QZ"), CardAncestor(0, 1, "Peter Brown", "L1ZX-P2M"), CardAncestor(1, 0, "Ruth Miller", "")),
            FamilySearchPdfCardParser.parseCards(pdf)
        )
    }

    private fun mainActivity(): MainActivity {
        // The server URL is stored before the activity is built, so the activity reads it at
        // creation.
        KioskPreferences(app).cloudServerUrl = server.url("/").toString().trimEnd('/')
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun aCardPdfOpenedInANewWindowIsOfferedAndTheChosenCardsArePrinted() {
        // attach registers a recording printer whose jobs land on the jobs queue.
        UsbCardPrinter.attach(app) { jobs.put(it) }
        val pdf = CardPdf().page(*CardPdf().card(0, "Mary Jones", "KWCB-7QZ"), *CardPdf().card(1, "Peter Brown", "L1ZX-P2M"), *CardPdf().card(2, "Ruth Miller", "G7HK-9QT")).build()
        server.enqueue(MockResponse().setBody(Buffer().write(pdf)))
        val activity = mainActivity()
        // The URL uses an upper-case .PDF and a query string, and it must still be treated as a
        // card PDF.
        val url = server.url("/cards/print.PDF?session=1").toString()
        // The session cookie set for this URL must be sent with the PDF download, as the
        // takeRequest check below shows.
        CookieManager.getInstance().setCookie(url, "fssessionid=abc")

        // openInNewWindow has the WebView open the link in a new window, which is the path that
        // starts the card offer.
        openInNewWindow(activity.binding.webView, url)

        idleUntil("the card selection") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertTrue(server.takeRequest().getHeader("Cookie")!!.contains("fssessionid=abc"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val boxes = views(dialog.window!!.decorView).filterIsInstance<CheckBox>()
        assertEquals(listOf("Mary Jones (KWCB-7QZ)", "Peter Brown (L1ZX-P2M)", "Ruth Miller (G7HK-9QT)"), boxes.map { it.text.toString() })
        val print = views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith("Print") }
        // Print starts disabled while no card is checked.
        assertTrue(!print.isEnabled)
        boxes[0].isChecked = true
        boxes[2].isChecked = true
        boxes[0].isChecked = false
        // Checking, unchecking and rechecking card 0 must not count it twice, so two cards are
        // checked and the label reads Print 2.
        boxes[0].isChecked = true
        assertEquals("Print 2", print.text.toString())
        print.performClick()

        // There must be one job per chosen card, and each poll waits up to 10 s because printing
        // runs off the test thread.
        val printed = listOf(jobs.poll(10, TimeUnit.SECONDS)!!, jobs.poll(10, TimeUnit.SECONDS)!!)
        printed.forEach { job ->
            assertEquals(1, job.images.size)
            // Each job is one image 576 wide, ends with a feed of 80 and has one cut.
            assertEquals(576, job.images[0].first)
            assertEquals(80, job.feeds.last())
            assertEquals(1, job.cuts)
        }
        idleUntil("the printed message") { ShadowToast.getTextOfLatestToast() == "Printed 2 temple card(s)" }
    }

    @Test
    fun calibrationUsesThePreferredPrinterAndSavesItsOwnOffset() {
        val other = LinkedBlockingQueue<PrintJob>()
        // Two printers are attached, and the preferred vendor and product ids stored below must
        // pick the second one.
        UsbCardPrinter.attach(app, "/dev/bus/usb/001/002", 0x04b8, 0x0e28) { other.put(it) }
        UsbCardPrinter.attach(app, "/dev/bus/usb/001/003", 0x0fe6, 0x811e) { jobs.put(it) }
        val prefs = KioskPreferences(app)
        prefs.preferredPrinterVendorId = 0x0fe6
        prefs.preferredPrinterProductId = 0x811e
        // With the short-top-margin flag set for this printer, the calibration job's only feed is
        // 80.
        prefs.setEpsonShortTopMargin("0fe6:811e", true)
        val activity = mainActivity()

        activity.templeCardPrintManager.printCalibrationCard(CalibrationMessageCallback(activity))
        val job = jobs.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf(80), job.feeds)
        assertNull(other.poll())

        idleUntil("the calibration message") { ShadowToast.getTextOfLatestToast()?.startsWith("Calibration card printed") == true }
        // After the message, 600 ms of looper time lets the offset dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val offset = views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        // The field is pre-filled with 10.0 for a printer that has no saved offset.
        assertEquals("10.0", offset.text.toString())
        // A non-numeric entry must save no offset for this printer.
        offset.setText("twelve")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs.cutterOffsetFor("0fe6:811e"))

        // The dialog can also be opened directly. The 12.5 entered there is saved under this
        // printer's vendor:product key and no other.
        activity.showCardLengthCalibrationDialog()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        views(again.window!!.decorView).filterIsInstance<EditText>().single().setText("12.5")
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12.5f, prefs.cutterOffsetFor("0fe6:811e"))
        assertNull(prefs.cutterOffsetFor("04b8:0e28"))
    }

    /**
     * Flattens a view tree depth first, with each parent listed before its children.
     */
    private fun views(view: android.view.View): List<android.view.View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
