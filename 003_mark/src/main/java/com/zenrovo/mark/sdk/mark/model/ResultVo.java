/*
 * Immutable API response holding a code, a message and a payload. The constructor is private, so
 * instances come only from the static factories.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.Getter;

/**
 * 统一返回结果：成功 code 200，失败默认 code 500
 */
@Getter
public class ResultVo<T> {

    private final int code;

    private final String msg;

    private final T data;

    private ResultVo(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResultVo<T> success() {
        // Both success factories use the message success; this one carries null data.
        return new ResultVo<>(200, "success", null);
    }

    public static <T> ResultVo<T> success(T data) {
        return new ResultVo<>(200, "success", data);
    }

    public static <T> ResultVo<T> fail(String msg) {
        return new ResultVo<>(500, msg, null);
    }

    /**
     * Lets callers pick a code other than the default 500.
     */
    public static <T> ResultVo<T> fail(int code, String msg) {
        return new ResultVo<>(code, msg, null);
    }
}
