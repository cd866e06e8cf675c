/*
 * Serves admin endpoints under /system/online that page through online-session records and force
 * sessions to log out by token id. Each handler is gated by a RequiresPermission code and
 * delegates to SysUserOnlineService, and the batch route repeats the single-token call for each
 * id.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserOnlineEntity;
import com.zenrovo.mark.sdk.mark.service.SysUserOnlineService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 在线用户管理控制器
 */
@RestController
@RequestMapping("/system/online")
public class SysOnlineController {

    @Autowired
    private SysUserOnlineService sysUserOnlineService;

    /**
     * 查询在线用户列表
     */
    @PostMapping("/list")
    @RequiresPermission("system:online:list")
    public ResultVo<IPage<SysUserOnlineEntity>> list(
            @RequestParam(required = false) String username,
            @RequestParam(required = false) String ipAddress,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        // pageNum is 1-based, so the defaults return rows 1–10, and pageNum=3 with pageSize=20
        // returns rows 41–60.
        Page<SysUserOnlineEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysUserOnlineEntity> wrapper = new LambdaQueryWrapper<>();
        // Blank filters (null, empty or whitespace) add no condition. The username is a LIKE
        // match, so adm finds admin, while the IP address must match exactly.
        if (StrUtil.isNotBlank(username)) {
            wrapper.like(SysUserOnlineEntity::getUsername, username);
        }
        if (StrUtil.isNotBlank(ipAddress)) {
            wrapper.eq(SysUserOnlineEntity::getIpAddress, ipAddress);
        }
        // The most recent logins come first on page 1.
        wrapper.orderByDesc(SysUserOnlineEntity::getLoginTime);
        IPage<SysUserOnlineEntity> result = sysUserOnlineService.page(page, wrapper);
        return ResultVo.success(result);
    }

    /**
     * 强制下线
     */
    @DeleteMapping("/{tokenId}")
    @RequiresPermission("system:online:forceLogout")
    public ResultVo<Void> forceLogout(@PathVariable String tokenId) {
        sysUserOnlineService.forceLogout(tokenId);
        return ResultVo.success();
    }

    /**
     * 批量强制下线
     */
    @DeleteMapping("/batch")
    @RequiresPermission("system:online:forceLogout")
    public ResultVo<Void> batchForceLogout(@RequestBody List<String> tokenIds) {
        // Tokens are logged out one service call at a time in list order. If a call throws,
        // earlier tokens stay logged out and later ones are skipped. An empty list changes nothing
        // and still returns success.
        for (String tokenId : tokenIds) {
            sysUserOnlineService.forceLogout(tokenId);
        }
        return ResultVo.success();
    }
}
