/*
 * Builds dashboard statistics by taking raw aggregates from StatisticsMapper and filling in the
 * derived fields the queries leave unset: completion rates, percentage shares, industry names and
 * system run days. Most methods make one or a few mapper calls and then update the returned value
 * objects in place before returning them. getTaskBySemanticTree merges two query results by
 * semantic tree id before it derives rates and sorts. getDashboardData calls several of the other
 * public methods and collects their results under fixed keys. The class keeps no state beyond the
 * injected mapper.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.zenrovo.mark.sdk.mark.constants.IndustryType;
import com.zenrovo.mark.sdk.mark.mapper.StatisticsMapper;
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
import com.zenrovo.mark.sdk.mark.service.StatisticsService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 统计分析服务实现类
 */
@Service
public class StatisticsServiceImpl implements StatisticsService {

    @Autowired
    private StatisticsMapper statisticsMapper;

    @Override
    public Map<String, Object> getTaskOverview() {
        // Result keys are "task" and "subTask". Either value may be null when the mapper returns
        // no row, and then no success rate is set on it.
        Map<String, Object> result = new HashMap<>();

        // 任务总览
        TaskStatisticsVo taskOverview = statisticsMapper.getTaskOverview();
        if (taskOverview != null) {
            // Success rate is completed over total as a percentage with two decimals, e.g. 3
            // completed of 7 gives 42.86; a null or zero total gives 0.0.
            taskOverview.setSuccessRate(calculateRate(
                    taskOverview.getCompletedCount(),
                    taskOverview.getTotalCount()));
        }
        result.put("task", taskOverview);

        // 子任务总览
        TaskStatisticsVo subTaskOverview = statisticsMapper.getSubTaskOverview();
        if (subTaskOverview != null) {
            subTaskOverview.setSuccessRate(calculateRate(
                    subTaskOverview.getCompletedCount(),
                    subTaskOverview.getTotalCount()));
        }
        result.put("subTask", subTaskOverview);

        return result;
    }

    @Override
    public List<TaskBySemanticTreeVo> getTaskBySemanticTree() {
        // 获取任务按语义树分布
        List<TaskBySemanticTreeVo> taskList = statisticsMapper.getTaskBySemanticTree();
        // 获取子任务按语义树分布
        List<TaskBySemanticTreeVo> subTaskList = statisticsMapper.getSubTaskBySemanticTree();

        // 合并数据（按语义树ID合并）
        Map<String, TaskBySemanticTreeVo> treeMap = new HashMap<>();

        // 先处理任务数据
        for (TaskBySemanticTreeVo vo : taskList) {
            // Task rows go in first so the sub-task loop can fold into them; a later task row with
            // the same tree id replaces an earlier one.
            treeMap.put(vo.getSemanticTreeId(), vo);
        }

        // 合并子任务数据
        for (TaskBySemanticTreeVo vo : subTaskList) {
            TaskBySemanticTreeVo existing = treeMap.get(vo.getSemanticTreeId());
            if (existing != null) {
                // 已存在，合并子任务数据
                existing.setSubTaskCount(vo.getSubTaskCount());
                existing.setPendingCount(existing.getPendingCount() + vo.getPendingCount());
                existing.setProcessingCount(existing.getProcessingCount() + vo.getProcessingCount());
                existing.setCompletedCount(existing.getCompletedCount() + vo.getCompletedCount());
                existing.setFailedCount(existing.getFailedCount() + vo.getFailedCount());
            } else {
                // 不存在，直接添加
                treeMap.put(vo.getSemanticTreeId(), vo);
            }
        }

        // 转换为列表并计算完成率
        List<TaskBySemanticTreeVo> resultList = new ArrayList<>(treeMap.values());
        for (TaskBySemanticTreeVo vo : resultList) {
            // 完成率基于总任务数（任务数+子任务数）
            long totalTasks = vo.getTaskCount() + vo.getSubTaskCount();
            // After the merge the completed count includes sub-tasks, so it is divided by tasks
            // plus sub-tasks; e.g. 5 tasks, 15 sub-tasks and 10 completed give 50.0.
            vo.setCompleteRate(calculateRate(vo.getCompletedCount(), totalTasks));
            // 设置行业名称
            vo.setIndustryName(getIndustryName(vo.getIndustry()));
        }

        // 按总任务数降序排序
        resultList.sort((a, b) -> {
            long totalA = a.getTaskCount() + a.getSubTaskCount();
            long totalB = b.getTaskCount() + b.getSubTaskCount();
            // Arguments are swapped so the tree with the most tasks plus sub-tasks comes first;
            // equal totals keep the unspecified order that came out of the HashMap.
            return Long.compare(totalB, totalA);
        });

        return resultList;
    }

    @Override
    public List<TaskByUserVo> getTaskByUser() {
        List<TaskByUserVo> result = statisticsMapper.getTaskByUser();
        for (TaskByUserVo vo : result) {
            // Per-user rate uses the same two-decimal percentage as the overview, and 0.0 for a
            // user with no tasks.
            vo.setCompleteRate(calculateRate(vo.getCompletedTasks(), vo.getTotalTasks()));
        }
        return result;
    }

    @Override
    public List<TaskTrendVo> getTaskTrend(String type, int limit) {
        // A non-positive limit falls back to 30 periods.
        if (limit <= 0) {
            limit = 30;
        }
        // Only "week" and "month" pick their own queries; "day" and any other value use the daily
        // query.
        switch (type) {
            case "week":
                return statisticsMapper.getTaskTrendByWeek(limit);
            case "month":
                return statisticsMapper.getTaskTrendByMonth(limit);
            default:
                return statisticsMapper.getTaskTrendByDay(limit);
        }
    }

    @Override
    public UserStatisticsVo getUserOverview() {
        UserStatisticsVo overview = statisticsMapper.getUserOverview();
        // The two averages are queried only when at least one user exists; otherwise the mapper's
        // object is returned as it came. A null average, as an SQL AVG over no rows gives, is
        // stored as 0.0.
        if (overview != null && overview.getTotalCount() > 0) {
            Double avgTaskCount = statisticsMapper.getAvgTaskCount();
            Double avgFileCount = statisticsMapper.getAvgFileCount();
            overview.setAvgTaskCount(avgTaskCount != null ? avgTaskCount : 0.0);
            overview.setAvgFileCount(avgFileCount != null ? avgFileCount : 0.0);
        }
        return overview;
    }

    @Override
    public List<UserActivityVo> getUserActivityList() {
        return statisticsMapper.getUserActivityList();
    }

    @Override
    public List<LoginTrendVo> getLoginTrend(int days) {
        // A non-positive day count falls back to 30.
        if (days <= 0) {
            days = 30;
        }
        return statisticsMapper.getLoginTrend(days);
    }

    @Override
    public FileStatisticsVo getFileOverview() {
        return statisticsMapper.getFileOverview();
    }

    @Override
    public List<FileTypeDistributionVo> getFileTypeDistribution() {
        List<FileTypeDistributionVo> result = statisticsMapper.getFileTypeDistribution();
        // 计算占比
        long totalCount = result.stream().mapToLong(FileTypeDistributionVo::getFileCount).sum();
        // With an empty list or a zero sum no percentage is set.
        if (totalCount > 0) {
            for (FileTypeDistributionVo vo : result) {
                double percentage = (double) vo.getFileCount() / totalCount * 100;
                vo.setPercentage(percentage);
            }
        }
        return result;
    }

    @Override
    public List<SemanticTreeUsageVo> getSemanticTreeUsage() {
        List<SemanticTreeUsageVo> result = statisticsMapper.getSemanticTreeUsage();
        for (SemanticTreeUsageVo vo : result) {
            // Industry names come from the stored ordinal, with the fallbacks described in
            // getIndustryName.
            vo.setIndustryName(getIndustryName(vo.getIndustry()));
        }
        return result;
    }

    @Override
    public List<SemanticTreeIndustryVo> getSemanticTreeIndustryDistribution() {
        List<SemanticTreeIndustryVo> result = statisticsMapper.getSemanticTreeIndustryDistribution();
        // 计算占比
        long totalCount = result.stream().mapToLong(SemanticTreeIndustryVo::getTreeCount).sum();
        // Percentages and industry names are both set only when the tree counts sum above zero;
        // otherwise the list is returned unchanged.
        if (totalCount > 0) {
            for (SemanticTreeIndustryVo vo : result) {
                double percentage = (double) vo.getTreeCount() / totalCount * 100;
                vo.setPercentage(percentage);
                vo.setIndustryName(getIndustryName(vo.getIndustry()));
            }
        }
        return result;
    }

    @Override
    public SystemOverviewVo getSystemOverview() {
        SystemOverviewVo overview = statisticsMapper.getSystemOverview();
        if (overview != null) {
            // 设置今日操作数
            Long todayOperationCount = statisticsMapper.getTodayOperationCount();
            // The count is stored as returned, even when the mapper gives null.
            overview.setTodayOperationCount(todayOperationCount);

            // 计算系统运行时间
            String systemFirstRunTime = statisticsMapper.getSystemFirstRunTime();
            
            // Run days fall back to 1 when no first-run time is recorded or it cannot be parsed;
            // parse exceptions from parseDate end up in the catch below.
            if (systemFirstRunTime != null && !systemFirstRunTime.isEmpty()) {
                try {
                    // 只取日期部分解析
                    LocalDate firstRunDate = parseDate(systemFirstRunTime);
                    LocalDate today = LocalDate.now();
                    
                    // 计算天数差（包括首次运行当天）
                    long days = ChronoUnit.DAYS.between(firstRunDate, today) + 1;
                    // Counting inclusively, a system first run three days ago reports 4 days; a
                    // first-run date later than today gives zero or less and is raised to 1.
                    overview.setRunDays(Math.max(days, 1L));
                } catch (Exception e) {
                    // 如果解析失败，设置默认值
                    overview.setRunDays(1L);
                }
            } else {
                overview.setRunDays(1L);
            }
        }
        return overview;
    }

    @Override
    public Map<String, Object> getDashboardData() {
        // Each part runs its own mapper queries, so the parts are not read as one snapshot; both
        // trends are fixed to the last seven days.
        Map<String, Object> result = new HashMap<>();

        // 系统概览
        result.put("systemOverview", getSystemOverview());

        // 任务概览
        result.put("taskOverview", getTaskOverview());

        // 用户概览
        result.put("userOverview", getUserOverview());

        // 文件概览
        result.put("fileOverview", getFileOverview());

        // 最近7天任务趋势
        result.put("taskTrend", getTaskTrend("day", 7));

        // 最近7天登录趋势
        result.put("loginTrend", getLoginTrend(7));

        return result;
    }

    /**
     * 计算比率
     *
     * @param numerator   分子
     * @param denominator 分母
     * @return 百分比（保留2位小数）
     */
    private Double calculateRate(Long numerator, Long denominator) {
        // A null or zero denominator yields 0.0 instead of dividing; a null numerator counts as
        // zero.
        if (denominator == null || denominator == 0) {
            return 0.0;
        }
        if (numerator == null) {
            numerator = 0L;
        }
        double rate = (double) numerator / denominator;
        // Scaling by 10000, rounding and dividing by 100 gives a percentage with two decimals,
        // e.g. 0.123456 becomes 1234.56, rounds to 1235 and returns 12.35.
        return Math.round(rate * 10000.0) / 100.0;
    }

    /**
     * 获取行业名称
     *
     * @param industry 行业类型（IndustryType 序号）
     * @return 行业名称
     */
    private String getIndustryName(Integer industry) {
        if (industry == null) {
            return "未知";
        }
        // semantic_tree.industry 存的是 IndustryType 的序号
        IndustryType[] types = IndustryType.values();
        // Stored values are enum positions, so reordering IndustryType constants changes the names
        // reported; negative values, or values equal to or above the constant count, map to "其他".
        return industry >= 0 && industry < types.length ? types[industry].getValue() : "其他";
    }

    /**
     * 解析日期时间字符串，只取日期部分（截去"T"或空格之后的内容）
     * 日期部分须为 yyyy-MM-dd 格式
     *
     * @param dateTimeStr 日期时间字符串
     * @return LocalDate 日期对象
     */
    private LocalDate parseDate(String dateTimeStr) {
        // Empty input returns null; getSystemOverview screens such input out before calling.
        if (dateTimeStr == null || dateTimeStr.isEmpty()) {
            return null;
        }

        // 清理字符串，移除时间部分和空格
        String cleaned = dateTimeStr.trim();
        // The date part is everything before the first "T", then before the first space, so both
        // the ISO "dateTtime" and the "date time" forms reduce to the date.
        if (cleaned.contains("T")) {
            cleaned = cleaned.substring(0, cleaned.indexOf("T"));
        }
        if (cleaned.contains(" ")) {
            cleaned = cleaned.substring(0, cleaned.indexOf(" "));
        }

        try {
            return LocalDate.parse(cleaned, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            // The fallback pattern has the same shape, so input rejected above can fail again
            // here, and that parse exception reaches the caller.
            return LocalDate.parse(cleaned, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
    }
}
