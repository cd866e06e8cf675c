/*
 * Serves menu endpoints under /menu: reading menus for the current user, for all users or for a
 * role, and creating, editing, deleting and assigning menus to roles. Each method hands its work
 * to SysMenuService, and the write operations turn the service's boolean into either a success or
 * a fixed failure message.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysMenuEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.MenuVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysMenuService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 菜单管理 前端控制器
 */
@RestController("sysMenuController")
@RequestMapping("/menu")
public class SysMenuController {

    /**
     * Performs all menu lookups and changes; the controller keeps no state of its own.
     */
    @Autowired
    private SysMenuService menuService;

    /**
     * 获取当前登录用户的菜单
     */
    @GetMapping("/user")
    public ResultVo<List<MenuVo>> getUserMenus() {
        // Unlike the other endpoints, this one carries no permission code. The user id comes from
        // the current login and never from the request.
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(menuService.getMenusByUserId(userId));
    }

    /**
     * 查询所有菜单列表
     */
    @GetMapping("/list")
    @RequiresPermission("system:menu:list")
    public ResultVo<List<MenuVo>> getAllMenus() {
        return ResultVo.success(menuService.getAllMenus());
    }

    /**
     * 查询角色分配的菜单列表
     */
    @GetMapping("/role/{roleId}")
    @RequiresPermission("system:menu:list")
    public ResultVo<List<MenuVo>> getMenusByRoleId(@PathVariable String roleId) {
        return ResultVo.success(menuService.getMenusByRoleId(roleId));
    }

    /**
     * 根据菜单ID查询详情
     */
    @GetMapping("/{menuId}")
    @RequiresPermission("system:menu:query")
    public ResultVo<SysMenuEntity> getMenuById(@PathVariable String menuId) {
        // Spring ranks literal paths above variables, so /menu/list and /menu/user reach their own
        // methods rather than this one with a menuId of "list" or "user".
        return ResultVo.success(menuService.getMenuById(menuId));
    }

    /**
     * 新增菜单
     */
    @PostMapping
    @RequiresPermission("system:menu:add")
    public ResultVo<String> addMenu(@RequestBody @Valid SysMenuEntity menu) {
        // @Valid rejects an invalid body before this method runs. On success the response carries
        // menu.getId() read after addMenu, so the id must be present on this same object by then.
        return menuService.addMenu(menu) ? ResultVo.success(menu.getId()) : ResultVo.fail("添加菜单失败");
    }

    /**
     * 修改菜单
     */
    @PutMapping
    @RequiresPermission("system:menu:edit")
    public ResultVo<Void> updateMenu(@RequestBody @Valid SysMenuEntity menu) {
        return menuService.updateMenu(menu) ? ResultVo.success() : ResultVo.fail("修改菜单失败");
    }

    /**
     * 删除菜单
     */
    @DeleteMapping("/{menuId}")
    @RequiresPermission("system:menu:delete")
    public ResultVo<Void> deleteMenu(@PathVariable String menuId) {
        return menuService.deleteMenu(menuId) ? ResultVo.success() : ResultVo.fail("删除菜单失败");
    }

    /**
     * 为角色分配菜单权限
     */
    @PostMapping("/role/{roleId}")
    @RequiresPermission("system:menu:assign")
    public ResultVo<Void> assignMenusToRole(@PathVariable String roleId, @RequestBody List<String> menuIds) {
        // The body is a JSON array of menu ids, for example ["a","b"]. The service's boolean alone
        // decides between success and the failure message.
        return menuService.assignMenusToRole(roleId, menuIds) ? ResultVo.success() : ResultVo.fail("分配菜单失败");
    }

    /**
     * 查询角色已分配的菜单ID列表
     */
    @GetMapping("/role/{roleId}/ids")
    @RequiresPermission("system:menu:list")
    public ResultVo<List<String>> getMenuIdsByRoleId(@PathVariable String roleId) {
        // Returns only ids, unlike /role/{roleId}, which returns full MenuVo items; the extra /ids
        // segment keeps the two routes apart.
        return ResultVo.success(menuService.getMenuIdsByRoleId(roleId));
    }
}
