/*
 * Immutable outcome of a licence check: a success flag and a message, both rendered by toString
 * for logging.
 */
package com.jalribex.license.sdk;

/**
 * license 校验结果
 */
public class LicenseVerifyResult {

    /**
     * Both fields are final and set only in the constructor; there are no setters.
     */
    private final boolean success;

    private final String message;

    public LicenseVerifyResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LicenseVerifyResult{success=" + success + ", message=" + message + "}";
    }
}
