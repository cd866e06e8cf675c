/*
 * Turns exceptions thrown from controllers into ResultVo failures: validation errors become 400
 * and the rest 500. Spring chooses the most specific handler, so a RuntimeException exposes its
 * own message while other checked exceptions get a fixed generic text.
 */
package com.zenrovo.mark.sdk.mark.common;

import com.zenrovo.mark.sdk.mark.model.ResultVo;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * 校验异常
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResultVo<String> handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        // Example: errors on name and age give "字段[name]错误：…; 字段[age]错误：…". Only field errors are
        // included; object-level errors do not appear in the summary.
        String errorSummary = e.getBindingResult().getFieldErrors().stream()
                .map(err -> String.format("字段[%s]错误：%s", err.getField(), err.getDefaultMessage()))
                .collect(Collectors.joining("; "));

        log.error("参数校验失败: {}", errorSummary);
        return ResultVo.fail(400, errorSummary);
    }


    @ExceptionHandler(RuntimeException.class)
    public ResultVo<String> handleRuntimeException(RuntimeException e) {
        e.printStackTrace();
        String message = e.getMessage();

        log.error("业务异常: {}", message);
        return ResultVo.fail(500, message);
    }

    /**
     * 未捕获的异常
     */
    @ExceptionHandler(Exception.class)
    public ResultVo<String> handleException(Exception e) {
        e.printStackTrace();
        String message = "系统内部错误，请联系管理员";
        log.error("全局未捕获异常: ", e);
        return ResultVo.fail(500, message);
    }
}
