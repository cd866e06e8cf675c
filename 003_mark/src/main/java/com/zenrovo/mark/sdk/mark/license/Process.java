/*
 * Checks the license file against this machine and a product. verify reads
 * userDir/config/license.lic, decrypts it with the embedded public key through YHHelp, and splits
 * the text on || into machine code, days, start millis and a product bit mask. It sets the static
 * isValid only when the code matches, the product bit is granted and now lies in the licensed
 * window; every other outcome throws ConvertException carrying the machine code. verifyLicense
 * keeps throwing until a verify has succeeded. The machine code is computed once and cached in
 * mCode.
 */
package com.zenrovo.mark.sdk.mark.license;

import cn.hutool.core.util.StrUtil;

import com.zenrovo.licence.LicenceJNI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * @desc: 进程对象
 */
public class Process {

    public static String mCode = null;

    private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRNB4v/ZUKGeUOm5CTqHdudWH5V2aX1bKXwAbFpShE16XvI+TuPey/Lx48UubKsy/UNnd21CJYk0V15QeNwAqV1cu18la1DhsYKpx8ZP2omuAkTAlZYOzAMf2WD1F8ytl/8lc05OdHuMwO3PDTlCREhOCZVRd6jH7JojCfQ2whKQIDAQAB";
    /**
     * Only verify writes this, and only true.
     */
    private static boolean isValid;
    private static String defaultCode = "5b7bca7905670cebf04b9cca4abf999e";
    /**
     * Chooses the native-library machine code over the class-path hash below.
     */
    private static boolean hardwareCheck = true;

    private Process() {
    }


    /**
     * The message is mCode, which is still null if no machine code was ever computed.
     */
    public static void verifyLicense() {
        if (!isValid)
            throw new RuntimeException(mCode);
    }

    public static void verify(String userDir, ProductType productType) throws Exception {
        String licenseFilePath = userDir + "/config/license.lic";
        // Computed first so each ConvertException below can carry it; with the hardware check on,
        // this throws a RuntimeException unless ProcessInit loaded the library.
        String code = getMachineCodeByDependencyLibrary();
        String publicKey = Process.publicKey;
        //license path & public key check
        if (StrUtil.isBlank(licenseFilePath) || StrUtil.isBlank(publicKey)) {
            throw new ConvertException(code);
        } else {
            //validation
            if (Files.exists(Paths.get(licenseFilePath))) {
                String key = getSingleLicenseKey(licenseFilePath, true, mCode);
                String[] split = key.split("\\|\\|");
                // At least four fields are required; field 0 must equal this machine's code, or
                // its MD5 must match defaultCode ignoring case.
                if (split.length >= 4 && (mCode.equals(split[0]) || defaultCode.equalsIgnoreCase(YHHelp.toMD5(split[0].getBytes(StandardCharsets.UTF_8))))) {
                    long currentTime = System.currentTimeMillis();
                    // A field that is not a number throws NumberFormatException here rather than
                    // ConvertException.
                    long startTime = Long.parseLong(split[2]);
                    int days = Integer.parseInt(split[1]);
                    int productTypes = Integer.parseInt(split[3]);
                    // Example: mask 5 grants FAST_CONVERT and OCR, so OCR passes because 5 & 4 ==
                    // 4, while OFD_TO_IMG fails because 5 & 2 == 0.
                    if ((productTypes & productType.getCode()) == productType.getCode()) {
                        long deadline = YHHelp.getAfterDay(days, new Date(startTime)).getTime();
                        // Both ends of the window are inclusive.
                        if (currentTime >= startTime && currentTime <= deadline) {
                            isValid = true;
                        } else {
                            throw new ConvertException(code);
                        }
                    } else {
                        throw new ConvertException(code);
                    }
                } else {
                    throw new ConvertException(code);
                }
            } else {
                throw new ConvertException(code);
            }
        }
    }

    /**
     * With isDecode the decrypted text is returned, and an empty result throws; without it the raw
     * file bytes come back as Base64.
     */
    public static String getSingleLicenseKey(String licenseFilePath, boolean isDecode, String code) throws Exception {
        Path path = Paths.get(licenseFilePath);
        if (!Files.exists(path)) {
            throw new ConvertException(code);
        }
        if (isDecode) {
            byte[] keyBytes = YHHelp.decryptByPublicKey(Files.readAllBytes(path), publicKey);
            if (keyBytes.length < 1) {
                throw new ConvertException(code);
            }
            return new String(keyBytes, StandardCharsets.UTF_8);
        } else {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(path));
        }
    }

    public static String getMachineCodeByDependencyLibrary() {
        // Once the code is cached, later calls skip both branches below.
        if (null != mCode) {
            return mCode;
        }
        //硬件校验
        boolean check = hardwareCheck;
        if (check) {
            // The native library must already have been loaded by ProcessInit.init.
            if (!LibraryInit.licenseIsLoad) {
                throw new RuntimeException("缺少依赖库文件【" + "yh_licence_verify" + "】");
            }
            LicenceJNI licenceJNI = new LicenceJNI();
            mCode = licenceJNI.getMachineCode();
        } else {
            String javaHome = System.getProperty("java.home");
            String classPath = System.getProperty("java.class.path");
            String dependencyDir = "yh-convert-1.0.0";
            String[] files = classPath.split(File.pathSeparator);
            List<String> exclude = Arrays.asList(dependencyDir);
            List<String> values = new ArrayList<>();
            for (String file : files) {
                String valueFile = new File(file).getAbsolutePath();
                boolean isJdk = valueFile.startsWith(javaHome);
                // Keeps class-path jars outside the JDK home, dropping any path that contains the
                // dependency directory name.
                if (valueFile.toLowerCase().endsWith(".jar") && !isJdk && exclude.stream().noneMatch(valueFile::contains)) {
                    values.add(file);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (String value : values) {
                Path path = Paths.get(value);
                if (Files.exists(path)) {
                    builder.append(YHHelp.md5HashCode(path));
                }
            }
            // The code is the MD5 of the concatenated per-jar hashes in class-path order, so
            // adding, removing or reordering kept jars changes it.
            mCode = YHHelp.toMD5(builder.toString().getBytes(StandardCharsets.UTF_8));
        }
        return mCode;
    }
}
