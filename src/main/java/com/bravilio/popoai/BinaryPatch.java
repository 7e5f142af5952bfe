/*
 * Rebuilds a new byte image from an old one plus a bsdiff-format patch, entirely in memory. The
 * file overload reads both inputs whole, calls the byte overload, then writes the result. The byte
 * overload checks the 32-byte header and splits the rest into three bzip2 streams. It then replays
 * control triples until the output reaches the declared size: each triple adds diff bytes onto old
 * bytes, appends extra bytes, then moves the old-file cursor.
 */
package com.bravilio.popoai;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * bsdiff 补丁合并（纯 Java）：apply(旧文件, 补丁) 得到新文件。
 */
public final class BinaryPatch {

    private BinaryPatch() {}

    public static void apply(File oldApk, File patchFile, File outApk) throws IOException {
        byte[] oldData = readAll(oldApk);
        byte[] patch = readAll(patchFile);
        byte[] newData = apply(oldData, patch);
        // The output file is opened only after apply returns, so a patch that throws never creates
        // or truncates outApk.
        try (FileOutputStream fos = new FileOutputStream(outApk)) {
            fos.write(newData);
        }
    }

    public static byte[] apply(byte[] oldData, byte[] patch) throws IOException {
        if (patch.length < 32) {
            throw new IOException("补丁太短");
        }
        // bsdiff 文件头：8 字节魔数 "BSDIFF40"。
        if (patch[0] != 'B' || patch[1] != 'S' || patch[2] != 'D' || patch[3] != 'I'
                || patch[4] != 'F' || patch[5] != 'F' || patch[6] != '4' || patch[7] != '0') {
            throw new IOException("不是有效的 bsdiff 补丁");
        }
        // 字段 2..4：8 字节 LE，符号位编码（最高位为符号）。
        long ctrlLen = readInt64(patch, 8);
        long diffLen = readInt64(patch, 16);
        long newSize = readInt64(patch, 24);
        // These bounds keep every later (int) cast and slice offset inside the patch array, and
        // keep newSize small enough to allocate as a byte array.
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || newSize > Integer.MAX_VALUE - 8
                || ctrlLen > patch.length - 32 || diffLen > patch.length - 32 - ctrlLen) {
            throw new IOException("补丁头损坏");
        }

        // 按头三段长度切割：控制块(32..) / diff 块(+ctrlLen) / extra 块(其后)。三块各为独立 bzip2 流。
        byte[] ctrlBlock = slice(patch, 32, (int) ctrlLen);
        byte[] diffBlock = slice(patch, 32 + (int) ctrlLen, (int) diffLen);
        // The extra block is whatever follows the first two blocks and may be empty.
        byte[] extraBlock = slice(patch, 32 + (int) ctrlLen + (int) diffLen, patch.length - 32 - (int) ctrlLen - (int) diffLen);

        try (InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(ctrlBlock));
             InputStream diff = new BZip2CompressorInputStream(new ByteArrayInputStream(diffBlock));
             InputStream extra = new BZip2CompressorInputStream(new ByteArrayInputStream(extraBlock))) {

            // dst = 新版本（大小 newSize）；oldPos 相对 oldData 起点。
            byte[] dst = new byte[(int) newSize];
            byte[] ctrl = new byte[8];
            long[] c = new long[3];
            long newPos = 0;
            long oldPos = 0;

            // Both lengths are checked against the remaining space, so the loop stops exactly at
            // newSize; with newSize 0 it returns an empty array without reading any control words.
            while (newPos < newSize) {
                // 每轮读 3 个控制字：c[0]=diff 复制长度，c[1]=extra 长度，c[2]=旧文件指针增量。
                for (int i = 0; i < 3; i++) {
                    readExact(in, ctrl, 0, 8);
                    c[i] = readInt64(ctrl, 0);
                }

                // diff：将旧文件对应字节 + diff 数据块相加，写入新文件（这是加法不是覆盖）。
                if (c[0] < 0 || c[0] > newSize - newPos) {
                    throw new IOException("补丁损坏 diff");
                }
                // dst first holds the raw diff bytes. Positions outside oldData add nothing, so
                // those bytes stay equal to the diff. Byte addition wraps, e.g. diff 0xF0 plus old
                // 0x20 gives 0x10.
                readExact(diff, dst, (int) newPos, (int) c[0]);
                for (long i = 0; i < c[0]; i++) {
                    if (oldPos + i >= 0 && oldPos + i < oldData.length) {
                        dst[(int) (newPos + i)] += oldData[(int) (oldPos + i)];
                    }
                }
                newPos += c[0];
                oldPos += c[0];

                // extra：追加补丁里独立存的新内容。
                if (c[1] < 0 || c[1] > newSize - newPos) {
                    throw new IOException("补丁损坏 extra");
                }
                readExact(extra, dst, (int) newPos, (int) c[1]);
                newPos += c[1];
                // c[2] may be negative and move the cursor backwards; it is not range-checked
                // because the diff loop skips out-of-range old positions.
                oldPos += c[2];
            }
            return dst;
        }
    }

    private static byte[] slice(byte[] src, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(src, off, r, 0, len);
        return r;
    }

    private static byte[] readAll(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            return in.readAllBytes();
        }
    }

    /**
     * read may return fewer bytes than requested, so it repeats until len bytes are filled; end of
     * stream throws instead.
     */
    private static void readExact(InputStream in, byte[] dst, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int r = in.read(dst, off + read, len - read);
            if (r < 0) {
                throw new IOException("补丁数据不完整");
            }
            read += r;
        }
    }

    /** bsdiff 的 8 字节符号编码小端整数：低 7 字节低位优先，第 8 字节最高位为符号。 */
    private static long readInt64(byte[] buf, int off) {
        // Example: bytes 2C 01 00 00 00 00 00 80 give magnitude 1*256+44 = 300, and the set top
        // bit makes it -300.
        long y = buf[off + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = y * 256 + (buf[off + i] & 0xFF);
        }
        if ((buf[off + 7] & 0x80) != 0) {
            y = -y;
        }
        return y;
    }
}
