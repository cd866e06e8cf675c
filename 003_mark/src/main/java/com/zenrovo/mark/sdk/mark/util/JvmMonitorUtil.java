/*
 * Reads JVM state from the java.lang.management beans and returns it as insertion-ordered maps and
 * lists of maps, ready to serialise. Memory figures go through usage, which converts bytes to
 * whole MB and adds a used-of-committed percentage. Thread, class and GC figures are the beans'
 * own counts and milliseconds. Each call reads fresh values; nothing is cached.
 */
package com.zenrovo.mark.sdk.mark.util;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JVM 信息（仅用 JDK 管理接口），内存单位 MB
 */
public class JvmMonitorUtil {

    /**
     * 1,048,576 bytes per MB, as a long so divisions stay in long arithmetic.
     */
    private static final long MB = 1024L * 1024;

    private JvmMonitorUtil() {
    }

    public static Map<String, Object> getJvmInfo() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        // LinkedHashMap keeps the keys in insertion order in the output.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", runtime.getVmName());
        result.put("vendor", runtime.getVmVendor());
        // The version and home come from system properties, not from the runtime bean.
        result.put("version", System.getProperty("java.version"));
        result.put("home", System.getProperty("java.home"));
        // startTime is milliseconds since the epoch; uptime is milliseconds since start.
        result.put("startTime", runtime.getStartTime());
        result.put("uptime", runtime.getUptime());
        result.put("uptimeUnit", "ms");
        result.put("heap", usage(memory.getHeapMemoryUsage()));
        result.put("nonHeap", usage(memory.getNonHeapMemoryUsage()));
        return result;
    }

    public static List<Map<String, Object>> getMemoryPoolInfo() {
        List<Map<String, Object>> pools = new ArrayList<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // The usage map is extended with the pool's name and type, so each pool entry carries
            // both memory figures and identity.
            Map<String, Object> item = usage(pool.getUsage());
            item.put("name", pool.getName());
            // The enum name, HEAP or NON_HEAP.
            item.put("type", pool.getType().name());
            pools.add(item);
        }
        return pools;
    }

    public static List<Map<String, Object>> getGcInfo() {
        List<Map<String, Object>> gcs = new ArrayList<>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", gc.getName());
            // The JDK bean reports -1 when the count is undefined, and that value is passed
            // through.
            item.put("collectionCount", gc.getCollectionCount());
            item.put("collectionTime", gc.getCollectionTime());
            item.put("collectionTimeUnit", "ms");
            gcs.add(item);
        }
        return gcs;
    }

    public static Map<String, Object> getThreadInfo() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("threadCount", threads.getThreadCount());
        result.put("peakThreadCount", threads.getPeakThreadCount());
        result.put("daemonThreadCount", threads.getDaemonThreadCount());
        result.put("totalStartedThreadCount", threads.getTotalStartedThreadCount());
        return result;
    }

    public static Map<String, Object> getClassLoadingInfo() {
        ClassLoadingMXBean classLoading = ManagementFactory.getClassLoadingMXBean();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("loadedClassCount", classLoading.getLoadedClassCount());
        result.put("totalLoadedClassCount", classLoading.getTotalLoadedClassCount());
        result.put("unloadedClassCount", classLoading.getUnloadedClassCount());
        return result;
    }

    public static List<String> getInputArguments() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments();
    }

    private static Map<String, Object> usage(MemoryUsage usage) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Integer division truncates: 157,286,400 bytes gives 150, and anything under 1 MB shows
        // as 0.
        result.put("init", usage.getInit() / MB);
        result.put("used", usage.getUsed() / MB);
        result.put("committed", usage.getCommitted() / MB);
        // 未设上限时为 -1
        result.put("max", usage.getMax() < 0 ? -1 : usage.getMax() / MB);
        result.put("unit", "MB");
        // The percentage is computed from raw bytes against committed, not max. For example, 150
        // MB used of 200 MB committed gives 75 before rounding. A zero committed size yields 0,
        // which avoids dividing by zero.
        result.put("usage", usage.getCommitted() > 0 ? ServerMonitorUtil.round((double) usage.getUsed() / usage.getCommitted() * 100) : 0);
        return result;
    }
}
