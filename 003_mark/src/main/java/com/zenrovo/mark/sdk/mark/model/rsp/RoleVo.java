/*
 * Carries a role's fields and its permission strings, with Lombok @Data generating every accessor
 * and equality method.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import java.util.List;

import lombok.Data;

@Data
public class RoleVo {
    private String id;
    private String roleName;
    private String roleCode;
    private String description;
    private Integer status;
    private Integer sortOrder;
    private List<String> permission;

}
