/*
 * Declares read-only statistics queries for an admin view, covering tasks, users and logins,
 * files, semantic trees, the whole system and a dashboard summary. Most return typed view objects.
 * Task overview and dashboard data come back as open string-keyed maps. The trend queries take a
 * number of days to cover, and the task trend also takes a period string.
 */
package com.zenrovo.mark.sdk.mark.service;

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

import java.util.List;
import java.util.Map;

/**
 * Holds no state and has no ordering between its calls. Each method is a separate query whose
 * result depends only on its arguments and on the implementation.
 */
public interface StatisticsService {
    
    /**
     * 获取任务总览数据
     */
    Map<String, Object> getTaskOverview();
    
    /**
     * 获取按语义树分类的任务统计
     */
    List<TaskBySemanticTreeVo> getTaskBySemanticTree();
    
    /**
     * 获取按用户分类的任务统计
     */
    List<TaskByUserVo> getTaskByUser();
    
    /**
     * 获取任务趋势数据
     * @param days 统计天数
     */
    List<TaskTrendVo> getTaskTrend(String period, int days);
    
    /**
     * 获取用户统计总览
     */
    UserStatisticsVo getUserOverview();
    
    /**
     * 获取用户活跃度列表
     */
    List<UserActivityVo> getUserActivityList();
    
    /**
     * 获取登录趋势数据
     * @param days 统计天数
     */
    List<LoginTrendVo> getLoginTrend(int days);
    
    /**
     * 获取文件统计总览
     */
    FileStatisticsVo getFileOverview();
    
    /**
     * 获取文件类型分布
     */
    List<FileTypeDistributionVo> getFileTypeDistribution();
    
    /**
     * 获取语义树使用统计
     */
    List<SemanticTreeUsageVo> getSemanticTreeUsage();
    
    /**
     * 获取语义树按行业分类统计
     */
    List<SemanticTreeIndustryVo> getSemanticTreeIndustryDistribution();
    
    /**
     * 获取系统概览统计
     */
    SystemOverviewVo getSystemOverview();
    
    /**
     * 获取首页统计数据
     */
    Map<String, Object> getDashboardData();
}
