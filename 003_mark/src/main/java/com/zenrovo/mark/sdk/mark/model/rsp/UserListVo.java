/*
 * User fields shown in lists, without the password that the stored entity holds, plus the user's
 * role ids and role codes.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import java.time.LocalDateTime;
import java.util.List;
import lombok.Data;

/**
 * 用户列表项
 */
@Data
public class UserListVo {

    private String id;

    private String username;

    private String realName;

    private String email;

    private String phone;

    private Integer gender;

    private String deptId;

    private String avatar;

    private Integer status;

    private String remark;

    private LocalDateTime lastLoginTime;

    private String lastLoginIp;

    private LocalDateTime createdAt;

    private List<String> roleIds;

    private List<String> roleCodes;
}
