package com.bravilio.popoai

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BinaryPatchTest {
    private val old = bytes(10, 20, 30, 40, 250)

    // Round 1 adds 3 diff bytes to old[0..2] and 2 extra bytes, then seeks back 2 (to old[1]);
    // round 2 copies old[1..2] through zero diffs and seeks on 1 (to old[4]); round 3 adds
    // 10 to old[4] (250 + 10 wraps to 4) and keeps its second diff byte, past old's end, as it is.
    private val control = longArrayOf(3, 2, -2, 2, 0, 1, 2, 0, 0)
    private val diff = bytes(1, 2, 3, 0, 0, 10, 5)
    private val extra = bytes(7, 8)
    private val expected = bytes(11, 22, 33, 7, 8, 20, 30, 4, 5)

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** bsdiff's sign-magnitude little-endian number: the top bit of the last byte is the sign. */
    private fun int64(v: Long) = ByteArray(8) { (Math.abs(v) shr (8 * it)).toByte() }
        .also { if (v < 0) it[7] = (it[7].toInt() or 0x80).toByte() }

    private fun bzip2(data: ByteArray) = ByteArrayOutputStream().also { out ->
        BZip2CompressorOutputStream(out).use { it.write(data) }
    }.toByteArray()

    private fun patch(newSize: Long, control: LongArray, magic: String = "BSDIFF40"): ByteArray {
        val ctrlBlock = bzip2(control.fold(ByteArray(0)) { acc, v -> acc + int64(v) })
        val diffBlock = bzip2(diff)
        return magic.toByteArray() + int64(ctrlBlock.size.toLong()) + int64(diffBlock.size.toLong()) + int64(newSize) +
            ctrlBlock + diffBlock + bzip2(extra)
    }

    @Test
    fun patchAppliesToBytesAndFiles() {
        assertArrayEquals(expected, BinaryPatch.apply(old, patch(9, control)))

        val dir = java.nio.file.Files.createTempDirectory("patch").toFile()
        val oldFile = File(dir, "old.apk").apply { writeBytes(old) }
        val patchFile = File(dir, "p.bsdiff").apply { writeBytes(patch(9, control)) }
        val outFile = File(dir, "new.apk").apply { writeBytes(ByteArray(100)) }
        BinaryPatch.apply(oldFile, patchFile, outFile)
        assertArrayEquals(expected, outFile.readBytes())
        dir.deleteRecursively()
    }

    private fun refused(patch: ByteArray) = assertThrows(IOException::class.java) { BinaryPatch.apply(old, patch) }.message

    @Test
    fun shortForeignAndDamagedPatchesAreRefused() {
        assertEquals("补丁太短", refused(ByteArray(31)))
        assertEquals("不是有效的 bsdiff 补丁", refused(patch(9, control, "BSDIFF41")))
        assertEquals("补丁头损坏", refused(patch(9, control).also { it[15] = 0x80.toByte() }))
        assertEquals("补丁头损坏", refused(patch(9, control).copyOf(60)))
        assertEquals("补丁损坏 diff", refused(patch(2, control)))
        assertEquals("补丁损坏 extra", refused(patch(4, control)))
        assertEquals("补丁数据不完整", refused(patch(10, control)))
    }
}
