/*
 * Checked exception for failed license checks; Process passes the machine code as its message.
 */
package com.zenrovo.mark.sdk.mark.license;

/**
 * @desc: 转换异常
 */
public class ConvertException extends Exception {
    private String message;

    public ConvertException(String message) {
        super(message);
        this.message = message;
    }
}
