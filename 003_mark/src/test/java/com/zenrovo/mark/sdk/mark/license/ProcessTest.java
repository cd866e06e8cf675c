/*
 * Runs the licence checks in an empty temporary directory, where the native library is absent, and
 * expects each entry point to fail with a RuntimeException.
 */
package com.zenrovo.mark.sdk.mark.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessTest {

    @TempDir
    Path userDir;

    @Test
    void licenceCheckRefusesWithoutTheNativeLibrary() {
        // Init and verify each report the missing library in their exception message.
        RuntimeException init = assertThrows(RuntimeException.class, () -> new ProcessInit(userDir.toString()));
        assertTrue(init.getMessage().startsWith("缺少依赖库文件"));
        RuntimeException verify = assertThrows(RuntimeException.class, () -> Process.verify(userDir.toString(), ProductType.FAST_CONVERT));
        assertTrue(verify.getMessage().contains("yh_licence_verify"));
        assertThrows(RuntimeException.class, Process::verifyLicense);
    }
}
