/*
 * Carries a password reset; @Size accepts null, so newPassword is only length-checked, 6 to 20
 * characters, when present.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class ResetPasswordRequest {

    /**
     * 用户ID
     */
    @NotBlank(message = "用户ID不能为空")
    private String userId;

    /**
     * 密码
     */
    @Size(min = 6, max = 20, message = "密码长度6-20个字符")
    private String newPassword;
}
