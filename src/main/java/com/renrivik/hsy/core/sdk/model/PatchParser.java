/*
 * Rebuilds a target file from a patch made of records, each a 30-byte header that starts with a
 * 4-byte signature, followed by its entry. A new-file entry carries its bytes in the patch, and an
 * old-file entry names a range of the source file to copy. process reads one chunk and passes it
 * to searchSignature, parseHeader or writeEntryData according to the state left by earlier calls;
 * these call each other in a cycle, so one chunk can finish several records. Partial signatures,
 * headers and new-file entries are kept in fields between calls.
 */
package com.renrivik.hsy.core.sdk.model;

import com.renrivik.plugin.util.PluginHelper;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 补丁文件解析。
 */
public final class PatchParser {
    /**
     * 源文件。
     */
    private RandomAccessFile source;
    /**
     * 生成的目标文件。
     */
    private RandomAccessFile target;
    /**
     * 标记缓存中已填充的字节数。
     */
    private int fillCount;
    /**
     * 4字节标记缓存。
     */
    private byte[] sigBuffer;
    /**
     * 已写入目标文件的总字节数。
     */
    private long totalWritten;
    /**
     * 处理状态。
     */
    private ParseState state;
    /**
     * 补丁文件实体信息。
     */
    private EntryInfo entry;
    /**
     * 补丁文件头缓存，共30字节。
     * <pre>
     * 偏移0：4字节标记。
     * 偏移4：2字节实体类型，0表示新文件，1表示旧文件。
     * 偏移6：4字节实体在源文件中的偏移。
     * 偏移10：4字节实体长度。
     * </pre>
     */
    private byte[] headerBuffer;
    /**
     * 补丁文件头已处理字节数。
     */
    private int headerFill;
    /**
     * 补丁文件实体已处理字节数。
     */
    private long entryWritten;

    /**
     * 创建补丁文件解析实例。
     *
     * @param source 源文件。
     * @param target 目标文件。
     */
    public PatchParser(RandomAccessFile source, RandomAccessFile target) {
        this.source = source;
        this.target = target;
        fillCount = 0;
        sigBuffer = new byte[4];
        state = ParseState.searching;
        entry = new EntryInfo();
        headerBuffer = new byte[30];
        headerFill = 0;
        entryWritten = 0L;
        totalWritten = 0L;
    }

    /**
     * 读取补丁文件。
     *
     * @param patch 补丁文件。
     * @return 是否处理成功。
     * @throws IOException 如果读取补丁文件时产生IO异常。
     */
    public final boolean process(RandomAccessFile patch) throws IOException {
        // Every call goes on from the patch's current position and handles at most 1024 bytes.
        // The state kept from earlier calls decides whether they are read as signature, header or
        // entry data.
        byte[] buf = new byte[1024];
        int len = patch.read(buf, 0, buf.length);
        if (len > 0) {
            int ret = 0;
            switch (state) {
                case header:
                    ret = parseHeader(buf, 0, len);
                    break;
                case searching:
                    ret = searchSignature(buf, 0, len);
                    break;
                case data:
                    ret = writeEntryData(buf, 0, len);
                    break;
            }
            return ret == 0;
        }
        else {
            // A read of -1 at the end of the patch, or of 0 bytes, counts as success with nothing
            // processed.
            return true;
        }
    }

    /**
     * 查找下一条补丁文件的信息。
     *
     * @param buf 补丁文件内容缓存。
     * @param offset 文件读取偏移。
     * @param available 文件可读字节数。
     * @return 处理结果，0表示成功，非0表示失败。
     */
    private int searchSignature(byte[] buf, int offset, int available) {
        state = ParseState.searching;
        // Fewer bytes than the signature still needs are only buffered: with fillCount 1 and 2
        // bytes available, fillCount becomes 3 and the next chunk supplies the last byte.
        int diff = 4 - fillCount;
        int bytes;
        if (available < diff) {
            bytes = available;
            System.arraycopy(buf, offset, sigBuffer, fillCount, bytes);
            fillCount += bytes;
        }
        else {
            bytes = diff;
            System.arraycopy(buf, offset, sigBuffer, fillCount, diff);
            fillCount += diff;

            long s = PluginHelper.readUnsignedIntLE(sigBuffer, 0);
            // The 4 bytes, read as an unsigned little-endian int, must equal this fixed value, or
            // the record is rejected with 2.
            if (s != 235359056L) {
                return 2;
            }

            // The signature counts as the first 4 header bytes, so with headerFill starting at 0,
            // parseHeader needs 26 more.
            headerFill += 4;
            System.arraycopy(sigBuffer, 0, headerBuffer, 0, 4);
            return parseHeader(buf, offset + bytes, available - bytes);
        }
        return 0;
    }

    /**
     * 解析补丁文件头数据，获取当前补丁文件的信息。
     *
     * @param buf 补丁文件内容缓存。
     * @param offset 文件读取偏移。
     * @param bytesAvailable 文件可读字节数。
     * @return 处理结果，0表示成功，非0表示失败。
     */
    private int parseHeader(byte[] buf, int offset, int bytesAvailable) {
        state = ParseState.header;
        if (bytesAvailable < 0) {
            return 2;
        }

        // A header split across chunks is buffered, and headerFill carries over so that the next
        // call copies only the missing bytes.
        if (bytesAvailable < 30 - headerFill) {
            System.arraycopy(buf, offset, headerBuffer, headerFill, bytesAvailable);
            headerFill += bytesAvailable;
            return 0;
        }

        //开始读取并解析补丁文件头数据
        int bytes = 30 - headerFill;
        System.arraycopy(buf, offset, headerBuffer, headerFill, bytes);
        offset += bytes;
        bytesAvailable -= bytes;

        // Offset 4 holds the type. The entry offset and length are unsigned 32-bit little-endian
        // values held in longs, so they stay non-negative.
        int type = PluginHelper.readShortLE(headerBuffer, 4);

        if (type == 0) {
            entry.type = PatchType.newfile;
        }
        else if (type == 1) {
            entry.type = PatchType.oldfile;
        }
        else {
            return 2;
        }

        entry.offset = PluginHelper.readUnsignedIntLE(headerBuffer, 6);
        entry.length = PluginHelper.readUnsignedIntLE(headerBuffer, 10);

        headerFill = 0;
        headerBuffer = new byte[30];

        return writeEntryData(buf, offset, bytesAvailable);
    }

    /**
     * 写入实体补丁数据到目标文件中。
     *
     * @param buf 补丁文件内容缓存。
     * @param offset 文件读取偏移。
     * @param bytesAvailable 文件可读字节数。
     * @return 处理结果，0表示成功，非0表示失败。
     */
    private int writeEntryData(byte[] buf, int offset, int bytesAvailable) {
        try {
            if (bytesAvailable < 0) {
                return 2;
            }

            int bytes;
            state = ParseState.data;
            if (entry.type == PatchType.newfile) {
                // A 100-byte entry with 1000 bytes available writes 100 and passes the other 900
                // to the signature search. With only 50 available, it writes 50, leaves
                // entryWritten at 50 and stays in the data state for the next chunk.
                long remaining = entry.length - entryWritten;
                if (bytesAvailable >= remaining) {
                    bytes = (int)remaining;
                    target.write(buf, offset, bytes);

                    totalWritten += bytes;
                    offset += bytes;
                    bytesAvailable -= bytes;
                    entryWritten = 0L;
                    entry.type = null;
                    entry.offset = -1L;
                    entry.length = -1L;
                }
                else {
                    target.write(buf, offset, bytesAvailable);
                    totalWritten += bytesAvailable;
                    entryWritten += bytesAvailable;
                    return 0;
                }
            }
            else if (entry.type == PatchType.oldfile) {
                // An old-file range that runs past the end of the source fails with 2 before
                // anything is copied.
                if (source.length() < entry.offset + entry.length) {
                    return 2;
                }
                // Copying starts at the entry's offset in the source and takes nothing from the
                // patch chunk, so all of that chunk is left for the next signature.
                source.seek(entry.offset);

                long n = entry.length;
                long m = 0L;
                byte[] sourceBuf = new byte[1024];
                while (true) {
                    int count = source.read(sourceBuf, 0, 1024);
                    if (count > 0) {
                        // Each pass writes at most what the entry still needs: with n = 2500,
                        // reads of 1024 write 1024, 1024 and then 2500 - 2048 = 452, after which m
                        // equals n and the loop ends.
                        bytes = n < count ? (int)n : (int)(m + count > n ? n - m : count);
                        target.write(sourceBuf, 0, bytes);

                        totalWritten += bytes;
                        m += bytes;
                        if (m >= n) {
                           if (m > n) {
                               return 1;
                           }
                           break;
                        }
                    }
                    else {
                        break;
                    }
                }
                entryWritten = 0L;
                entry.type = null;
                entry.offset = -1L;
                entry.length = -1L;
            }
            else {
                return 2;
            }

            // Resetting fillCount makes the next signature start at the first byte after this
            // entry. On an empty remainder, searchSignature only sets the searching state and
            // returns 0.
            fillCount = 0;
            return searchSignature(buf, offset, bytesAvailable);
        }
        catch (Throwable t) {
            // Checked exceptions are rethrown unchanged, so process still surfaces IOException
            // from target writes.
            throw PatchParser.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * 不声明受检异常而直接抛出原异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable object is thrown
        // unchanged, while callers see only the inferred RuntimeException.
        throw (T) thrown;
    }
}
