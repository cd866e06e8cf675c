/*
 * Carries the fields of a semantic tree record; Lombok @Data generates accessors.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

@Data
public class SemanticTreeVo {
    private Integer id;
    private String userId;
    private String fileName;
    private String fileId;
    private Integer mode;
}
