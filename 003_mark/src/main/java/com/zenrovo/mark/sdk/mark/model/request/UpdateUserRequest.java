package com.zenrovo.mark.sdk.mark.model.request;

import java.util.List;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * 更新用户请求
 */
@Data
public class UpdateUserRequest {

    /**
     * 用户ID
     */
    @NotBlank(message = "用户ID不能为空")
    private String id;

    /**
     * 真实姓名
     */
    @Size(max = 20, message = "真实姓名最长20个字符")
    private String realName;

    /**
     * 邮箱
     */
    @Email(message = "邮箱格式不正确")
    private String email;

    /**
     * 手机号
     */
    @Pattern(regexp = "^1[3-9]\\d{9}$", message = "手机号格式不正确")
    private String phone;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 部门ID
     */
    private String deptId;

    /**
     * 头像
     */
    private String avatar;

    /**
     * 备注
     */
    private String remark;

    /**
     * 角色ID列表
     */
    private List<String> roleIds;
}
