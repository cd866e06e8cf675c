/*
 * Carries optional user search filters with paging; pageNum defaults to 1 and pageSize to 10 when
 * not supplied, and unsupplied filters remain null.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import lombok.Data;

/**
 * 用户查询请求
 */
@Data
public class UserQueryRequest {

    /**
     * 用户名
     */
    private String username;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 角色ID
     */
    private String roleId;

    /**
     * 页码
     */
    private Integer pageNum = 1;

    /**
     * 每页条数
     */
    private Integer pageSize = 10;

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }
}
