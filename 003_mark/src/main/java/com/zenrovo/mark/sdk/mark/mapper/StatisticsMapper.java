package com.zenrovo.mark.sdk.mark.mapper;

import com.zenrovo.mark.sdk.mark.model.vo.FileStatisticsVo;
import com.zenrovo.mark.sdk.mark.model.vo.FileTypeDistributionVo;
import com.zenrovo.mark.sdk.mark.model.vo.LoginTrendVo;
import com.zenrovo.mark.sdk.mark.model.vo.SemanticTreeIndustryVo;
import com.zenrovo.mark.sdk.mark.model.vo.SemanticTreeUsageVo;
import com.zenrovo.mark.sdk.mark.model.vo.SystemOverviewVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskBySemanticTreeVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskByUserVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskStatisticsVo;
import com.zenrovo.mark.sdk.mark.model.vo.TaskTrendVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserActivityVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserStatisticsVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 统计大屏 Mapper 接口
 */
@Mapper
public interface StatisticsMapper {

    // ==================== 1. 总览信息 ====================

    /**
     * 获取系统总览指标
     */
    SystemOverviewVo getSystemOverview();

    /**
     * 获取当天操作次数
     */
    Long getTodayOperationCount();

    /**
     * 获取平均任务数量
     */
    Double getAvgTaskCount();

    /**
     * 获取平均文件数量
     */
    Double getAvgFileCount();

    /**
     * 获取系统首次运行时间
     */
    String getSystemFirstRunTime();

    // ==================== 2. 任务主体信息 ====================

    /**
     * 获取任务统计
     */
    TaskStatisticsVo getTaskOverview();

    /**
     * 获取子任务统计
     */
    TaskStatisticsVo getSubTaskOverview();

    /**
     * 获取按语义树分类的任务统计
     */
    List<TaskBySemanticTreeVo> getTaskBySemanticTree();

    /**
     * 获取按语义树分类的子任务统计
     */
    List<TaskBySemanticTreeVo> getSubTaskBySemanticTree();

    /**
     * 获取按用户分类的任务统计
     */
    List<TaskByUserVo> getTaskByUser();

    /**
     * 获取任务执行趋势（按天）
     */
    List<TaskTrendVo> getTaskTrendByDay(@Param("days") int days);

    /**
     * 获取任务执行趋势（按周）
     */
    List<TaskTrendVo> getTaskTrendByWeek(@Param("weeks") int weeks);

    /**
     * 获取任务执行趋势（按月）
     */
    List<TaskTrendVo> getTaskTrendByMonth(@Param("months") int months);

    // ==================== 3. 用户中心信息 ====================

    /**
     * 获取用户统计
     */
    UserStatisticsVo getUserOverview();

    /**
     * 获取用户活跃度列表
     */
    List<UserActivityVo> getUserActivityList();

    /**
     * 获取用户登录趋势
     */
    List<LoginTrendVo> getLoginTrend(@Param("days") int days);

    // ==================== 4. 文件中心信息 ====================

    /**
     * 获取文件统计
     */
    FileStatisticsVo getFileOverview();

    /**
     * 获取按文件类型分类的文件统计
     */
    List<FileTypeDistributionVo> getFileTypeDistribution();

    // ==================== 5. 语义树信息 ====================

    /**
     * 获取语义树使用情况
     */
    List<SemanticTreeUsageVo> getSemanticTreeUsage();

    /**
     * 获取语义树行业分布
     */
    List<SemanticTreeIndustryVo> getSemanticTreeIndustryDistribution();

}
