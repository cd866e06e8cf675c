/*
 * Serves menu trees per user, per role or for all active menus, along with menu CRUD and the
 * role-to-menu link table. Each tree read first loads flat SysMenuEntity rows and hands them to
 * buildMenuTree, which copies them into MenuVo and nests children under parents by id. The rows
 * come from the menu mapper's user or role queries, or from a status-1 list sorted by sortOrder. A
 * user whose permissions include "*:*:*" skips the per-user query and gets the full active tree.
 * Writes that touch both tables run in a transaction that rolls back on any exception.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysMenuMapper;
import com.zenrovo.mark.sdk.mark.mapper.SysRoleMenuMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysMenuEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysRoleMenuEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.MenuVo;
import com.zenrovo.mark.sdk.mark.service.SysMenuService;
import com.zenrovo.mark.sdk.mark.service.UserService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 系统菜单服务实现类
 * 提供系统菜单管理相关服务实现
 * 
 */
@Service
public class SysMenuServiceImpl extends ServiceImpl<SysMenuMapper, SysMenuEntity> implements SysMenuService {

    @Autowired
    private SysMenuMapper menuMapper;

    @Autowired
    private SysRoleMenuMapper roleMenuMapper;

    /**
     * Used here only to read a user's permission strings for the "*:*:*" check.
     */
    @Autowired
    private UserService userService;

    @Override
    public List<MenuVo> getMenusByUserId(String userId) {
        // A blank id returns an empty list before the permission lookup runs.
        if (StrUtil.isBlank(userId)) {
            return Collections.emptyList();
        }

        // 检查用户是否为超级管理员（通过权限判断）
        if (userService.getUserPermissions(userId).contains("*:*:*")) {
            // 超级管理员返回所有菜单
            return getAllMenus();
        }

        // 获取用户的菜单权限
        List<SysMenuEntity> menus = menuMapper.selectMenusByUserId(userId);
        return buildMenuTree(menus);
    }

    @Override
    public List<MenuVo> getMenusByRoleId(String roleId) {
        if (StrUtil.isBlank(roleId)) {
            return Collections.emptyList();
        }
        
        // 获取角色的菜单权限
        List<SysMenuEntity> menus = menuMapper.selectMenusByRoleId(roleId);
        return buildMenuTree(menus);
    }

    @Override
    public List<MenuVo> getAllMenus() {
        // Only status-1 menus are included, sorted by sortOrder ascending, and buildMenuTree keeps
        // that order among siblings.
        LambdaQueryWrapper<SysMenuEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysMenuEntity::getStatus, 1)
               .orderByAsc(SysMenuEntity::getSortOrder);
        
        List<SysMenuEntity> menus = this.list(wrapper);
        return buildMenuTree(menus);
    }

    @Override
    public SysMenuEntity getMenuById(String menuId) {
        return this.getById(menuId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean addMenu(SysMenuEntity menu) {
        // Only createdAt is stamped here; other fields are saved as the caller set them.
        menu.setCreatedAt(LocalDateTime.now());
        return this.save(menu);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateMenu(SysMenuEntity menu) {
        return this.updateById(menu);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteMenu(String menuId) {
        // 先删除菜单与角色的关联
        LambdaQueryWrapper<SysRoleMenuEntity> roleMenuWrapper = new LambdaQueryWrapper<>();
        // Role links are deleted before the menu row in the same transaction, so a failure in
        // either step undoes both.
        roleMenuWrapper.eq(SysRoleMenuEntity::getMenuId, menuId);
        roleMenuMapper.delete(roleMenuWrapper);

        // 再删除菜单
        return this.removeById(menuId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean assignMenusToRole(String roleId, List<String> menuIds) {
        // A blank role id returns false before anything is deleted.
        if (StrUtil.isBlank(roleId)) {
            return false;
        }

        // 删除原有的角色菜单关联
        LambdaQueryWrapper<SysRoleMenuEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysRoleMenuEntity::getRoleId, roleId);
        // Assignment replaces rather than merges: every existing link for the role is removed, and
        // a null or empty menuIds leaves the role with no menus.
        roleMenuMapper.delete(wrapper);

        // 添加新的角色菜单关联
        if (menuIds != null && !menuIds.isEmpty()) {
            LocalDateTime now = LocalDateTime.now();
            // Each id gets its own row with a fresh random UUID, so a menu id listed twice
            // produces two link rows.
            for (String menuId : menuIds) {
                SysRoleMenuEntity relation = new SysRoleMenuEntity();
                relation.setId(UUID.randomUUID().toString());
                relation.setRoleId(roleId);
                relation.setMenuId(menuId);
                roleMenuMapper.insert(relation);
            }
        }

        // Returns true whenever roleId is not blank; an insert failure surfaces as an exception
        // and rolls back the delete.
        return true;
    }

    @Override
    public List<String> getMenuIdsByRoleId(String roleId) {
        LambdaQueryWrapper<SysRoleMenuEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysRoleMenuEntity::getRoleId, roleId);
        // Ids come straight from the link rows, so menu status is not checked.
        return roleMenuMapper.selectList(wrapper)
                            .stream()
                            .map(SysRoleMenuEntity::getMenuId)
                            .collect(Collectors.toList());
    }

    @Override
    public List<String> getPermissionCodesByUserId(String userId) {
        if (StrUtil.isBlank(userId)) {
            return Collections.emptyList();
        }
        
        return menuMapper.selectPermissionCodesByUserId(userId);
    }

    /**
     * 构建菜单树形结构
     * @param menus 菜单列表
     * @return 树形结构的菜单列表
     */
    private List<MenuVo> buildMenuTree(List<SysMenuEntity> menus) {
        // Null or empty input yields an immutable empty list.
        if (menus == null || menus.isEmpty()) {
            return Collections.emptyList();
        }

        // 转换为VO对象
        List<MenuVo> menuVos = menus.stream()
                                   .map(menu -> {
                                       MenuVo menuVo = new MenuVo();
                                       // copyProperties copies same-named, type-compatible
                                       // properties such as id and parentId; children is filled in
                                       // below.
                                       BeanUtils.copyProperties(menu, menuVo);
                                       return menuVo;
                                   })
                                   .collect(Collectors.toList());

        // 按parent_id分组
        Map<String, List<MenuVo>> parentMap = menuVos.stream()
                                                    .collect(Collectors.groupingBy(
                                                        menu -> menu.getParentId() == null ? "0" : menu.getParentId()
                                                    ));

        // 设置子菜单
        menuVos.forEach(menu -> {
            // Menus are grouped by parentId, with null mapped to "0", and each menu takes the
            // group keyed by its own id as its children. For example, A (parent null), B (parent
            // A) and C (parent X, not in the list) give the groups {"0":[A], A:[B], X:[C]}. A gets
            // [B], B and C get empty lists, and only [A] is returned, so C appears nowhere in the
            // tree.
            List<MenuVo> children = parentMap.get(menu.getId());
            if (children != null) {
                menu.setChildren(children);
            } else {
                // Leaf menus get an empty list rather than null. The returned roots are the "0"
                // group, whose list keeps the input order.
                menu.setChildren(new ArrayList<>());
            }
        });

        // 返回根菜单（parent_id为null或0的菜单）
        return parentMap.getOrDefault("0", new ArrayList<>());
    }
}
