package com.landavio.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.zip.Inflater

/**
 * PDF text parser for extracting names and Person IDs from FamilySearch card PDFs.
 * Decodes CMap character mappings and locates text by label headers & layout offsets.
 */
object FamilySearchPdfCardParser {
    private const val TAG = "PdfCardParser"

    private data class TextBlock(
        val x: Float,
        val y: Float,
        val text: String
    )

    /**
     * Parses a PDF File and extracts all ordered name/ID pairings from the card layouts.
     */
    fun parseCards(pdfFile: File): List<CardAncestor> {
        /**
         * Any exception, including a failed file read, yields an empty list instead of
         * propagating.
         */
        return try {
            val bytes = pdfFile.readBytes()
            parseCards(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            // The log call is wrapped so that a logging failure still ends in an empty list.
            kotlin.runCatching {
                KioskLog.e(TAG, "Failed to parse cards from PDF: ${e.message}", e)
            }
            emptyList()
        }
    }

    /**
     * Parses raw PDF byte stream and extracts all ordered name/ID pairings from the card layouts.
     */
    fun parseCards(bytes: ByteArray): List<CardAncestor> {
        val rawStreams = extractStreams(bytes)
        println("extractStreams found ${rawStreams.size} streams")
        if (rawStreams.isEmpty()) return emptyList()

        // 1. Build combined CMap by decoding hex charmaps
        val combinedCMap = mutableMapOf<String, String>()
        val bfcharRegex = Regex("<([0-9a-fA-F]+)>\\s+<([0-9a-fA-F]+)>")
        val bfrangeRegex = Regex("<([0-9a-fA-F]+)>\\s+<([0-9a-fA-F]+)>\\s+<([0-9a-fA-F]+)>")

        val decompressedContentStreams = mutableListOf<ByteArray>()

        for (streamRaw in rawStreams) {
            val decompressed = decompressStream(streamRaw) ?: continue
            val streamText = String(decompressed, StandardCharsets.ISO_8859_1)

            // Check if this is a CMap stream
            if (streamText.contains("begincmap") && streamText.contains("endcmap")) {
                // Parse bfchar sections; fonts with many glyphs spread them over several sections
                val bfcharSection = Regex("beginbfchar(.*?)endbfchar", RegexOption.DOT_MATCHES_ALL).findAll(streamText).joinToString("\n") { it.groupValues[1] }
                val bfcharMatches = bfcharRegex.findAll(bfcharSection)
                for (m in bfcharMatches) {
                    // Source codes are stored uppercase because lookups at the text-decoding step
                    // are also uppercased, which makes matching case-insensitive.
                    val srcHex = m.groupValues[1].uppercase()
                    val dstHex = m.groupValues[2]
                    val decodedMapping = StringBuilder()
                    // Destination hex codes can be multi-byte (UTF-16BE).
                    // Break destination hex into 4-digit chunks and parse them.
                    for (i in 0 until dstHex.length step 4) {
                        if (i + 4 <= dstHex.length) {
                            val chunk = dstHex.substring(i, i + 4)
                            val charCode = chunk.toIntOrNull(16)
                            if (charCode != null) {
                                decodedMapping.append(charCode.toChar())
                            }
                        }
                    }
                    val charStr = decodedMapping.toString()
                    if (charStr.isNotEmpty()) {
                        // A later CMap that maps the same source code overwrites the earlier one,
                        // so the last stream wins.
                        combinedCMap[srcHex] = charStr
                    }
                }
            } else {
                // Assume it is a content stream containing text blocks
                decompressedContentStreams.add(decompressed)
            }
        }

        safeLog { KioskLog.d(TAG, "mergedCmap size: ${combinedCMap.size}, decompressedStreams: ${decompressedContentStreams.size}") }

        // 2. Extract Text Blocks from content streams
        // Regex to capture coordinates and Tj blocks
        val posRegex = Regex("([-\\d\\.]+)\\s+([-\\d\\.]+)\\s+([-\\d\\.]+)\\s+([-\\d\\.]+)\\s+([-\\d\\.]+)\\s+([-\\d\\.]+)\\s+Tm")
        val posRegexT = Regex("([-\\d\\.]+)\\s+([-\\d\\.]+)\\s+Td")
        // Only 4-digit hex glyph codes are read. A code missing from the CMap decodes to nothing
        // and is skipped silently.
        val tjRegex = Regex("<([0-9a-fA-F]{4})>") // matches hex tokens in Tj strings
        // The lazy match keeps each BT...ET pair as its own block instead of spanning from the
        // first BT to the last ET.
        val textBlockRegex = Regex("BT\\s+(.*?)\\s+ET", RegexOption.DOT_MATCHES_ALL)

        // Track block list for each card page
        val cardPageBlocks = mutableListOf<List<TextBlock>>()

        for (contentBytes in decompressedContentStreams) {
            val streamText = String(contentBytes, StandardCharsets.ISO_8859_1)
            if (!streamText.contains("BT") || !streamText.contains("ET")) continue

            // Extract all blocks of BT ... ET
            val blocks = mutableListOf<TextBlock>()
            val blockMatches = textBlockRegex.findAll(streamText)
            for (blockMatch in blockMatches) {
                val blockContent = blockMatch.groupValues[1]
                // Read Tm or Td coordinates
                var x = 0f
                var y = 0f
                val tmMatch = posRegex.find(blockContent)
                if (tmMatch != null) {
                    // The 5th and 6th Tm operands are the translation part of the matrix, so they
                    // are read as x and y.
                    x = tmMatch.groupValues[5].toFloatOrNull() ?: 0f
                    y = tmMatch.groupValues[6].toFloatOrNull() ?: 0f
                } else {
                    val tdMatch = posRegexT.find(blockContent)
                    if (tdMatch != null) {
                        // Td operands are taken as the block position as they stand.
                        x = tdMatch.groupValues[1].toFloatOrNull() ?: 0f
                        y = tdMatch.groupValues[2].toFloatOrNull() ?: 0f
                    }
                }

                // Extract and decode Tj text
                val tjMatches = tjRegex.findAll(blockContent)
                val decodedText = StringBuilder()
                for (tjMatch in tjMatches) {
                    val hex = tjMatch.groupValues[1].uppercase()
                    val charStr = combinedCMap[hex] ?: ""
                    decodedText.append(charStr)
                }

                val text = decodedText.toString().trim()
                if (text.isNotEmpty()) {
                    blocks.add(TextBlock(x, y, text))
                }
            }

            // Check if page contains a columnar card format (e.g., "Given Names" group)
            val isCardPage = blocks.any { it.text == "Given Names" || it.text == "Surnames" || it.text == "Baptism" }
            if (isCardPage) {
                cardPageBlocks.add(blocks)
            }
        }

        safeLog { KioskLog.d(TAG, "Identified ${cardPageBlocks.size} card page content stream(s)") }

        // 3. Parse records for ordinances per page
        val scannedCards = mutableListOf<CardAncestor>()
        val idRegex = Regex("^[A-Z0-9]{4}-[A-Z0-9]{3,4}$")

        cardPageBlocks.forEachIndexed { pageIdx, blocks ->
            // On each card page, some pages contain multiple "Given Names" columns/rows.
            // Let's find all "Given Names" markers and process them separately!
            val givenNamesLabels = blocks.filter { it.text == "Given Names" }.sortedBy { it.y }
            
            for (gnLabel in givenNamesLabels) {
                val gnY = gnLabel.y
                // Card slot comes from the label's height in 280-unit bands, clamped to 0..2. For
                // example, gnY 600 gives 2.14, so slot 2; gnY 900 gives 3, clamped to 2; a
                // negative y gives 0.
                val cardIdx = (gnY / 280.0).toInt().coerceIn(0, 2)

                // 1. Ordinance Name tokens lie at y = gnY + 15 to gnY + 70, right of x = 280
                val nameTokens = blocks.filter {
                    val dy = it.y - gnY
                    // The bounds are inclusive: blocks 15 to 70 units from the label and right of
                    // x = 280 form the name, and label text is excluded.
                    dy in 15.0..70.0 && it.x > 280 && !it.text.startsWith("Printed") && !it.text.startsWith("Reprinted") && it.text != "Given Names" && it.text != "Surnames"
                }.sortedBy { it.x }
                
                val name = nameTokens.joinToString(" ") { it.text }.trim()

                // 2. Person ID is located near the same Y level as "Given Names" but on the right column
                val idToken = blocks.find {
                    // find returns the first block in stream order that qualifies, so if several
                    // IDs lie within 180 units of the label, the earliest drawn one wins. With
                    // none, the ID becomes an empty string.
                    kotlin.math.abs(it.y - gnY) < 180 && it.x > 280 && idRegex.matches(it.text)
                }
                val personId = idToken?.text ?: ""

                // Cards with no name are dropped even when an ID was found.
                if (name.isNotBlank()) {
                    scannedCards.add(CardAncestor(pageIdx, cardIdx, name, personId))
                }
            }
        }

        return scannedCards
    }

    private fun extractStreams(bytes: ByteArray): List<ByteArray> {
        val streams = mutableListOf<ByteArray>()
        val streamTokenBytes = "stream".toByteArray(StandardCharsets.ISO_8859_1)
        val endStreamTokenBytes = "endstream".toByteArray(StandardCharsets.ISO_8859_1)

        var currentPos = 0
        while (currentPos < bytes.size - streamTokenBytes.size) {
            // Find "stream"
            var startOffset = -1
            for (i in currentPos until bytes.size - streamTokenBytes.size) {
                var match = true
                for (j in streamTokenBytes.indices) {
                    if (bytes[i + j] != streamTokenBytes[j]) {
                        match = false
                        break
                    }
                }
                if (match) {
                    startOffset = i
                    break
                }
            }
            if (startOffset == -1) break

            // Data starts after "stream" + \r\n or \n
            var dataStart = startOffset + streamTokenBytes.size
            // CR is checked before LF, so both "\r\n" and "\n" after "stream" are skipped.
            if (dataStart < bytes.size && bytes[dataStart] == '\r'.code.toByte()) dataStart++
            if (dataStart < bytes.size && bytes[dataStart] == '\n'.code.toByte()) dataStart++

            // Find "endstream"
            var endOffset = -1
            for (i in dataStart until bytes.size - endStreamTokenBytes.size) {
                var match = true
                for (j in endStreamTokenBytes.indices) {
                    if (bytes[i + j] != endStreamTokenBytes[j]) {
                        match = false
                        break
                    }
                }
                if (match) {
                    endOffset = i
                    break
                }
            }
            if (endOffset == -1) break

            // Trim trailing newline before endstream
            var dataEnd = endOffset
            // LF is trimmed before CR, which removes a "\r\n" that sits just before "endstream".
            if (dataEnd > dataStart && bytes[dataEnd - 1] == '\n'.code.toByte()) dataEnd--
            if (dataEnd > dataStart && bytes[dataEnd - 1] == '\r'.code.toByte()) dataEnd--

            if (dataEnd > dataStart) {
                val streamData = bytes.copyOfRange(dataStart, dataEnd)
                streams.add(streamData)
            }

            // Searching resumes past "endstream", whose tail also spells "stream", so that tail is
            // never taken as the start of the next stream.
            currentPos = endOffset + endStreamTokenBytes.size
        }

        return streams
    }

    /**
     * Returns null when inflation throws, for example on data that isn't zlib, and the caller then
     * skips that stream.
     */
    private fun decompressStream(data: ByteArray): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(data)
            val baos = ByteArrayOutputStream(data.size * 3)
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0) {
                    // When no output comes and more input or a dictionary is needed, the loop
                    // stops and returns whatever was inflated so far.
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        break
                    }
                }
                baos.write(buffer, 0, count)
            }
            baos.toByteArray()
        } catch (e: Exception) {
            null
        } finally {
            inflater.end()
        }
    }

    /**
     * Exceptions thrown while logging are swallowed so they never interrupt parsing.
     */
    private inline fun safeLog(action: () -> Unit) {
        runCatching(action)
    }
}
