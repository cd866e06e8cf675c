/*
 * Defines the fixed roles, each with an id, a Chinese name, a code and a list of permission
 * strings built mostly from ActionType constant names. Lookups go by code: getByCode returns the
 * role and getPermissionByCode returns its list, and both return null when no code matches.
 */
package com.zenrovo.mark.sdk.mark.constants;

import com.google.common.collect.Lists;

import java.util.List;

public enum RoleType {
    /**
     * ADMIN's list lacks REMOVE_TASK, which OWNER has; OPERATOR drops the remove and download
     * entries, and AUDITOR holds only the four message actions.
     */
    ADMIN("1", "管理员","ADMIN",Lists.newArrayList(
            ActionType.REMOVE_SUB_TASK.name(),
            ActionType.DOWNLOAD_RESULT.name(),
            ActionType.AI_ANALYSIS_TASK.name(),
            ActionType.UPDATE_MARK_FILE.name(),
            ActionType.CANCEL_TASK.name(),
            ActionType.MESSAGE_LIST.name(),
            ActionType.MESSAGE_QUERY.name(),
            ActionType.MESSAGE_READ.name(),
            ActionType.MESSAGE_DELETE.name()

    )),
    OWNER("2", "所有者","OWNER",Lists.newArrayList(
            ActionType.REMOVE_SUB_TASK.name(),
            ActionType.DOWNLOAD_RESULT.name(),
            ActionType.AI_ANALYSIS_TASK.name(),
            ActionType.REMOVE_TASK.name(),
            ActionType.UPDATE_MARK_FILE.name(),
            ActionType.CANCEL_TASK.name(),
            ActionType.MESSAGE_LIST.name(),
            ActionType.MESSAGE_QUERY.name(),
            ActionType.MESSAGE_READ.name(),
            ActionType.MESSAGE_DELETE.name()
    )),
    OPERATOR("3", "标记员","OPERATOR",Lists.newArrayList(
            ActionType.AI_ANALYSIS_TASK.name(),
            ActionType.UPDATE_MARK_FILE.name(),
            ActionType.CANCEL_TASK.name(),
            ActionType.MESSAGE_LIST.name(),
            ActionType.MESSAGE_QUERY.name(),
            ActionType.MESSAGE_READ.name(),
            ActionType.MESSAGE_DELETE.name()

    )),
    AUDITOR("4", "质控员","AUDITOR",Lists.newArrayList(
            ActionType.MESSAGE_LIST.name(),
            ActionType.MESSAGE_QUERY.name(),
            ActionType.MESSAGE_READ.name(),
            ActionType.MESSAGE_DELETE.name()
    )),
    /**
     * The "viewTask" entry is a plain string, not an ActionType name, and OBSERVER is the only
     * role without MESSAGE_DELETE.
     */
    OBSERVER("5", "观察者","OBSERVER",Lists.newArrayList(
            "viewTask",
            ActionType.MESSAGE_LIST.name(),
            ActionType.MESSAGE_QUERY.name(),
            ActionType.MESSAGE_READ.name()
    ));

    private String id;
    private String role;
    private String code;

    /**
     * Lists.newArrayList yields a mutable ArrayList and getPermission returns that same instance,
     * so a caller adding to it changes the role's permissions for every later caller.
     */
    private List<String> permission;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<String> getPermission() {
        return permission;
    }

    public void setPermission(List<String> permission) {
        this.permission = permission;
    }


    RoleType(String id, String role, String code, List<String> permission) {
        this.id = id;
        this.role = role;
        this.code = code;
        this.permission = permission;
    }

    /**
     * 根据代码获取角色类型
     *
     * @param code 角色代码
     * @return 对应的角色类型枚举，如果找不到返回null
     */
    public static RoleType getByCode(String code) {
        // Compares against code, not id, and the match is case-sensitive: "ADMIN" finds ADMIN,
        // while "admin" or "1" returns null.
        for (RoleType roleType : RoleType.values()) {
            if (roleType.getCode().equals(code)) {
                return roleType;
            }
        }
        return null;
    }

    /**
     * 根据角色代码获取权限列表
     */
    public static List<String> getPermissionByCode(String code){
        // Uses the same code match as getByCode and returns the role's live list rather than a
        // copy.
        for(RoleType roleType : RoleType.values()){
            if(roleType.getCode().equals(code)){
                return roleType.getPermission();
            }
        }
        return null;
    }
}
