/*
 * Wraps a Spring ThreadPoolTaskExecutor and reports live pool and queue figures read from its
 * underlying ThreadPoolExecutor, alongside counters that callers feed through the record methods.
 * Thread and queue utilization are blended into one overall figure, and that figure plus the
 * submission success rate decides getHealthStatus. getStatsReport and getSnapshot copy these
 * values into immutable objects. The counters are AtomicLongs, so concurrent recording loses no
 * increments, but derived figures read several values one after another rather than as one
 * consistent view. The queue capacity comes from the constructor, not from the executor, and zero
 * or less is treated as an unbounded queue throughout.
 */
package com.zenrovo.mark.sdk.mark.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 线程池监控工具类
 *
 */
public class ThreadPoolMonitor {

    private static final Logger logger = LoggerFactory.getLogger(ThreadPoolMonitor.class);

    /**
     * Kept for the thread name prefix and keep-alive setting; all live counts come from
     * threadPoolExecutor instead.
     */
    private final ThreadPoolTaskExecutor executor;
    private final ThreadPoolExecutor threadPoolExecutor;
    private final int queueCapacity;

    // 统计指标
    private final AtomicLong totalSubmittedTasks = new AtomicLong(0);
    /**
     * Changes only through recordTaskCompleted and resetStats; the executor's own completed count
     * is read separately by getCompletedTaskCount.
     */
    private final AtomicLong totalCompletedTasks = new AtomicLong(0);
    /**
     * Counted only when a caller invokes recordTaskFailed; it feeds the execution success rate,
     * which getHealthStatus does not use.
     */
    private final AtomicLong totalFailedTasks = new AtomicLong(0);
    /**
     * Used with totalSubmittedTasks to compute the submission success rate, which can push health
     * to WARNING or CRITICAL.
     */
    private final AtomicLong totalRejectedTasks = new AtomicLong(0);
    /**
     * Peaks are sampled only inside recordTaskSubmitted, so growth between submissions goes unseen
     * unless another submission is recorded while it lasts.
     */
    private final AtomicLong peakPoolSize = new AtomicLong(0);
    private final AtomicLong peakQueueSize = new AtomicLong(0);

    public ThreadPoolMonitor(ThreadPoolTaskExecutor executor, int queueCapacity) {
        this.executor = executor;
        // Spring's getThreadPoolExecutor throws IllegalStateException when the executor is not yet
        // initialized, so it must be initialized before this monitor is built.
        this.threadPoolExecutor = executor.getThreadPoolExecutor();
        this.queueCapacity = queueCapacity;
        logger.info("ThreadPoolMonitor initialized for executor: {} with queue capacity: {}",
                executor.getThreadNamePrefix(), queueCapacity);
    }

    /**
     * 获取活跃线程数
     *
     * @return 活跃线程数
     */
    public int getActiveCount() {
        return threadPoolExecutor.getActiveCount();
    }

    /**
     * 获取队列中等待执行的任务数
     *
     * @return 队列任务数
     */
    public int getQueueSize() {
        BlockingQueue<Runnable> queue = threadPoolExecutor.getQueue();
        // Falls back to 0 rather than throwing if the executor hands back no queue.
        return queue != null ? queue.size() : 0;
    }

    /**
     * 获取队列剩余容量
     *
     * @return 剩余容量
     */
    public int getRemainingQueueCapacity() {
        if (queueCapacity <= 0) {
            // Reporting MAX_VALUE makes canAcceptTask true for every unbounded queue.
            return Integer.MAX_VALUE; // 无界队列
        }
        // Clamped at zero in case the live queue exceeds the configured capacity; with capacity 50
        // and 48 queued this returns 2.
        return Math.max(0, queueCapacity - getQueueSize());
    }

    /**
     * 获取队列总容量
     *
     * @return 队列总容量
     */
    public int getQueueCapacity() {
        return queueCapacity;
    }

    /**
     * 获取核心线程数
     *
     * @return 核心线程数
     */
    public int getCorePoolSize() {
        return threadPoolExecutor.getCorePoolSize();
    }

    /**
     * 获取最大线程数
     *
     * @return 最大线程数
     */
    public int getMaxPoolSize() {
        return threadPoolExecutor.getMaximumPoolSize();
    }

    /**
     * 获取当前线程池中的线程数量
     *
     * @return 当前线程数
     */
    public int getPoolSize() {
        return threadPoolExecutor.getPoolSize();
    }

    /**
     * 获取已完成任务数
     *
     * @return 已完成任务数
     */
    public long getCompletedTaskCount() {
        return threadPoolExecutor.getCompletedTaskCount();
    }

    /**
     * 获取总任务数（包括正在执行的和已完成的）
     *
     * @return 总任务数
     */
    public long getTaskCount() {
        return threadPoolExecutor.getTaskCount();
    }

    /**
     * 获取线程存活时间
     *
     * @return 存活时间（秒）
     */
    public int getKeepAliveSeconds() {
        return executor.getKeepAliveSeconds();
    }

    /**
     * 检查线程池是否已满（基于队列容量和最大线程数）
     *
     * @return true表示线程池已满
     */
    public boolean isPoolFull() {
        int queueCap = getQueueCapacity();
        if (queueCap <= 0) {
            // 无界队列，只根据最大线程数判断
            return getActiveCount() >= getMaxPoolSize();
        }
        // Both limits must be reached: 8 of 8 threads busy with 99 of 100 queued is still not
        // full.
        return getActiveCount() >= getMaxPoolSize() && getQueueSize() >= queueCap;
    }

    /**
     * 检查是否可以接受新任务（考虑队列容量）
     *
     * @return true表示可以接受新任务
     */
    public boolean canAcceptTask() {
        // Only queue room is checked, so this returns false when the queue is full even if threads
        // are idle.
        return getRemainingQueueCapacity() > 0;
    }

    /**
     * 获取线程池使用率
     *
     * @return 使用率百分比 (0.0-1.0)
     */
    public double getPoolUtilization() {
        int maxPoolSize = getMaxPoolSize();
        // Guards the division below against a zero maximum.
        if (maxPoolSize == 0) {
            return 0.0;
        }
        // Uses active threads rather than pool size: 6 active with a maximum of 8 gives 0.75.
        return (double) getActiveCount() / maxPoolSize;
    }

    /**
     * 获取队列使用率
     *
     * @return 队列使用率百分比 (0.0-1.0)
     */
    public double getQueueUtilization() {
        int queueCap = getQueueCapacity();
        if (queueCap <= 0) {
            // Returning 0 here caps overall utilization at 0.7 for unbounded queues, below both
            // health thresholds, so such pools can only leave HEALTHY through rejections.
            return 0.0; // 无界队列使用率无意义
        }
        return (double) getQueueSize() / queueCap;
    }

    /**
     * 获取综合使用率（线程池使用率和队列使用率的加权平均）
     *
     * @return 综合使用率百分比 (0.0-1.0)
     */
    public double getOverallUtilization() {
        double poolUtil = getPoolUtilization();
        double queueUtil = getQueueUtilization();

        // 权重：线程池使用率70%，队列使用率30%
        return 0.7 * poolUtil + 0.3 * queueUtil;
    }

    /**
     * 记录任务提交
     */
    public void recordTaskSubmitted() {
        totalSubmittedTasks.incrementAndGet();
        // Peaks are refreshed here, so they reflect the pool just after each recorded submission.
        updatePeakMetrics();
    }

    /**
     * 记录任务完成
     */
    public void recordTaskCompleted() {
        totalCompletedTasks.incrementAndGet();
    }

    /**
     * 记录任务失败
     */
    public void recordTaskFailed() {
        totalFailedTasks.incrementAndGet();
    }

    /**
     * 记录任务被拒绝
     */
    public void recordTaskRejected() {
        totalRejectedTasks.incrementAndGet();
    }

    /**
     * 更新峰值指标
     */
    private void updatePeakMetrics() {
        int currentPoolSize = getPoolSize();
        int currentQueueSize = getQueueSize();

        // updateAndGet retries under contention, so a concurrent smaller reading never overwrites
        // a larger peak.
        peakPoolSize.updateAndGet(prev -> Math.max(prev, currentPoolSize));
        peakQueueSize.updateAndGet(prev -> Math.max(prev, currentQueueSize));
    }

    /**
     * 获取任务提交成功率
     *
     * @return 成功率百分比 (0.0-1.0)
     */
    public double getSubmissionSuccessRate() {
        long submitted = totalSubmittedTasks.get();
        if (submitted == 0) {
            // With no submissions the rate counts as perfect, so an idle pool does not look
            // unhealthy.
            return 1.0;
        }
        // Example: 200 submitted and 15 rejected give 1 − 0.075 = 0.925, which getHealthStatus
        // rates WARNING.
        return 1.0 - ((double) totalRejectedTasks.get() / submitted);
    }

    /**
     * 获取任务执行成功率
     *
     * @return 成功率百分比 (0.0-1.0)
     */
    public double getExecutionSuccessRate() {
        long completed = totalCompletedTasks.get();
        // Only recorded outcomes count: 90 completed and 10 failed give 0.9; tasks still running
        // are excluded.
        long total = completed + totalFailedTasks.get();
        if (total == 0) {
            return 1.0;
        }
        return (double) completed / total;
    }

    /**
     * 获取线程池状态的详细信息
     *
     * @return 状态信息字符串
     */
    public String getPoolStatus() {
        int queueCap = getQueueCapacity();
        // The unbounded form avoids printing the nonpositive capacity as a denominator.
        String queueInfo = queueCap > 0 ?
                String.format("%d/%d", getQueueSize(), queueCap) :
                String.format("%d/unbounded", getQueueSize());

        // The maximum pool size is the denominator for both active threads and current pool size.
        return String.format(
                "ThreadPool Status - Active: %d/%d, PoolSize: %d/%d, Queue: %s, Completed: %d",
                getActiveCount(), getMaxPoolSize(),
                getPoolSize(), getMaxPoolSize(),
                queueInfo,
                getCompletedTaskCount()
        );
    }

    /**
     * 获取详细的检查信息
     *
     * @return 详细状态信息
     */
    public String getDetailedStatus() {
        int queueCap = getQueueCapacity();
        String queueUtilStr = queueCap > 0 ?
                String.format("%.1f%%", getQueueUtilization() * 100) :
                "unbounded";

        // Queue utilization is printed as a percentage only for a bounded queue; otherwise it
        // shows "unbounded".
        return String.format(
                "ThreadPool Detailed Status:\n" +
                        "  Active Threads: %d/%d\n" +
                        "  Current Pool Size: %d/%d\n" +
                        "  Queue: %d/%s (%s)\n" +
                        "  Completed Tasks: %d\n" +
                        "  Total Tasks: %d\n" +
                        "  Pool Utilization: %.1f%%\n" +
                        "  Can Accept New Tasks: %s",
                getActiveCount(), getMaxPoolSize(),
                getPoolSize(), getMaxPoolSize(),
                getQueueSize(), queueCap > 0 ? String.valueOf(queueCap) : "unbounded", queueUtilStr,
                getCompletedTaskCount(), getTaskCount(), getPoolUtilization() * 100,
                canAcceptTask() ? "Yes" : "No"
        );
    }

    /**
     * 线程池健康状态枚举
     */
    public enum HealthStatus {
        /**
         * getHealthStatus tests CRITICAL before WARNING, so the stricter level wins when both
         * thresholds are met.
         */
        HEALTHY("健康"),
        WARNING("警告"),
        CRITICAL("严重");

        private final String description;

        HealthStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Counters are read one by one and getHealthStatus recomputes utilization, so the stored
     * health can disagree slightly with the stored overall utilization under load.
     */
    public MonitorStats getStatsReport() {
        return new MonitorStats(
                totalSubmittedTasks.get(),
                totalCompletedTasks.get(),
                totalFailedTasks.get(),
                totalRejectedTasks.get(),
                peakPoolSize.get(),
                peakQueueSize.get(),
                getSubmissionSuccessRate(),
                getExecutionSuccessRate(),
                getOverallUtilization(),
                getHealthStatus()
        );
    }

    /**
     * 线程池统计报告
     */
    @Getter
    public static class MonitorStats {
        /**
         * All rates are held as fractions from 0 to 1; only toString turns them into percentages.
         */
        private final long totalSubmittedTasks;
        private final long totalCompletedTasks;
        private final long totalFailedTasks;
        private final long totalRejectedTasks;
        private final long peakPoolSize;
        private final long peakQueueSize;
        private final double submissionSuccessRate;
        private final double executionSuccessRate;
        private final double overallUtilization;
        private final HealthStatus healthStatus;

        public MonitorStats(long totalSubmittedTasks, long totalCompletedTasks,
                          long totalFailedTasks, long totalRejectedTasks,
                          long peakPoolSize, long peakQueueSize,
                          double submissionSuccessRate, double executionSuccessRate,
                          double overallUtilization, HealthStatus healthStatus) {
            this.totalSubmittedTasks = totalSubmittedTasks;
            this.totalCompletedTasks = totalCompletedTasks;
            this.totalFailedTasks = totalFailedTasks;
            this.totalRejectedTasks = totalRejectedTasks;
            this.peakPoolSize = peakPoolSize;
            this.peakQueueSize = peakQueueSize;
            this.submissionSuccessRate = submissionSuccessRate;
            this.executionSuccessRate = executionSuccessRate;
            this.overallUtilization = overallUtilization;
            this.healthStatus = healthStatus;
        }


        @Override
        public String toString() {
            // Multiplies each rate by 100 so that 0.925 prints as 92.50%.
            return String.format(
                    "MonitorStats{\n" +
                            "  totalSubmittedTasks=%d,\n" +
                            "  totalCompletedTasks=%d,\n" +
                            "  totalFailedTasks=%d,\n" +
                            "  totalRejectedTasks=%d,\n" +
                            "  peakPoolSize=%d,\n" +
                            "  peakQueueSize=%d,\n" +
                            "  submissionSuccessRate=%.2f%%, \n" +
                            "  executionSuccessRate=%.2f%%, \n" +
                            "  overallUtilization=%.2f%%, \n" +
                            "  healthStatus=%s\n}",
                    totalSubmittedTasks, totalCompletedTasks, totalFailedTasks, totalRejectedTasks,
                    peakPoolSize, peakQueueSize,
                    submissionSuccessRate * 100, executionSuccessRate * 100, overallUtilization * 100,
                    healthStatus
            );
        }
    }

    /**
     * 检查线程池健康状态
     *
     * @return 健康状态
     */
    public HealthStatus getHealthStatus() {
        // Reads utilization again instead of taking a passed value, so each call reflects the pool
        // at that moment.
        double overallUtil = getOverallUtilization();
        double submissionSuccessRate = getSubmissionSuccessRate();

        // Either condition suffices: overall 0.5 with a 0.89 submission rate is still CRITICAL.
        if (overallUtil >= 0.9 || submissionSuccessRate < 0.9) {
            return HealthStatus.CRITICAL;
        } else if (overallUtil >= 0.8 || submissionSuccessRate < 0.95) {
            // Example: overall 0.85 with a 0.97 rate, or overall 0.5 with a 0.93 rate, gives
            // WARNING.
            return HealthStatus.WARNING;
        }
        return HealthStatus.HEALTHY;
    }

    /**
     * 重置统计指标
     */
    public void resetStats() {
        // Counters and peaks are reset with separate calls, so records made concurrently during a
        // reset may survive partly.
        totalSubmittedTasks.set(0);
        totalCompletedTasks.set(0);
        totalFailedTasks.set(0);
        totalRejectedTasks.set(0);
        // Peaks restart at the current sizes rather than zero, so they are never below what the
        // pool holds right now.
        peakPoolSize.set(getPoolSize());
        peakQueueSize.set(getQueueSize());
        logger.info("ThreadPoolMonitor statistics reset");
    }

    /**
     * 获取当前线程池状态快照
     *
     * @return 状态快照
     */
    public ThreadPoolSnapshot getSnapshot() {
        // Each figure is read separately, so the snapshot is close to, but not exactly, one
        // instant.
        return new ThreadPoolSnapshot(
                System.currentTimeMillis(),
                getActiveCount(),
                getPoolSize(),
                getQueueSize(),
                getCompletedTaskCount(),
                getTaskCount(),
                getPoolUtilization(),
                getQueueUtilization(),
                getOverallUtilization(),
                canAcceptTask(),
                getHealthStatus()
        );
    }

    /**
     * 线程池状态快照
     */
    @Getter
    public static class ThreadPoolSnapshot {
        /**
         * Wall-clock milliseconds taken when getSnapshot builds the object.
         */
        private final long timestamp;
        private final int activeCount;
        private final int poolSize;
        private final int queueSize;
        private final long completedTaskCount;
        private final long taskCount;
        private final double poolUtilization;
        private final double queueUtilization;
        private final double overallUtilization;
        /**
         * Copied from canAcceptTask, so it reflects queue room only, not free threads.
         */
        private final boolean canAcceptTasks;
        private final HealthStatus healthStatus;

        public ThreadPoolSnapshot(long timestamp, int activeCount, int poolSize, int queueSize,
                                long completedTaskCount, long taskCount,
                                double poolUtilization, double queueUtilization,
                                double overallUtilization, boolean canAcceptTasks,
                                HealthStatus healthStatus) {
            this.timestamp = timestamp;
            this.activeCount = activeCount;
            this.poolSize = poolSize;
            this.queueSize = queueSize;
            this.completedTaskCount = completedTaskCount;
            this.taskCount = taskCount;
            this.poolUtilization = poolUtilization;
            this.queueUtilization = queueUtilization;
            this.overallUtilization = overallUtilization;
            this.canAcceptTasks = canAcceptTasks;
            this.healthStatus = healthStatus;
        }

    }
}
