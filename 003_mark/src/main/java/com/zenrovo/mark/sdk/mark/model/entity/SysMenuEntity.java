/*
 * Maps one row of the sys_menu table to a MyBatis-Plus entity, with Lombok accessors and explicit
 * column names for every field. parentId is a String, like id, so a row can name another row's id
 * as its parent. The Integer columns menuType, isExternal, isCached, isVisible and status store
 * codes whose meaning is not defined here. The created_at and updated_at audit times go through
 * LocalDateTimeTypeHandler. Because deleted carries @TableLogic, MyBatis-Plus turns deletes on
 * this entity into updates of that column, and its generated queries skip rows marked deleted. The
 * marker values come from MyBatis-Plus configuration.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;

/**
 * callSuper = false limits the generated equals and hashCode to this class's own fields. The class
 * declares no superclass, so only Object sits above it. Two instances with equal values in every
 * field, deleted and the audit fields included, compare equal.
 */
@Data
@TableName(value = "sys_menu")
@EqualsAndHashCode(callSuper = false)
public class SysMenuEntity {

    /**
     * 主键ID
     */
    @TableId(value = "id")
    private String  id;

    /**
     * 菜单名称
     */
    @TableField(value = "menu_name")
    private String menuName;

    /**
     * 菜单编码
     */
    @TableField(value = "menu_code")
    private String menuCode;

    /**
     * 父菜单ID
     */
    @TableField(value = "parent_id")
    private String parentId;

    /**
     * 菜单类型
     */
    @TableField(value = "menu_type")
    private Integer menuType;

    /**
     * 路由路径
     */
    @TableField(value = "route_path")
    private String routePath;

    /**
     * 组件路径
     */
    @TableField(value = "component_path")
    private String componentPath;

    /**
     * 重定向路径
     */
    @TableField(value = "redirect_path")
    private String redirectPath;

    /**
     * 关联API路径
     */
    @TableField(value = "api_url")
    private String apiUrl;

    /**
     * 图标
     */
    @TableField(value = "icon")
    private String icon;

    /**
     * 是否外链
     */
    @TableField(value = "is_external")
    private Integer isExternal;

    /**
     * 是否缓存
     */
    @TableField(value = "is_cached")
    private Integer isCached;

    /**
     * 是否可见
     */
    @TableField(value = "is_visible")
    private Integer isVisible;

    /**
     * 状态
     */
    @TableField(value = "status")
    private Integer status;

    /**
     * 排序序号
     */
    @TableField(value = "sort_order")
    private Integer sortOrder;

    /**
     * 权限编码
     */
    @TableField(value = "permission_code")
    private String permissionCode;

    /**
     * 创建人
     */
    @TableField(value = "created_by")
    private String createdBy;

    /**
     * 创建时间
     */
    @TableField(value = "created_at",typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    /**
     * 更新人
     */
    @TableField(value = "updated_by")
    private String updatedBy;

    /**
     * 更新时间
     */
    @TableField(value = "updated_at",typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime updatedAt;

    // 逻辑删除
    @TableField(value = "deleted")
    @TableLogic
    private Integer deleted;
}
