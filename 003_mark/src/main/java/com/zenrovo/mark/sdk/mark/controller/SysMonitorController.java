/*
 * Reports server, disk, JVM and heap figures under /system/monitor and can request a garbage
 * collection. The controller holds no state: each call gathers fresh data from ServerMonitorUtil,
 * JvmMonitorUtil or Runtime and returns it in a map, and /jvm and /info combine several utility
 * results under fixed keys.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.util.ServerMonitorUtil;
import com.zenrovo.mark.sdk.mark.util.JvmMonitorUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统监控 前端控制器
 */
@RestController
@RequestMapping("/system/monitor")
public class SysMonitorController {

    /**
     * 获取服务器系统信息
     */
    @GetMapping("/server")
    @RequiresPermission("system:monitor:server")
    public ResultVo<Map<String, Object>> getServerInfo() {
        return ResultVo.success(ServerMonitorUtil.getServerInfo());
    }

    /**
     * 获取 JVM 监控信息
     */
    @GetMapping("/jvm")
    @RequiresPermission("system:monitor:jvm")
    public ResultVo<Map<String, Object>> getJvmInfo() {
        // Gathers six JVM sections under the keys jvm, memoryPool, gc, thread, classLoading and
        // inputArguments.
        Map<String, Object> result = new HashMap<>();
        result.put("jvm", JvmMonitorUtil.getJvmInfo());
        result.put("memoryPool", JvmMonitorUtil.getMemoryPoolInfo());
        result.put("gc", JvmMonitorUtil.getGcInfo());
        result.put("thread", JvmMonitorUtil.getThreadInfo());
        result.put("classLoading", JvmMonitorUtil.getClassLoadingInfo());
        result.put("inputArguments", JvmMonitorUtil.getInputArguments());
        return ResultVo.success(result);
    }

    /**
     * 获取磁盘使用信息
     */
    @GetMapping("/disk")
    @RequiresPermission("system:monitor:server")
    public ResultVo<Map<String, Object>> getDiskInfo() {
        return ResultVo.success(ServerMonitorUtil.getDiskInfo());
    }

    /**
     * 获取运行时内存信息
     */
    @GetMapping("/cache")
    @RequiresPermission("system:monitor:cache")
    public ResultVo<Map<String, Object>> getCacheInfo() {
        Map<String, Object> result = new HashMap<>();
        Runtime runtime = Runtime.getRuntime();
        // Total and free memory are read in separate calls, and used memory is derived as total
        // minus free rather than read directly.
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();
        // Byte counts become whole megabytes through integer division, so 1,572,864 bytes reports
        // as 1. Each value has a matching Unit key.
        result.put("totalMemory", totalMemory / 1024 / 1024);
        result.put("totalMemoryUnit", "MB");
        result.put("freeMemory", freeMemory / 1024 / 1024);
        result.put("freeMemoryUnit", "MB");
        result.put("usedMemory", usedMemory / 1024 / 1024);
        result.put("usedMemoryUnit", "MB");
        result.put("maxMemory", maxMemory / 1024 / 1024);
        result.put("maxMemoryUnit", "MB");
        // Usage is the share of the current heap in use, rounded to two decimals. For 100 MB used
        // of 300 MB, 33.333… times 100 is 3333.33, which rounds to 3333, and dividing by 100.0
        // gives 33.33. A total of zero yields 0.0 instead of dividing by zero.
        result.put("usage", Math.round((totalMemory > 0 ? (double) usedMemory / totalMemory * 100 : 0) * 100) / 100.0);
        result.put("usageUnit", "%");
        return ResultVo.success(result);
    }

    /**
     * 触发垃圾回收
     */
    @DeleteMapping("/cache")
    @RequiresPermission("system:monitor:cache")
    public ResultVo<Void> clearCache() {
        // System.gc only requests a collection and the JVM may ignore it, so a success response
        // means the request was made, not that memory was freed.
        System.gc();
        return ResultVo.success();
    }

    /**
     * 获取系统总览信息
     */
    @GetMapping("/info")
    @RequiresPermission("system:monitor:server")
    public ResultVo<Map<String, Object>> getSystemInfo() {
        Map<String, Object> result = new HashMap<>();
        // The overview reuses the server, jvm, disk, thread and gc collectors but leaves out
        // memory pools, class loading and input arguments.
        result.put("server", ServerMonitorUtil.getServerInfo());
        result.put("jvm", JvmMonitorUtil.getJvmInfo());
        result.put("disk", ServerMonitorUtil.getDiskInfo());
        result.put("thread", JvmMonitorUtil.getThreadInfo());
        result.put("gc", JvmMonitorUtil.getGcInfo());
        return ResultVo.success(result);
    }
}
