/*
 * Adds permission identifiers to a user list item; callSuper makes equals and hashCode include the
 * inherited fields.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户详情：列表项加上用户的权限标识
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserDetailVo extends UserListVo {

    private List<String> permissions;
}
