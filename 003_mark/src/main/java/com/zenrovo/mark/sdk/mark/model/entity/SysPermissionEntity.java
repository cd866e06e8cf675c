/*
 * Maps one row of the sys_permission table to a MyBatis-Plus entity, binding each field to the
 * column named in its annotation. parentId has the same String type as id, while sortOrder,
 * permissionType and status are nullable Integers with no default set here. Both timestamps are
 * converted by LocalDateTimeTypeHandler. deleted enables logical deletion, so MyBatis-Plus deletes
 * only flag rows and its generated queries leave the flagged ones out.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("sys_permission")
public class SysPermissionEntity {
    /**
     * 主键ID
     */
    @TableId("id")
    private String id;

    /**
     * 权限名称
     */
    @TableField("permission_name")
    private String permissionName;

    /**
     * 权限标识
     */
    @TableField("permission_code")
    private String permissionCode;

    /**
     * 权限类型
     */
    @TableField("permission_type")
    private Integer permissionType;

    /**
     * 父级ID
     */
    @TableField("parent_id")
    private String parentId;

    /**
     * 菜单URL
     */
    @TableField("menu_url")
    private String menuUrl;

    /**
     * 接口URL
     */
    @TableField("api_url")
    private String apiUrl;

    /**
     * 图标
     */
    @TableField("icon")
    private String icon;

    /**
     * 排序号
     */
    @TableField("sort_order")
    private Integer sortOrder;

    /**
     * 状态
     */
    @TableField("status")
    private Integer status;

    /**
     * 创建人
     */
    @TableField("created_by")
    private String createdBy;

    /**
     * 创建时间
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    /**
     * 更新人
     */
    @TableField("updated_by")
    private String updatedBy;

    /**
     * 更新时间
     */
    @TableField(value = "updated_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime updatedAt;

    /**
     * 逻辑删除标记
     */
    @TableField("deleted")
    @TableLogic
    private Integer deleted;

}
