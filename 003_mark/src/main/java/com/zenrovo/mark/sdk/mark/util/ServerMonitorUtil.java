/*
 * Gathers host facts into maps. getServerInfo reads OS, CPU, host and physical memory figures from
 * the JDK management beans. getDiskInfo reports every file-system root plus overall totals. Both
 * maps are LinkedHashMaps, so keys keep their insertion order. Sizes are in gigabytes, rounded to
 * two decimals by round, and companion unit keys name the unit.
 */
package com.zenrovo.mark.sdk.mark.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器信息（仅用 JDK 管理接口）
 */
public class ServerMonitorUtil {

    /**
     * Bytes in one binary gigabyte, 1073741824; every byte count is divided by this value.
     */
    private static final long GB = 1024L * 1024 * 1024;

    private ServerMonitorUtil() {
    }

    public static Map<String, Object> getServerInfo() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("osName", os.getName());
        result.put("osVersion", os.getVersion());
        result.put("osArch", os.getArch());
        result.put("cpuCores", os.getAvailableProcessors());
        // Passed through unchanged, so the value is negative on platforms that cannot supply a
        // load average.
        result.put("systemLoadAverage", os.getSystemLoadAverage());
        try {
            InetAddress host = InetAddress.getLocalHost();
            result.put("hostName", host.getHostName());
            result.put("hostIp", host.getHostAddress());
        } catch (Exception e) {
            result.put("hostName", "");
            result.put("hostIp", "");
        }
        // The memory and CPU keys exist only when the bean is the com.sun.management variant;
        // otherwise the map has none of them.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            long total = sunOs.getTotalMemorySize();
            long free = sunOs.getFreeMemorySize();
            result.put("totalMemory", round((double) total / GB));
            result.put("totalMemoryUnit", "GB");
            result.put("freeMemory", round((double) free / GB));
            result.put("freeMemoryUnit", "GB");
            result.put("usedMemory", round((double) (total - free) / GB));
            result.put("usedMemoryUnit", "GB");
            // The zero guard avoids dividing by a zero total. The literal 0 is promoted to double,
            // so the value is always a Double. For example, 16 GB total with 4 GB free gives 75.0.
            result.put("memoryUsage", total > 0 ? round((double) (total - free) / total * 100) : 0);
            result.put("memoryUsageUnit", "%");
            // getCpuLoad may be negative when no reading is available, so it is clamped to 0
            // before scaling; 0.25 becomes 25.0.
            result.put("cpuUsage", round(Math.max(sunOs.getCpuLoad(), 0) * 100));
            result.put("cpuUsageUnit", "%");
        }
        return result;
    }

    public static Map<String, Object> getDiskInfo() {
        List<Map<String, Object>> disks = new ArrayList<>();
        long allTotal = 0;
        long allUsed = 0;
        for (File root : File.listRoots()) {
            long total = root.getTotalSpace();
            // Uses usable rather than free space, so "used" also counts any free space that is not
            // available to this JVM.
            long free = root.getUsableSpace();
            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("path", root.getAbsolutePath());
            disk.put("total", round((double) total / GB));
            disk.put("free", round((double) free / GB));
            disk.put("used", round((double) (total - free) / GB));
            disk.put("unit", "GB");
            disk.put("usage", total > 0 ? round((double) (total - free) / total * 100) : 0);
            disks.add(disk);
            // The overall usage is weighted by size. Roots of 100 GB with 50 used and 400 GB with
            // 100 used give 150/500 = 30.0%.
            allTotal += total;
            allUsed += total - free;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("disks", disks);
        result.put("total", round((double) allTotal / GB));
        result.put("used", round((double) allUsed / GB));
        result.put("unit", "GB");
        result.put("usage", allTotal > 0 ? round((double) allUsed / allTotal * 100) : 0);
        result.put("usageUnit", "%");
        return result;
    }

    static double round(double value) {
        // Rounds to two decimals via Math.round on hundredths; for example, 7.999 becomes 799.9,
        // then 800, then 8.0.
        return Math.round(value * 100) / 100.0;
    }
}
