/*
 * Returned after a successful login, holding the access and refresh tokens, the token lifetime and
 * the user's identity, roles and permissions.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import java.util.List;
import lombok.Data;

/**
 * 登录结果
 */
@Data
public class LoginVo {

    private String token;

    private String refreshToken;

    /**
     * Token 有效期（秒）
     */
    private Long expiresIn;

    private String userId;

    private String username;

    private String realName;

    private String avatar;

    private List<String> roles;

    private List<String> permissions;
}
