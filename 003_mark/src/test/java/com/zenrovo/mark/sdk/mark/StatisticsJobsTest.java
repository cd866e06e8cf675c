/*
 * Checks the statistics endpoints against a SQLite file of their own, so every count depends only
 * on rows this class writes. The ordered tests first read each figure from the empty database.
 * They then insert two trees, two tasks, three sub-tasks, three files and one output version
 * through JdbcTemplate, with timestamps of today and yesterday. Each overview, trend and
 * distribution is compared with figures worked out from those rows. The second test must run after
 * the first, since its rows would make the zero checks fail.
 */
package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The statistics dashboard on a database of its own: empty first, then a few rows of known
 * values.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatisticsJobsTest extends MarkTestBase {

    /**
     * The text form the inserted timestamps are written in. Its first ten characters are the
     * yyyy-MM-dd date that the trend endpoints report.
     */
    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Points the datasource at a new SQLite file under target, named with the current time in
     * milliseconds, so no rows from other test classes are visible here.
     */
    @DynamicPropertySource
    static void ownDatabase(DynamicPropertyRegistry registry) {
        File dir = new File("target/test-statistics-" + System.currentTimeMillis());
        dir.mkdirs();
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + new File(dir, "mark.db").getPath());
    }

    /**
     * Runs first, on the fresh database. Only the single seeded user exists, so the user count is
     * 1, and a rate of 0 comes back even though the task total is 0.
     */
    @Test
    @Order(1)
    void emptyDatabaseGivesZeros() throws Exception {
        String token = admin();
        JsonNode task = get("/statistics/task/overview", token).path("data").path("task");
        assertEquals(0, task.path("totalCount").asInt());
        assertEquals(0, task.path("completedCount").asInt());
        assertEquals(0.0, task.path("successRate").asDouble());
        JsonNode system = get("/statistics/system/overview", token).path("data");
        assertEquals(1, system.path("userCount").asInt());
        assertEquals(0, system.path("fileTotalSize").asInt());
        // With no dated rows, the running time counts as one day.
        assertEquals(1, system.path("runDays").asInt());
        assertEquals(0, get("/statistics/file/overview", token).path("data").path("totalCount").asInt());
        assertEquals(0, get("/statistics/task/by-semantic-tree", token).path("data").size());
        assertEquals(0, get("/statistics/semantic-tree/industry-distribution", token).path("data").size());
        assertEquals(200, get("/statistics/dashboard", token).path("code").asInt());
    }

    /**
     * Runs second, and every figure it checks is worked out from the rows inserted below.
     */
    @Test
    @Order(2)
    void figuresMatchTheRows() throws Exception {
        String token = admin();
        String today = LocalDateTime.now().format(TEXT);
        String yesterday = LocalDateTime.now().minusDays(1).format(TEXT);
        // Trees t1 (industry 1) and t2 (industry 4). Task k1 completed today and k2 failed
        // yesterday, both on t1. Sub-tasks s1 (completed) and s2 (pending) sit under k1 on t1, and
        // s3 (failed) under k2 on t2.
        jdbc.update("INSERT INTO semantic_tree (id, userId, name, mode, industry, createdAt) VALUES ('t1', '1', '病历', 2, 1, ?)", today);
        jdbc.update("INSERT INTO semantic_tree (id, userId, name, mode, industry, createdAt) VALUES ('t2', '1', '档案', 2, 4, ?)", today);
        jdbc.update("INSERT INTO task (taskId, taskName, userId, type, semanticTreeId, created_at, taskStatus) VALUES ('k1', 'a', '1', '1', 't1', ?, 'COMPLETED')", today);
        jdbc.update("INSERT INTO task (taskId, taskName, userId, type, semanticTreeId, created_at, taskStatus) VALUES ('k2', 'b', '1', '1', 't1', ?, 'FAILED')", yesterday);
        jdbc.update("INSERT INTO sub_task (subTaskId, taskId, semanticTreeId, inputFileId, createdAt, taskStatus) VALUES ('s1', 'k1', 't1', 'f1', ?, 'COMPLETED')", today);
        jdbc.update("INSERT INTO sub_task (subTaskId, taskId, semanticTreeId, inputFileId, createdAt, taskStatus) VALUES ('s2', 'k1', 't1', 'f2', ?, 'PENDING')", today);
        jdbc.update("INSERT INTO sub_task (subTaskId, taskId, semanticTreeId, inputFileId, createdAt, taskStatus) VALUES ('s3', 'k2', 't2', 'f3', ?, 'FAILED')", yesterday);
        // Files of 100, 300 and 600 bytes: two txt files created today and one ofd file created
        // yesterday. One version row records an output file.
        jdbc.update("INSERT INTO file (file_id, file_name, file_size, suffix, created_at) VALUES ('f1', 'a.txt', 100, 'txt', ?)", today);
        jdbc.update("INSERT INTO file (file_id, file_name, file_size, suffix, created_at) VALUES ('f2', 'b.txt', 300, 'txt', ?)", today);
        jdbc.update("INSERT INTO file (file_id, file_name, file_size, suffix, created_at) VALUES ('f3', 'c.ofd', 600, 'ofd', ?)", yesterday);
        jdbc.update("INSERT INTO task_file_verison (task_id, sub_task_id, file_id, version_number, created_at, user_id) VALUES ('k1', 's1', 'f3', 1, ?, '1')", today);

        JsonNode overview = get("/statistics/task/overview", token).path("data");
        assertEquals(2, overview.path("task").path("totalCount").asInt());
        assertEquals(1, overview.path("task").path("failedCount").asInt());
        // One of the two tasks completed, and 1 / 2 gives 50.0.
        assertEquals(50.0, overview.path("task").path("successRate").asDouble());
        assertEquals(3, overview.path("subTask").path("totalCount").asInt());
        assertEquals(1, overview.path("subTask").path("pendingCount").asInt());
        // One of the three sub-tasks completed, and 1 / 3 is reported rounded to two places as
        // 33.33.
        assertEquals(33.33, overview.path("subTask").path("successRate").asDouble());

        JsonNode byTree = get("/statistics/task/by-semantic-tree", token).path("data");
        // t1 holds both tasks and sub-tasks s1 and s2, while t2 holds only s3. The industry name
        // comes from each tree's industry code.
        for (JsonNode tree : byTree) {
            if (tree.path("semanticTreeId").asText().equals("t1")) {
                assertEquals(2, tree.path("taskCount").asInt());
                assertEquals(2, tree.path("subTaskCount").asInt());
                assertEquals(2, tree.path("completedCount").asInt());
                assertEquals("医疗健康", tree.path("industryName").asText());
            } else {
                assertEquals("档案", tree.path("industryName").asText());
                assertEquals(1, tree.path("subTaskCount").asInt());
            }
        }
        assertEquals(2, byTree.size());

        // The admin owns both tasks and one of them completed, so the complete rate is 50.0.
        JsonNode byUser = get("/statistics/task/by-user", token).path("data").get(0);
        assertEquals(2, byUser.path("totalTasks").asInt());
        assertEquals(50.0, byUser.path("completeRate").asDouble());

        // The day trend lists only days that have rows, oldest first: yesterday with the failed
        // k2, then today with k1 and its two sub-tasks.
        JsonNode days = get("/statistics/task/trend?type=day&limit=7", token).path("data");
        assertEquals(2, days.size());
        assertEquals(yesterday.substring(0, 10), days.get(0).path("date").asText());
        assertEquals(1, days.get(0).path("failedCount").asInt());
        assertEquals(today.substring(0, 10), days.get(1).path("date").asText());
        assertEquals(1, days.get(1).path("taskCount").asInt());
        assertEquals(2, days.get(1).path("subTaskCount").asInt());
        JsonNode months = get("/statistics/task/trend?type=month&limit=3", token).path("data");
        // Yesterday may fall in another month, so the month counts are summed rather than read
        // from one entry.
        int monthTasks = 0;
        for (JsonNode month : months) {
            monthTasks += month.path("taskCount").asInt();
        }
        assertEquals(2, monthTasks);
        // The week trend holds one or two entries, depending on whether yesterday is in the same
        // week as today.
        assertTrue(get("/statistics/task/trend?type=week&limit=2", token).path("data").size() >= 1);

        JsonNode users = get("/statistics/user/overview", token).path("data");
        assertEquals(1, users.path("totalCount").asInt());
        // todayLoginCount counts the one user who signed in today, while loginCount below counts
        // both admin() sign-ins, one per test.
        assertEquals(1, users.path("todayLoginCount").asInt());
        // Two tasks and three files over one user give averages of 2.0 and 3.0.
        assertEquals(2.0, users.path("avgTaskCount").asDouble());
        assertEquals(3.0, users.path("avgFileCount").asDouble());
        JsonNode activity = get("/statistics/user/activity", token).path("data").get(0);
        assertEquals(2, activity.path("loginCount").asInt());
        assertEquals(2, activity.path("taskCount").asInt());
        JsonNode logins = get("/statistics/user/login-trend?days=7", token).path("data");
        // The login trend ends on today's date.
        assertEquals(today.substring(0, 10), logins.get(logins.size() - 1).path("date").asText());

        JsonNode files = get("/statistics/file/overview", token).path("data");
        // 100 + 300 + 600 = 1000 bytes. All three files are sub-task inputs, one is named as an
        // output by the version row, and two were created today.
        assertEquals(3, files.path("totalCount").asInt());
        assertEquals(1000, files.path("totalSize").asInt());
        assertEquals(3, files.path("inputCount").asInt());
        assertEquals(1, files.path("outputCount").asInt());
        assertEquals(2, files.path("todayCount").asInt());
        JsonNode types = get("/statistics/file/type-distribution", token).path("data");
        assertEquals("txt", types.get(0).path("fileType").asText());
        assertEquals(2, types.get(0).path("fileCount").asInt());
        // txt accounts for 2 of the 3 files, which is 66.666 percent. Flooring to two places makes
        // the check independent of how the server rounds.
        assertEquals(66.66, Math.floor(types.get(0).path("percentage").asDouble() * 100) / 100);

        // t1 comes first, with two sub-tasks over two distinct input files, f1 and f2.
        JsonNode usage = get("/statistics/semantic-tree/usage", token).path("data").get(0);
        assertEquals("t1", usage.path("semanticTreeId").asText());
        assertEquals(2, usage.path("subTaskUsageCount").asInt());
        assertEquals(2, usage.path("fileUsageCount").asInt());
        JsonNode industries = get("/statistics/semantic-tree/industry-distribution", token).path("data");
        assertEquals(2, industries.size());
        // Two trees in two industries gives half each.
        assertEquals(50.0, industries.get(0).path("percentage").asDouble());

        JsonNode system = get("/statistics/system/overview", token).path("data");
        assertEquals(2, system.path("taskCount").asInt());
        assertEquals(3, system.path("subTaskCount").asInt());
        assertEquals(2, system.path("semanticTreeCount").asInt());
        // The rows dated yesterday move the earliest date back by a day, so the running days go
        // from 1 to 2.
        assertEquals(2, system.path("runDays").asInt());
    }
}
