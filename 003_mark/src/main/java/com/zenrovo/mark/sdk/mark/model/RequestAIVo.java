/*
 * Request payload naming a model, a prompt, a streaming flag and options.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.Data;

import java.util.Map;

@Data
public class RequestAIVo {
    private String model;
    private String prompt;
    private Boolean stream;
    /**
     * Option values are untyped.
     */
    private Map<String, Object> options;

}
