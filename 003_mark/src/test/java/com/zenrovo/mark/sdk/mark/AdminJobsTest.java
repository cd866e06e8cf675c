package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenrovo.mark.sdk.mark.job.ScheduledJobRunner;
import com.zenrovo.mark.sdk.mark.service.SysBackupService;
import com.zenrovo.mark.sdk.mark.service.SysJobService;
import com.zenrovo.mark.sdk.mark.service.SysMessageService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Config, dictionaries, scheduled jobs, backups, messages, notices and monitor.
 */
class AdminJobsTest extends MarkTestBase {

    @Autowired
    private ScheduledJobRunner scheduledJobRunner;

    @Autowired
    private SysJobService sysJobService;

    @Autowired
    private SysBackupService sysBackupService;

    @Autowired
    private SysMessageService sysMessageService;

    @Test
    void systemConfigAndCache() throws Exception {
        String token = admin();
        // read once before the key exists, as a login page does; the added value is then read back at once
        get("/system/config/public", null);
        String id = post("/system/config", token, map("configName", "系统名称", "configKey", "sys.system.name",
                "configValue", "标注平台", "status", 1)).path("data").asText();
        assertEquals("sys.system.name", get("/system/config/" + id, token).path("data").path("configKey").asText());
        assertEquals(1, post("/system/config/list?configKey=sys.system.name", token, null).path("data").path("total").asInt());
        assertEquals("标注平台", get("/system/config/key/sys.system.name", token).path("data").asText());
        assertEquals("标注平台", get("/system/config/public", null).path("data").path("systemName").asText());
        // a user whose role holds no permission reads no config value by its key
        String roleId = post("/role", token, map("roleName", "访客", "roleCode", "GUEST")).path("data").asText();
        post("/user", token, map("username", "guest", "password", "secret1", "roleIds", Collections.singletonList(roleId)));
        assertEquals(403, get("/system/config/key/sys.system.name", login("guest", "secret1")).path("code").asInt());

        assertEquals(200, put("/system/config", token, map("id", id, "configValue", "新名称")).path("code").asInt());
        assertEquals(200, post("/system/config/refresh", token, null).path("code").asInt());
        assertEquals("新名称", get("/system/config/public", null).path("data").path("systemName").asText());
        assertEquals(200, delete("/system/config/" + id, token).path("code").asInt());
    }

    @Test
    void dictionaries() throws Exception {
        String token = admin();
        String typeId = post("/system/dict/type", token, map("dictName", "性别", "dictType", "sys_gender", "status", 1)).path("data").asText();
        assertEquals(500, post("/system/dict/type", token, map("dictName", "性别", "dictType", "sys_gender")).path("code").asInt());
        post("/system/dict/data", token, map("dictType", "sys_gender", "dictLabel", "男", "dictValue", "1", "dictSort", 1, "status", 1));
        post("/system/dict/data", token, map("dictType", "sys_gender", "dictLabel", "女", "dictValue", "2", "dictSort", 2, "status", 1));
        JsonNode data = get("/system/dict/data/type/sys_gender", token).path("data");
        assertEquals("男", data.get(0).path("dictLabel").asText());
        assertEquals("女", data.get(1).path("dictLabel").asText());
        assertEquals(1, post("/system/dict/type/list?dictType=sys_gender", token, null).path("data").path("total").asInt());
        assertEquals(200, delete("/system/dict/type/" + typeId, token).path("code").asInt());
    }

    @Test
    void scheduledJobsAndTheRunner() throws Exception {
        String token = admin();
        assertEquals("cron表达式格式不正确", post("/system/job", token, map("jobName", "坏任务", "invokeTarget", "backup",
                "cronExpression", "every minute")).path("msg").asText());
        // days 24 to 29 are valid days of the month
        assertTrue(sysJobService.checkCronExpression("0 2 25 * *"));
        assertFalse(sysJobService.checkCronExpression("0 2 32 * *"));
        // a list may hold more than two values
        assertTrue(sysJobService.checkCronExpression("0 8,12,18 * * 1,3,5"));

        int backupsBefore = post("/system/backup/list?pageSize=100", token, null).path("data").path("total").asInt();
        String jobId = post("/system/job", token, map("jobName", "每分钟备份", "invokeTarget", "systemBackup",
                "cronExpression", "* * * * *")).path("data").asText();
        String pausedId = post("/system/job", token, map("jobName", "暂停的备份", "invokeTarget", "backup",
                "cronExpression", "* * * * *", "status", 0)).path("data").asText();
        // the service's own scheduler may fire the job first; within one minute it runs once either way
        scheduledJobRunner.runScheduledJobs();
        scheduledJobRunner.runScheduledJobs();
        JsonNode backups = post("/system/backup/list?pageSize=100", token, null).path("data");
        assertEquals(backupsBefore + 1, backups.path("total").asInt());
        JsonNode logs = post("/system/job/log/list?jobName=每分钟备份", token, null).path("data");
        assertEquals(1, logs.path("total").asInt());
        assertEquals(1, logs.path("records").get(0).path("status").asInt());
        assertEquals("执行任务: 每分钟备份", logs.path("records").get(0).path("jobMessage").asText());
        JsonNode backup = backups.path("records").get(0);
        assertEquals(1, backup.path("backupStatus").asInt());
        assertTrue(new File(backup.path("backupPath").asText()).isFile());

        assertEquals(200, put("/system/job/pause/" + jobId, token, null).path("code").asInt());
        assertEquals(0, get("/system/job/" + jobId, token).path("data").path("status").asInt());
        assertEquals(200, put("/system/job/resume/" + pausedId, token, null).path("code").asInt());
        assertEquals(200, post("/system/job/run/" + jobId, token, null).path("code").asInt());
        assertTrue(post("/system/job/log/list?jobName=每分钟备份", token, null).path("data").path("total").asInt() >= 1);
        assertEquals(200, delete("/system/job/log/clean", token).path("code").asInt());
        assertEquals(0, post("/system/job/log/list", token, null).path("data").path("total").asInt());
        assertEquals(200, delete("/system/job/" + jobId, token).path("code").asInt());
        assertEquals(200, delete("/system/job/" + pausedId, token).path("code").asInt());
    }

    @Test
    void backupDownloadAndRestore() throws Exception {
        String token = admin();
        String backupId = post("/system/backup", token, map("backupName", "手动备份", "backupType", 1)).path("data").asText();
        MockHttpServletResponse download = mvc.perform(MockMvcRequestBuilders.get("/system/backup/download/" + backupId)
                .header("Authorization", "Bearer " + token)).andReturn().getResponse();
        assertEquals(200, download.getStatus());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.getContentAsByteArray()))) {
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            assertEquals("mark.db", entry.getName());
            assertTrue(zip.readAllBytes().length > 0);
        }
        assertEquals(200, post("/system/backup/restore/" + backupId, token, null).path("code").asInt());
        assertEquals(200, get("/auth/info", admin()).path("code").asInt());
        // an archive cut short fails to restore and leaves the database as it was
        String cutId = post("/system/backup", token, map("backupName", "损坏的备份", "backupType", 1)).path("data").asText();
        Path cut = Path.of(sysBackupService.getBackupFilePath(cutId));
        Files.write(cut, Arrays.copyOf(Files.readAllBytes(cut), (int) Files.size(cut) / 2));
        assertEquals(500, post("/system/backup/restore/" + cutId, token, null).path("code").asInt());
        assertEquals(200, get("/auth/info", admin()).path("code").asInt());
        assertEquals(200, delete("/system/backup/" + backupId, token).path("code").asInt());
        assertEquals(500, post("/system/backup/restore/" + backupId, token, null).path("code").asInt());
    }

    @Test
    void messagesOfOneUser() throws Exception {
        String token = admin();
        String adminId = get("/auth/info", token).path("data").path("id").asText();
        int unreadBefore = get("/message/unread/count", token).path("data").path("count").asInt();
        sysMessageService.sendTaskSuccessNotification("task-1", "合同标注", adminId, "admin");
        sysMessageService.sendTaskFailedNotification("task-2", "病历标注", "someone-else", "other", "模型无响应");

        assertEquals(unreadBefore + 1, get("/message/unread/count", token).path("data").path("count").asInt());
        JsonNode byType = get("/message/unread/countByType", token).path("data");
        assertEquals(unreadBefore + 1, byType.path("total").asInt());
        JsonNode message = get("/message/list?readStatus=0", token).path("data").path("records").get(0);
        assertEquals("任务执行成功", message.path("messageTitle").asText());
        assertEquals("任务成功", message.path("messageTypeDesc").asText());
        String messageId = message.path("messageId").asText();
        assertTrue(get("/message/detail/" + messageId, token).path("data").path("messageContent").asText().contains("合同标注"));

        assertEquals(200, put("/message/read/" + messageId, token, null).path("code").asInt());
        assertEquals(unreadBefore, get("/message/unread/count", token).path("data").path("count").asInt());
        assertEquals(200, put("/message/read/all", token, null).path("code").asInt());
        assertEquals(0, get("/message/unread/count", token).path("data").path("count").asInt());
        assertEquals(200, delete("/message/" + messageId, token).path("code").asInt());
        assertTrue(get("/message/detail/" + messageId, token).path("data").isNull());
    }

    @Test
    void noticesPublishedAndRevoked() throws Exception {
        String token = admin();
        String id = post("/system/notice", token, map("noticeTitle", "维护通知", "noticeType", 1, "noticeContent", "今晚维护")).path("data").asText();
        assertEquals(200, put("/system/notice/publish/" + id, token, null).path("code").asInt());
        JsonNode published = get("/system/notice/" + id, token).path("data");
        assertEquals("维护通知", published.path("noticeTitle").asText());
        int publishedStatus = published.path("status").asInt();
        assertEquals(200, put("/system/notice/revoke/" + id, token, null).path("code").asInt());
        assertFalse(publishedStatus == get("/system/notice/" + id, token).path("data").path("status").asInt());
        assertEquals(200, delete("/system/notice/" + id, token).path("code").asInt());
    }

    @Test
    void monitorFigures() throws Exception {
        String token = admin();
        assertTrue(get("/system/monitor/server", token).path("data").path("cpuCores").asInt() > 0);
        JsonNode jvm = get("/system/monitor/jvm", token).path("data");
        assertTrue(jvm.path("jvm").path("heap").path("used").asLong() > 0);
        assertTrue(jvm.path("thread").path("threadCount").asInt() > 0);
        assertTrue(jvm.path("gc").size() > 0);
        assertTrue(get("/system/monitor/disk", token).path("data").path("disks").size() > 0);
        assertEquals("MB", get("/system/monitor/cache", token).path("data").path("usedMemoryUnit").asText());
        assertTrue(get("/system/monitor/info", token).path("data").has("server"));
    }
}
