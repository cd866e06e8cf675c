/*
 * Loads the native license library from userDir/libs as the initialisation step that LibraryInit
 * runs once. The constructor hands itself to safelyInitOther, which calls init. init picks
 * yh_licence_verify.dll on Windows or libyh_licence_verify.so elsewhere, loads it, and sets
 * LibraryInit.licenseIsLoad, which Process needs for the hardware machine code. A missing file
 * throws out of the constructor.
 */
package com.zenrovo.mark.sdk.mark.license;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc: 进程对象
 */
public class ProcessInit extends BaseProcess {

    private String userDir;

    public String getUserDir() {
        return userDir;
    }

    private static final Logger log = LoggerFactory.getLogger(ProcessInit.class);

    public ProcessInit(String userDir) {
        this.userDir = userDir;
        //加写线程锁、防止该操作重复执行
        if (LibraryInit.initOther) {
            LibraryInit.getInstance().safelyInitOther(this, userDir);
        }
    }

    @Override
    public void init() {
        String prefer = "";
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        if (isWindows) {
            prefer = "yh_licence_verify";
        } else {
            prefer = "libyh_licence_verify";
        }
        //加载授权校验依赖库
        String suffix = System.getProperty("os.name").toLowerCase().contains("win") ? ".dll" : ".so";
        String libPath = String.join("", new String[]{
                "libs",
                "/",
                prefer,
                suffix
        });
        // Example: userDir /opt/app on Linux gives /opt/app/libs/libyh_licence_verify.so.
        Path path = Paths.get(userDir, libPath);
        if (Files.exists(path)) {
            // System.load requires an absolute path, hence the conversion.
            System.load(path.toAbsolutePath().toString());
            LibraryInit.licenseIsLoad = true;
        } else {
            throw new RuntimeException("缺少依赖库文件【" + path + "】");
        }
    }
}
