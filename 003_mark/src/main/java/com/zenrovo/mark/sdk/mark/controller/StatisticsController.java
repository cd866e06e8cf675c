/*
 * Exposes read-only statistics under /statistics as GET endpoints. Each endpoint calls one
 * StatisticsService method and wraps its return value in ResultVo.success. The controller keeps no
 * state besides the injected service and does no computation, filtering or validation, so every
 * figure comes from the service. Endpoints are grouped by area (dashboard, task, user, file,
 * semantic tree, system), and each carries a RequiresPermission string for its area. The four task
 * endpoints share one string, the three user endpoints share one, and the file and semantic-tree
 * pairs each share one.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.vo.FileStatisticsVo;
import com.zenrovo.mark.sdk.mark.model.vo.FileTypeDistributionVo;
import com.zenrovo.mark.sdk.mark.model.vo.LoginTrendVo;
import com.zenrovo.mark.sdk.mark.model.vo.SemanticTreeIndustryVo;
import com.zenrovo.mark.sdk.mark.model.vo.SemanticTreeUsageVo;
import com.zenrovo.mark.sdk.mark.model.vo.SystemOverviewVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskBySemanticTreeVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskByUserVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskTrendVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserActivityVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserStatisticsVo;
import com.zenrovo.mark.sdk.mark.service.StatisticsService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/statistics")
public class StatisticsController {

    /**
     * Field-injected service that does every query; each endpoint below calls it exactly once.
     */
    @Autowired
    private StatisticsService statisticsService;

    /**
     * Returns a loosely typed map rather than a dedicated view object, so the keys a client reads
     * are decided entirely by getDashboardData.
     */
    @GetMapping("/dashboard")
    @RequiresPermission("statistics:dashboard")
    public ResultVo<Map<String, Object>> getDashboard() {
        return ResultVo.success(statisticsService.getDashboardData());
    }

    @GetMapping("/task/overview")
    @RequiresPermission("statistics:task:view")
    public ResultVo<Map<String, Object>> getTaskOverview() {
        return ResultVo.success(statisticsService.getTaskOverview());
    }

    @GetMapping("/task/by-semantic-tree")
    @RequiresPermission("statistics:task:view")
    public ResultVo<List<TaskBySemanticTreeVo>> getTaskBySemanticTree() {
        return ResultVo.success(statisticsService.getTaskBySemanticTree());
    }

    @GetMapping("/task/by-user")
    @RequiresPermission("statistics:task:view")
    public ResultVo<List<TaskByUserVo>> getTaskByUser() {
        return ResultVo.success(statisticsService.getTaskByUser());
    }

    /**
     * Both parameters are optional, so a bare request calls getTaskTrend("day", 30). Values are
     * forwarded unchanged, so another type string or a zero or negative limit reaches the service
     * as sent. A non-numeric limit fails Spring's conversion to int before this method runs.
     */
    @GetMapping("/task/trend")
    @RequiresPermission("statistics:task:view")
    public ResultVo<List<TaskTrendVo>> getTaskTrend(
            @RequestParam(defaultValue = "day") String type,
            @RequestParam(defaultValue = "30") int limit) {
        return ResultVo.success(statisticsService.getTaskTrend(type, limit));
    }

    @GetMapping("/user/overview")
    @RequiresPermission("statistics:user:view")
    public ResultVo<UserStatisticsVo> getUserOverview() {
        return ResultVo.success(statisticsService.getUserOverview());
    }

    @GetMapping("/user/activity")
    @RequiresPermission("statistics:user:view")
    public ResultVo<List<UserActivityVo>> getUserActivity() {
        return ResultVo.success(statisticsService.getUserActivityList());
    }

    /**
     * days defaults to 30 when absent. Like limit above, it is bound to a primitive int, so a
     * non-numeric value is rejected during binding and the service is never called.
     */
    @GetMapping("/user/login-trend")
    @RequiresPermission("statistics:user:view")
    public ResultVo<List<LoginTrendVo>> getLoginTrend(
            @RequestParam(defaultValue = "30") int days) {
        return ResultVo.success(statisticsService.getLoginTrend(days));
    }

    @GetMapping("/file/overview")
    @RequiresPermission("statistics:file:view")
    public ResultVo<FileStatisticsVo> getFileOverview() {
        return ResultVo.success(statisticsService.getFileOverview());
    }

    @GetMapping("/file/type-distribution")
    @RequiresPermission("statistics:file:view")
    public ResultVo<List<FileTypeDistributionVo>> getFileTypeDistribution() {
        return ResultVo.success(statisticsService.getFileTypeDistribution());
    }

    /**
     * The semantic-tree pair shares one permission string, separate from the task string, even
     * though task counts per semantic tree are served under the task area.
     */
    @GetMapping("/semantic-tree/usage")
    @RequiresPermission("statistics:semantic:view")
    public ResultVo<List<SemanticTreeUsageVo>> getSemanticTreeUsage() {
        return ResultVo.success(statisticsService.getSemanticTreeUsage());
    }

    @GetMapping("/semantic-tree/industry-distribution")
    @RequiresPermission("statistics:semantic:view")
    public ResultVo<List<SemanticTreeIndustryVo>> getSemanticTreeIndustryDistribution() {
        return ResultVo.success(statisticsService.getSemanticTreeIndustryDistribution());
    }

    /**
     * Carries a permission string that no other endpoint in this controller uses.
     */
    @GetMapping("/system/overview")
    @RequiresPermission("statistics:system:view")
    public ResultVo<SystemOverviewVo> getSystemOverview() {
        return ResultVo.success(statisticsService.getSystemOverview());
    }
}
