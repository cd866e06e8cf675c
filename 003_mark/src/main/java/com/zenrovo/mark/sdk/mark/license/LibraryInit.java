/*
 * Singleton that runs each kind of BaseProcess initialisation at most once per flag. A safelyInit
 * method takes its lock, calls the process's init only while the flag is true, then clears the
 * flag. If init throws, the flag stays true and the next call tries again. The flags are public
 * static, so ProcessInit reads initOther and sets licenseIsLoad directly.
 */
package com.zenrovo.mark.sdk.mark.license;

/**
 * @desc: 初始化公共变量
 */
public class LibraryInit {
    private static final Object ocrLOCK = new Object();
    private static final Object pdf2ofdLock = new Object();

    public static boolean initOcr = true;
    public static boolean initPdf2Ofd = true;
    public static boolean initOther = true;
    public static boolean licenseIsLoad = false;

    private static LibraryInit instance;

    /**
     * Creates the instance lazily under the class lock, so every caller gets the same object.
     */
    public synchronized static LibraryInit getInstance() {
        if (instance == null) {
            instance = new LibraryInit();
        }
        return instance;
    }

    private LibraryInit() {
    }

    /**
     * @description OCR安全初始化方法
     **/

    public void safelyInitOCR(BaseProcess baseProcess) {
        synchronized (ocrLOCK) {
            if (initOcr) {
                initOCR(baseProcess);
                // Cleared only after init returns normally.
                initOcr = false;
            }
        }
    }

    /**
     * @description pdf2ofd安全初始化方法
     **/

    public void safelyInitPDF2OFD(BaseProcess baseProcess) {
        synchronized (pdf2ofdLock) {
            if (initPdf2Ofd) {
                initPDF2OFD(baseProcess);
                initPdf2Ofd = false;
            }
        }
    }

    public void safelyInitOther(BaseProcess baseProcess, String userDir) {
        synchronized (pdf2ofdLock) {
            if (initOther) {
                initOther(baseProcess, userDir);
                initOther = false;
            }
        }
    }

    private synchronized void initOCR(BaseProcess baseProcess) {
        if (initOcr) {
            baseProcess.init();
        }
    }

    /**
     * @description 公共初始化方法
     **/
    private synchronized void initPDF2OFD(BaseProcess baseProcess) {
        if (initPdf2Ofd) {
            baseProcess.init();
        }
    }

    private synchronized void initOther(BaseProcess baseProcess, String userDir) {
        // Also skipped when ProcessInit has already loaded the license library.
        if (initOther && !licenseIsLoad) {
            baseProcess.init();
        }
    }
}
