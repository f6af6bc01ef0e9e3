/*
 * Compresses a byte array to gzip format in memory and expands one back, working through
 * byte-array streams.
 */
package com.j1.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZip 压缩与解压
 *
 */
public class GZipUtils {

    public static byte[] gZip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // Closing finishes the deflater and writes the gzip trailer; reading the output before
            // this would give an incomplete stream.
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    // Bytes after the end of the gzip stream (a larger backing array) are ignored.
    public static byte[] unGZip(byte[] data) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Reads in 1024-byte chunks until read returns -1, and copies only as many bytes as each
        // call filled.
        while ((length = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        gzip.close();
        return out.toByteArray();
    }

}
