package com.landavio.app

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

/** Builds small card PDFs the way the card service lays them out: FlateDecode streams, a ToUnicode CMap, BT/ET blocks. */
class CardPdf {
    private val pages = mutableListOf<List<Triple<Float, Float, String>>>()
    private val raw = mutableListOf<String>()

    /** One page of text blocks at (x, y), y counted down from the top as the card service writes it. */
    fun page(vararg blocks: Triple<Float, Float, String>) = apply { pages.add(blocks.toList()) }

    /** A card in slot 0..2: the label, the name below it and the person ID beside it. */
    fun card(slot: Int, name: String?, id: String?, idOffset: Float = 0f) = listOfNotNull(
        Triple(300f, slot * 280f + 40f, "Given Names"),
        name?.let { Triple(300f, slot * 280f + 60f, it) },
        id?.let { Triple(450f, slot * 280f + 40f + idOffset, it) },
    ).toTypedArray()

    /** A stream that is not zlib data. */
    fun rawStream(text: String) = apply { raw.add(text) }

    private fun code(c: Char) = "%04X".format(0x100 + c.code)

    fun build(): ByteArray {
        val chars = pages.flatten().flatMap { it.third.toList() }.toSortedSet()
        // Sections of a few entries, as fonts with many glyphs spread their mapping over several
        val cmap = "/CIDInit /ProcSet findresource begin begincmap\n" + chars.chunked(8).joinToString("\n") { section ->
            "${section.size} beginbfchar\n" + section.joinToString("\n") { "<${code(it)}> <%04X>".format(it.code) } + "\nendbfchar"
        } + "\nendcmap\nend"
        val objects = mutableListOf<ByteArray>()
        fun stream(data: ByteArray) = "<< /Length ${data.size} /Filter /FlateDecode >>\nstream\n".toByteArray(Charsets.ISO_8859_1) + data + "\nendstream".toByteArray()
        objects.add("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        objects.add("<< /Type /Pages /Count ${pages.size} >>".toByteArray())
        objects.add(stream(deflate(cmap)))
        pages.forEach { blocks ->
            val content = blocks.joinToString("\n") { (x, y, text) -> "BT\n1 0 0 1 $x $y Tm\n[${text.map { "<${code(it)}>" }.joinToString("")}] TJ\nET" }
            objects.add("<< /Type /Page /MediaBox [0 0 612 792] /Contents ${objects.size + 2} 0 R >>".toByteArray())
            objects.add(stream(deflate(content)))
        }
        raw.forEach { objects.add("<< /Length ${it.length} >>\nstream\n$it\nendstream".toByteArray(Charsets.ISO_8859_1)) }
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".toByteArray())
        objects.forEachIndexed { i, body -> out.write("${i + 1} 0 obj\n".toByteArray()); out.write(body); out.write("\nendobj\n".toByteArray()) }
        out.write("trailer << /Root 1 0 R >>\n%%EOF\n".toByteArray())
        return out.toByteArray()
    }

    private fun deflate(text: String): ByteArray {
        val deflater = Deflater().apply { setInput(text.toByteArray(Charsets.ISO_8859_1)); finish() }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        return out.toByteArray()
    }
}
