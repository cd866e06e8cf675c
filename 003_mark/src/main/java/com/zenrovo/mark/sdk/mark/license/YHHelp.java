/*
 * Static helpers for licence checks: MD5 hex digests of byte arrays and file contents, adding days
 * to a date, and RSA public-key decryption of data split into modulus-sized blocks. The hashing
 * helpers rethrow any failure as IllegalStateException, while decryption lets its exceptions
 * propagate.
 */
package com.zenrovo.mark.sdk.mark.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

/**
 * @desc: 授权校验辅助方法
 */
public class YHHelp {

    private YHHelp() {
    }

    /**
     * 32位小写十六进制 MD5
     */
    public static String toMD5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 文件内容的 MD5
     */
    public static String md5HashCode(Path path) {
        // Reads the file in 8 KB chunks, so large files are never held in memory whole; a missing
        // or unreadable path surfaces as IllegalStateException.
        try (InputStream in = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * date 之后 days 天的同一时刻
     */
    public static Date getAfterDay(int days, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar rolls over months and years and handles negative days, using the default time
        // zone.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 用 Base64 编码的 X.509 RSA 公钥分段解密
     */
    public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Each ciphertext block is one modulus long. A 2048-bit key gives 256-byte blocks, so 512
        // bytes of input decrypt in two doFinal calls whose plaintexts are concatenated.
        int blockSize = ((RSAPublicKey) key).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps the leading zero, so byte 0x0a prints as 0a, and negative bytes print as
            // two unsigned hex digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
