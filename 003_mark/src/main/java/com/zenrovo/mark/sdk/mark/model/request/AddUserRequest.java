/*
 * Carries the fields for creating a user; the constraints apply when the request is
 * bean-validated.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import java.util.List;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import lombok.Data;

/**
 * 新增用户请求
 */
@Data
public class AddUserRequest {

    @NotBlank(message = "用户名不能为空")
    @Size(min = 2, max = 20, message = "用户名长度为2-20个字符")
    private String username;

    @NotBlank(message = "密码不能为空")
    @Size(min = 6, max = 20, message = "密码长度为6-20个字符")
    private String password;

    @Size(max = 20, message = "真实姓名最长20个字符")
    private String realName;

    @Email(message = "邮箱格式不正确")
    private String email;

    /**
     * Matches 11 digits that start with 1 followed by 3-9, for example 13812345678; a null phone
     * passes.
     */
    @Pattern(regexp = "^1[3-9]\\d{9}$", message = "手机号格式不正确")
    private String phone;

    private Integer gender;

    private String deptId;

    private String avatar;

    private String remark;

    private List<String> roleIds;
}
