/*
 * Message kinds, each with a numeric code and a display description.
 */
package com.zenrovo.mark.sdk.mark.constants;

/**
 * 消息类型
 */
public enum MessageType {
    TASK_SUCCESS(1, "任务成功"),
    TASK_FAILED(2, "任务失败"),
    TASK_SUBMIT(3, "任务提交"),
    SYSTEM(4, "系统消息");

    private final Integer code;

    private final String desc;

    MessageType(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Linear scan over values(); an unknown or null code returns null, because
     * type.code.equals(null) is false.
     */
    public static MessageType getByCode(Integer code) {
        for (MessageType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
