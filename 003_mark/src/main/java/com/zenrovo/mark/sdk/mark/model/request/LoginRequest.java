/*
 * Credentials submitted to log in; both must be non-blank to pass validation.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import javax.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 登录请求
 */
@Data
public class LoginRequest {

    @NotBlank(message = "用户名不能为空")
    private String username;

    @NotBlank(message = "密码不能为空")
    private String password;
}
