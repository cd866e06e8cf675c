/*
 * Business types a message can be linked to, each with its stored string code.
 */
package com.zenrovo.mark.sdk.mark.constants;

/**
 * 消息关联的业务类型
 */
public enum BizType {
    TASK("task");

    private final String code;

    BizType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
