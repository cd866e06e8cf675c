package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysMenuEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.MenuVo;

import java.util.List;

/**
 * 菜单权限 Service 接口
 * 
 * 提供菜单权限的查询和管理功能
 */
public interface SysMenuService extends IService<SysMenuEntity> {
    
    /**
     * 根据用户ID获取菜单列表
     * 
     * @param userId 用户ID
     * @return 菜单树形结构列表
     */
    List<MenuVo> getMenusByUserId(String userId);
    
    /**
     * 根据角色ID获取菜单列表
     * 
     * @param roleId 角色ID
     * @return 菜单树形结构列表
     */
    List<MenuVo> getMenusByRoleId(String roleId);
    
    /**
     * 获取所有菜单（树形结构）
     * 
     * @return 菜单树形结构列表
     */
    List<MenuVo> getAllMenus();
    
    /**
     * 根据菜单ID获取菜单详情
     * 
     * @param menuId 菜单ID
     * @return 菜单实体
     */
    SysMenuEntity getMenuById(String menuId);
    
    /**
     * 添加菜单
     * 
     * @param menu 菜单信息
     * @return 是否成功
     */
    boolean addMenu(SysMenuEntity menu);
    
    /**
     * 更新菜单
     * 
     * @param menu 菜单信息
     * @return 是否成功
     */
    boolean updateMenu(SysMenuEntity menu);
    
    /**
     * 删除菜单
     * 
     * @param menuId 菜单ID
     * @return 是否成功
     */
    boolean deleteMenu(String menuId);
    
    /**
     * 为角色分配菜单权限
     * 
     * @param roleId 角色ID
     * @param menuIds 菜单ID列表
     * @return 是否成功
     */
    boolean assignMenusToRole(String roleId, List<String> menuIds);
    
    /**
     * 获取角色的菜单权限ID列表
     * 
     * @param roleId 角色ID
     * @return 菜单ID列表
     */
    List<String> getMenuIdsByRoleId(String roleId);
    
    /**
     * 获取用户的权限标识列表
     * 
     * @param userId 用户ID
     * @return 权限标识列表
     */
    List<String> getPermissionCodesByUserId(String userId);
}
