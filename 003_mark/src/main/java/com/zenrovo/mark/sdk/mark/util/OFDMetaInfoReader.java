/*
 * Opens an OFD file with OFDReader, puts its page count into an OFDMetaInfo, and closes the reader
 * before the result is returned.
 */
package com.zenrovo.mark.sdk.mark.util;

import com.zenrovo.mark.sdk.mark.model.OFDMetaInfo;

import java.nio.file.Paths;

import org.ofdrw.reader.OFDReader;

/**
 * 读取 OFD 文件的基本信息
 */
public class OFDMetaInfoReader {

    private OFDMetaInfoReader() {
    }

    public static OFDMetaInfo readMetaInfo(String ofdPath) {
        try (OFDReader reader = new OFDReader(Paths.get(ofdPath))) {
            return new OFDMetaInfo(reader.getNumberOfPages());
        } catch (Exception e) {
            // Any failure while opening or reading is rethrown unchecked, with the cause kept.
            throw new RuntimeException("读取OFD文件信息失败: " + e.getMessage(), e);
        }
    }
}
