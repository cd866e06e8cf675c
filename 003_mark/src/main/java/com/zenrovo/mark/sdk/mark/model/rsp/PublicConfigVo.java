/*
 * Holds public configuration values; Lombok @Data generates getters, setters, equals, hashCode and
 * toString.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

@Data
public class PublicConfigVo {
    private String systemName;
    private String systemVersion;
    private Long uploadMaxSize;
    private Long tokenExpire;
    private Boolean captchaEnabled;
}
