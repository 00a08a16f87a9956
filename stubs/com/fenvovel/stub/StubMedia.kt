// STAND-IN for the app's backend media (see StubBackend.kt): plain files computed from the request, no AI model.
package com.fenvovel.stub

import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * The media the stand-in "generates": no AI model can be had here, so each file is computed plainly
 * from the request (a picture coloured by the prompt at the asked ratio, a tone whose pitch comes
 * from the prompt, a placeholder file for the video), plus the multipart parsing of uploads.
 */
internal object StubMedia {
    init {
        System.setProperty("java.awt.headless", "true")
    }

    /** "16:9" -> 512x288, "9:16" -> 288x512; anything unreadable -> square. */
    fun ratioSize(ratio: String?, longSide: Int = 512): Pair<Int, Int> {
        val parts = ratio.orEmpty().split(':').mapNotNull { it.trim().toIntOrNull() }
        if (parts.size != 2 || parts[0] <= 0 || parts[1] <= 0) return longSide to longSide
        val (w, h) = parts
        return if (w >= h) longSide to maxOf(1, longSide * h / w) else maxOf(1, longSide * w / h) to longSide
    }

    /** A PNG of the given size whose colours and shapes follow the prompt's hash. */
    fun png(prompt: String, width: Int, height: Int, reference: ByteArray? = null): ByteArray {
        val hash = prompt.hashCode()
        val hue = (hash and 0xffff) / 65535f
        val base = Color.getHSBColor(hue, 0.55f, 0.85f)
        val other = Color.getHSBColor((hue + 0.35f) % 1f, 0.45f, 0.95f)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.paint = GradientPaint(0f, 0f, base, width.toFloat(), height.toFloat(), other)
            g.fillRect(0, 0, width, height)
            // A few translucent circles placed by successive bytes of the hash.
            for (i in 0 until 4) {
                val bits = hash.rotateLeft(i * 8) and 0x7fffffff
                val r = min(width, height) / (3 + i)
                g.color = Color(255, 255, 255, 60 + 30 * i)
                g.fillOval(bits % width - r / 2, (bits / 7) % height - r / 2, r, r)
            }
            // A reference image (an uploaded picture) is shown inset in the lower right corner.
            val ref = reference?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }
            if (ref != null) {
                val w = width / 3
                val h = maxOf(1, w * ref.height / maxOf(1, ref.width))
                g.drawImage(ref, width - w - 8, height - h - 8, w, h, null)
            }
        } finally {
            g.dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A 16-bit mono 16 kHz WAV tone; the pitch comes from the prompt, variant shifts it. */
    fun wav(prompt: String, variant: Int, seconds: Double = SONG_SECONDS): ByteArray {
        val rate = 16_000
        val samples = (rate * seconds).toInt()
        val freq = (220 + Math.floorMod(prompt.hashCode(), 440)) * (1.0 + 0.5 * variant)
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        val fade = rate / 50
        for (i in 0 until samples) {
            val envelope = min(1.0, min(i, samples - 1 - i) / fade.toDouble())
            buffer.putShort((sin(2 * PI * freq * i / rate) * 12_000 * envelope).toInt().toShort())
        }
        return buffer.array()
    }

    const val SONG_SECONDS = 2.0

    /** Not a playable video: an mp4 "ftyp" box followed by a "free" box holding the request text. */
    fun videoPlaceholder(description: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun box(type: String, payload: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(8 + payload.size).array())
            out.write(type.toByteArray(Charsets.US_ASCII))
            out.write(payload)
        }
        box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray())
        box("free", "stand-in video: $description".toByteArray(Charsets.UTF_8))
        return out.toByteArray()
    }

    fun contentTypeOf(name: String, fallback: String? = null): String =
        when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain;charset=UTF-8"
            "json" -> "application/json;charset=UTF-8"
            else -> fallback?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        }

    class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

    /** Splits a multipart/form-data body into its parts. */
    fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            var start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            start += 2 // the CRLF after the delimiter
            val next = indexOf(body, delimiter, start)
            if (next < 0) break
            val headersEnd = indexOf(body, headerEnd, start)
            if (headersEnd in start until next) {
                val headers = String(body, start, headersEnd - start, Charsets.UTF_8).split("\r\n")
                val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()
                val contentStart = headersEnd + headerEnd.size
                val contentEnd = maxOf(contentStart, next - 2) // the CRLF before the next delimiter
                parts += Part(name, filename, type, body.copyOfRange(contentStart, contentEnd))
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
