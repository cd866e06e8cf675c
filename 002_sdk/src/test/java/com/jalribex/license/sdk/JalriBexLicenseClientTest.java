/*
 * Tests the licence client's builder and its verify path inside a JUnit temporary directory. The
 * client helper builds a client for a given licence path, using fixed holder and project values
 * and a keystore path inside that directory. The tests check three things: build reports every
 * missing required field in one message, a missing keystore path is refused with LicenseException,
 * and verify returns a failed result instead of throwing for a missing file and for a file that is
 * not a licence.
 */
package com.jalribex.license.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalribex.license.domain.Holder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JalriBexLicenseClientTest {

    @TempDir
    Path dir;

    private JalriBexLicenseClient client(Path licence) {
        return JalriBexLicenseClient.getBuilder()
                .setHolder(new Holder("user", "company", "dept"))
                .setProject("mark")
                .setLicAbsolutePath(licence.toString())
                .setClazz(JalriBexLicenseClientTest.class)
                .setKeyStorePath(dir.resolve("publicCerts.keystore").toString())
                .build();
    }

    @Test
    void buildNamesEveryMissingFieldAtOnce() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> JalriBexLicenseClient.getBuilder().build());
        // The four missing-field messages arrive joined by commas in a single exception, not one
        // per build attempt.
        assertEquals("持有者不能为null,项目名称不能为空,license绝对路径不能为空,检索类不能为null", e.getMessage());
    }

    @Test
    void buildWithoutKeyStoreIsRefused() {
        LicenseException e = assertThrows(LicenseException.class, () -> JalriBexLicenseClient.getBuilder()
                .setHolder(new Holder("user", "company", "dept")).setProject("mark")
                .setLicAbsolutePath("x.lic").setClazz(getClass()).build());
        assertTrue(e.getMessage().contains("keyStorePath"));
    }

    @Test
    void verifyRefusesMissingLicenceFile() {
        Path licence = dir.resolve("missing.lic");
        JalriBexLicenseClient client = client(licence);
        LicenseVerifyResult result = client.verify();
        assertFalse(result.isSuccess());
        assertEquals("未找到license文件,路径" + licence, result.getMessage());
        // verify also caches its result, and the cached value must equal the returned one.
        assertEquals(result, client.getVerifyResultCache());
    }

    @Test
    void verifyRefusesFileThatIsNotALicence() throws Exception {
        Path licence = Files.write(dir.resolve("fake.lic"), "not a licence".getBytes(StandardCharsets.UTF_8));
        LicenseVerifyResult result = client(licence).verify();
        assertFalse(result.isSuccess());
        assertEquals("安装license异常", result.getMessage());
    }
}
