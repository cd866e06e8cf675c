package com.zenrovo.mark.sdk.mark.model.rsp;

import java.util.List;

import lombok.Data;

/**
 * 菜单视图对象
 */
@Data
public class MenuVo {

    /** 主键ID */
    private String id;

    /** 菜单名称 */
    private String menuName;

    /** 菜单编码 */
    private String menuCode;

    /** 父菜单ID */
    private String parentId;

    /** 菜单类型 */
    private Integer menuType;

    /** 路由地址 */
    private String routePath;

    /** 组件路径 */
    private String componentPath;

    /** 重定向地址 */
    private String redirectPath;

    /** API接口URL */
    private String apiUrl;

    /** 菜单图标 */
    private String icon;

    /** 是否外链 */
    private Integer isExternal;

    /** 是否缓存 */
    private Integer isCached;

    /** 是否可见 */
    private Integer isVisible;

    /** 状态 */
    private Integer status;

    /** 排序 */
    private Integer sortOrder;

    /** 权限标识码 */
    private String permissionCode;

    /** 子菜单列表 */
    private List<MenuVo> children;
}
