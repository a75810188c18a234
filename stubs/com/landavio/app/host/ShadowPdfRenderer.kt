/*
 * Stand-in for the host (not part of the app): under Robolectric, android.graphics.pdf.PdfRenderer
 * cannot open a PDF (NoSuchMethodError in its native set-up). These Robolectric shadows give the
 * document's pages at their /MediaBox size and render each page as a plain white page. The host
 * launcher and the tests register them with @Config(shadows = [...]).
 */
package com.landavio.app.host

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer

    /** Width and height in PDF units of each page, in document order. */
    var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        val mediaBox = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        fun size(box: MatchResult) = Pair(
            (box.groupValues[3].toFloat() - box.groupValues[1].toFloat()).toInt(),
            (box.groupValues[4].toFloat() - box.groupValues[2].toFloat()).toInt()
        )
        val inherited = mediaBox.find(text)?.let { size(it) } ?: Pair(612, 792)
        pageSizes = Regex("""obj(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .map { it.groupValues[1] }
            .filter { Regex("""/Type\s*/Page\b""").containsMatchIn(it) }
            .map { page -> mediaBox.find(page)?.let { size(it) } ?: inherited }
            .toList()
    }

    @Implementation
    protected fun getPageCount(): Int = pageSizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in pageSizes.indices) { "Invalid page index $index" }
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
        Shadow.extract<ShadowPdfRendererPage>(page).size = pageSizes[index]
        return page
    }

    @Implementation
    protected fun close() {
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    var size: Pair<Int, Int> = Pair(0, 0)

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    }

    @Implementation
    protected fun getWidth(): Int = size.first

    @Implementation
    protected fun getHeight(): Int = size.second

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    protected fun close() {
    }
}
