/*
 * Carries a refresh token; @NotBlank rejects null, empty or whitespace-only values when validated.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class RefreshTokenRequest {

    /**
     * 刷新Token
     */
    @NotBlank(message = "刷新Token不能为空")
    private String refreshToken;
}
