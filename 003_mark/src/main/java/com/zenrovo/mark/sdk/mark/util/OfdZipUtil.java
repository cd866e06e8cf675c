/*
 * Reads and writes OFD packages held as zip data. unzip keeps the file entries in archive order in
 * a LinkedHashMap, with names normalized through OfdPathUtil. zip writes a map back out in the
 * map's iteration order. readEntry pulls a single entry straight from an archive on disk.
 */
package com.zenrovo.mark.sdk.mark.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * OFD 包（zip）的读写；条目名不带前导 /
 */
public class OfdZipUtil {

    private OfdZipUtil() {
    }

    /**
     * 解压全部文件条目，保持原顺序
     */
    public static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Directory entries are skipped. If two names normalize to the same key, only
                    // the later entry's bytes are kept, because put overwrites.
                    entries.put(OfdPathUtil.normalizePath(entry.getName()), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // Keys are written exactly as given and are not normalized here, so a map produced
                // by unzip yields names without a leading slash.
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * 读取单个条目，不存在时返回 null
     */
    public static byte[] readEntry(String zipPath, String entryName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            String name = OfdPathUtil.normalizePath(entryName);
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null) {
                // Falls back to the slash-prefixed name for archives whose entries were stored
                // that way. If neither form exists, the method returns null.
                entry = zipFile.getEntry("/" + name);
            }
            return entry == null ? null : zipFile.getInputStream(entry).readAllBytes();
        }
    }
}
