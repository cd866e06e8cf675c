/*
 * Unchecked exception for licence install or verify failures, optionally wrapping the underlying
 * cause.
 */
package com.jalribex.license.sdk;

/**
 * license 安装或校验中的异常
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
