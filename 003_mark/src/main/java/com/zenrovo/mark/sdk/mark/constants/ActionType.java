/*
 * Enumerates the operation kinds the system names, each constant carrying a Chinese display label
 * read through getValue; RoleType builds its permission lists from these constant names, and the
 * OperationLog annotation on controllers refers to them.
 */
package com.zenrovo.mark.sdk.mark.constants;

/**
 * 操作类型
 */
public enum ActionType {
    //创建任务
    CREATE_TASK("创建任务"),
    //创建子任务
    CREATE_SUB_TASK("创建子任务"),
    //ai标注任务
    AI_ANALYSIS_TASK("AI标注任务"),
    //取消任务
    CANCEL_TASK("取消任务"),
    //删除任务
    REMOVE_TASK("删除任务"),
    //更新任务文件
    UPDATE_MARK_FILE("更新任务文件"),
    //预览结果
    PREVIEW_RESULT("预览结果"),
    //下载结果
    DOWNLOAD_RESULT("下载结果"),
    //删除子任务
    REMOVE_SUB_TASK("删除子任务"),
    //查询子任务列表
    LIST_SUB_TASK("打开子任务列表"),
    //查询任务列表
    LIST_TASK("打开任务列表"),

    GET_TASK_INFO("获取任务信息"),

    //导出语义树为文字
    EXPORT_SUBTASK_CUSTOM_TAG("导出语义树为文字"),
    GET_TASK_FILE_INFO("获取任务文件信息"),
    //任务历史版本
    LIST_TASK_HISTORY_VERSION("获取任务历史版本"),
    ROLLBACK_TASK_HISTORY_VERSION("回滚任务历史版本"),

    // 用户管理
    USER_LIST("用户列表"),
    USER_QUERY("用户详情"),
    USER_ADD("添加用户"),
    USER_EDIT("修改用户"),
    USER_DELETE("删除用户"),
    USER_RESET_PWD("重置密码"),

    // 角色管理
    ROLE_LIST("角色列表"),
    ROLE_QUERY("角色详情"),
    ROLE_ADD("添加角色"),
    ROLE_EDIT("修改角色"),
    ROLE_DELETE("删除角色"),

    // 系统日志
    LOG_LOGIN("登录日志"),
    LOG_OPERATION("操作日志"),
    // 消息
    MESSAGE_LIST("消息列表"),
    MESSAGE_QUERY("消息详情"),
    MESSAGE_READ("消息已读"),
    MESSAGE_DELETE("消息删除"),



    ;


    /**
     * Display label set by the constructor; setValue replaces it on the single shared constant, so
     * the change is seen everywhere for the rest of the JVM.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    ActionType(String value) {
        this.value = value;
    }
}
