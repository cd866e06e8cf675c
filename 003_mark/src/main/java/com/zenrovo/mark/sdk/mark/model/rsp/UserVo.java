/*
 * Response data for a user: id, username, real name and numeric status, with Lombok-generated
 * accessors.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

@Data
public class UserVo {

    /**
     * 用户id
     */
    private String id;

    /**
     * 用户名
     */
    private String username;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 用户状态
     */
    private Integer status;


}
