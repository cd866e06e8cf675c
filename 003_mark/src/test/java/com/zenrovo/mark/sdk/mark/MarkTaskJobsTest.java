/*
 * Drives the marking service end to end through its HTTP endpoints, using the MockMvc helpers from
 * MarkTestBase. Tasks are created, files are uploaded into them as sub tasks, and analysis is
 * started against a saved semantic tree. The upload, start, subTask and waitFor helpers wrap these
 * calls, and waitFor polls task info until a sub task reaches COMPLETED or FAILED. Each test logs
 * in as admin first; where analysis must succeed, it makes the LlmServer the default model through
 * defaultModelAtStandIn. Further tests cover folder-monitoring tasks, recovery of PENDING sub
 * tasks through ApplicationStartupListener.run, cancelling during a model call that never answers,
 * the refusal of one-shot marking, and tags kept per owner.
 */
package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenrovo.mark.sdk.mark.service.ApplicationStartupListener;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Mark tasks and files end to end, with the LLM stand-in as the default model.
 */
class MarkTaskJobsTest extends MarkTestBase {

    /**
     * UTF-8 bytes of a two-line record whose labels are the concepts "患者姓名" and "诊断结果", the leaves
     * OfdPipelineTest finds in SemanticTreeJobsTest.TREE, so marking this text finds both.
     */
    private static final byte[] RECORD = "患者姓名：张三\n诊断结果：高血压\n".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit gives each test its own temporary directory, which holds the monitored folders and the
     * output paths written into recovered sub task rows.
     */
    @TempDir
    Path dir;

    /**
     * Used only by the recovery test, to put sub_task rows straight into the state a stop in
     * mid-start would leave.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Its run() is called by hand to replay startup recovery without building a new application
     * context.
     */
    @Autowired
    private ApplicationStartupListener startupListener;

    /**
     * Sends the file as the multipart part "file" together with the taskId parameter, and returns
     * the answer's "data" text, which the tests then use as the new sub task id.
     */
    private String upload(String token, String taskId, String name, byte[] content) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.multipart("/files/upload")
                .file(new MockMultipartFile("file", name, "application/octet-stream", content)).param("taskId", taskId);
        // A null body leaves the multipart content type set by the builder untouched, because call
        // only sets JSON when a body is given.
        return call(request, token, null).path("data").asText();
    }

    /**
     * Binary answers such as zips and OFD packages are fetched through mvc directly, since call
     * would try to parse the body as JSON.
     */
    private MockHttpServletResponse download(String url, String token) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get(url).header("Authorization", "Bearer " + token)).andReturn().getResponse();
    }

    /**
     * Reads only the entry headers, in archive order; the entry contents are never checked, so a
     * name list is all the assertions need.
     */
    private static List<String> zipNames(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /**
     * Fetches the whole task info on every call and scans subTaskList for a matching subTaskId,
     * returning null when no entry matches.
     */
    private JsonNode subTask(String token, String taskId, String subTaskId) throws Exception {
        for (JsonNode subTask : get("/mark/task/" + taskId + "/info", token).path("data").path("subTaskList")) {
            if (subTask.path("subTaskId").asText().equals(subTaskId)) {
                return subTask;
            }
        }
        return null;
    }

    /**
     * Polls at most 300 times, 100 ms apart (about 30 seconds plus request time); any status other
     * than COMPLETED or FAILED, such as PENDING or CANCELLED, keeps it waiting.
     */
    private JsonNode waitFor(String token, String taskId, String subTaskId) throws Exception {
        for (int i = 0; i < 300; i++) {
            JsonNode subTask = subTask(token, taskId, subTaskId);
            String status = subTask.path("taskStatus").asText();
            if (status.equals("COMPLETED") || status.equals("FAILED")) {
                return subTask;
            }
            Thread.sleep(100);
        }
        // Throwing AssertionError fails the test with the sub task id instead of hanging it.
        throw new AssertionError("sub task did not end: " + subTaskId);
    }

    /**
     * Builds one {subTaskId, semanticTreeId} entry per id, all with the same tree, and returns the
     * answer code as text, which is why callers compare it with the string "200".
     */
    private String start(String token, String taskId, String treeId, String... subTaskIds) throws Exception {
        List<Object> subTasks = new ArrayList<>();
        for (String subTaskId : subTaskIds) {
            subTasks.add(map("subTaskId", subTaskId, "semanticTreeId", treeId));
        }
        return post("/mark/start/task", token, map("taskId", taskId, "subTasks", subTasks)).path("code").asText();
    }

    /**
     * Follows one task through its whole life: create, upload, rename, analyse, read tags,
     * download in every form, refuse an outsider, edit and roll back versions, read the log, then
     * remove.
     */
    @Test
    void uploadMarkEditAndDownload() throws Exception {
        String token = admin();
        defaultModelAtStandIn(token);
        // The id returned in "data" is the tree used for every start and for the markFile update
        // below.
        String treeId = post("/semantic/tree/save", token, map("name", "任务病历树", "content", SemanticTreeJobsTest.TREE)).path("data").asText();

        // A create request whose user list holds a single OPERATOR entry for user "1" is refused
        // with this message, and task "t-dup" is not used again.
        assertEquals("用户列表不能重复", post("/mark/create/task", token, map("taskId", "t-dup", "taskName", "重复", "type", "1",
                "userTaskVoList", Collections.singletonList(map("userId", "1", "role", "OPERATOR")))).path("msg").asText());
        // A successful create answers with the given taskId as its data.
        assertEquals("t-upload", post("/mark/create/task", token, map("taskId", "t-upload", "taskName", "病历标注", "type", "1")).path("data").asText());
        // An upload naming an unknown task reports code 500 in the JSON body rather than failing
        // the request.
        assertEquals(500, call(MockMvcRequestBuilders.multipart("/files/upload")
                .file(new MockMultipartFile("file", "a.txt", "text/plain", RECORD)).param("taskId", "no-such-task"), token, null).path("code").asInt());

        String txtSub = upload(token, "t-upload", "record.txt", RECORD);
        String secondSub = upload(token, "t-upload", "second.txt", "患者姓名：李四\n".getBytes(StandardCharsets.UTF_8));
        // Each upload adds one file to the task, so two uploads list two files.
        assertEquals(2, get("/files/list/t-upload", token).path("data").size());
        assertTrue(get("/mark/task/list", token).path("data").toString().contains("t-upload"));
        assertEquals(200, put("/mark/update/task", token, map("taskId", "t-upload", "taskName", "病历标注二")).path("code").asInt());
        assertEquals("病历标注二", get("/mark/task/t-upload/info", token).path("data").path("name").asText());

        // Both sub tasks are started in one request and then awaited one after the other;
        // done.toString() as the message shows the failure reason if one does not complete.
        assertEquals("200", start(token, "t-upload", treeId, txtSub, secondSub));
        for (String subTaskId : new String[]{txtSub, secondSub}) {
            JsonNode done = waitFor(token, "t-upload", subTaskId);
            assertEquals("COMPLETED", done.path("taskStatus").asText(), done.toString());
        }

        // The tags for document 0, version 0 must hold both the concept name and an ObjectRef,
        // which shows that the model's answer was written into the result OFD.
        JsonNode tags = post("/mark/task/" + txtSub + "/customTags", token, map("docIndex", 0, "docVersion", 0)).path("data");
        assertTrue(tags.toString().contains("患者姓名") && tags.toString().contains("ObjectRef"), tags.toString());
        // Analysis produces exactly one result version, and its fileId is kept for the plain
        // download, the preview and the rollback below.
        JsonNode versions = get("/mark/version/list/" + txtSub, token).path("data");
        assertEquals(1, versions.size());
        String firstFile = versions.get(0).path("fileId").asText();

        // Result downloads are OFD packages zipped together, recognised here by their "OFD.xml"
        // entry.
        MockHttpServletResponse result = download("/mark/download/result/" + txtSub, token);
        assertTrue(zipNames(result.getContentAsByteArray()).contains("OFD.xml"));
        // The batch download holds one entry per sub task, which is two here.
        assertEquals(2, zipNames(download("/mark/batch/t-upload/download", token).getContentAsByteArray()).size());
        // Exporting the tags with ext=ofd gives a zip whose first entry is an XML file.
        assertTrue(zipNames(download("/mark/export/task/customTag?subTaskId=" + txtSub + "&ext=ofd&docIndex=0&docVersion=0", token)
                .getContentAsByteArray()).get(0).endsWith(".xml"));
        assertTrue(zipNames(download("/files/download/" + txtSub + "/subTask", token).getContentAsByteArray()).contains("OFD.xml"));
        // A result version's fileId can also be fetched as an ordinary file, with HTTP status 200.
        assertEquals(200, download("/files/download/" + firstFile, token).getStatus());

        // a user outside the task reaches none of its results and changes nothing
        post("/user", token, map("username", "stranger", "password", "secret1", "roleIds", Collections.singletonList("1")));
        // The new user holds role "1" but is not a member of task "t-upload"; each refusal below
        // comes back as a message containing "权限", and the URL serves as the failure text.
        String stranger = login("stranger", "secret1");
        for (String url : new String[]{"/mark/download/result/" + txtSub, "/mark/batch/t-upload/download",
                "/mark/preview/result?subTaskId=" + txtSub + "&fileId=" + firstFile, "/mark/version/list/" + txtSub}) {
            assertTrue(get(url, stranger).path("msg").asText().contains("权限"), url);
        }
        // Both removals by the outsider report 500, and the later admin calls show that the sub
        // task and the task were still there.
        assertEquals(500, delete("/mark/remove/subTask/" + secondSub, stranger).path("code").asInt());
        assertEquals(500, delete("/mark/remove/t-upload", stranger).path("code").asInt());

        // edit the marks into a second version, then roll back to the first
        String edited = "<ofd:病历 xmlns:ofd=\"http://www.ofdspec.org/2016\"><患者姓名><ObjectRef PageRef=\"1\" CreateBy=\"user\">4</ObjectRef></患者姓名></ofd:病历>";
        // The edited XML ties "患者姓名" to object 4 on page 1 with CreateBy="user"; saving it adds a
        // second result version and moves currentResultFileId away from firstFile.
        JsonNode updated = put("/mark/update/markFile", token, map("subTaskId", txtSub, "semanticTreeId", treeId,
                "content", Collections.singletonList(edited), "docIndex", 0, "docVersion", 0));
        assertEquals(200, updated.path("code").asInt(), updated.toString());
        versions = get("/mark/version/list/" + txtSub, token).path("data");
        assertEquals(2, versions.size());
        assertNotEquals(firstFile, subTask(token, "t-upload", txtSub).path("currentResultFileId").asText());
        // Rollback by fileId makes the first version current again, and it can still be previewed
        // afterwards.
        assertEquals(200, put("/mark/result/version/rollback", token, map("subTaskId", txtSub, "fileId", firstFile)).path("code").asInt());
        assertEquals(firstFile, subTask(token, "t-upload", txtSub).path("currentResultFileId").asText());
        assertEquals(200, download("/mark/preview/result?subTaskId=" + txtSub + "&fileId=" + firstFile, token).getStatus());

        // The first log page (up to 50 records) must record the AI analysis together with the
        // uploaded file name.
        JsonNode log = post("/mark/task/t-upload/log", token, map("pageNum", 1, "pageSize", 50)).path("data").path("records");
        assertTrue(log.toString().contains("AI_ANALYSIS_TASK") && log.toString().contains("record.txt"), log.toString());

        // Cancelling a sub task that has already completed answers false, while removing it
        // answers true and leaves one sub task plus a REMOVE_SUB_TASK log entry.
        assertEquals(false, delete("/mark/cancel/task/" + secondSub, token).path("data").asBoolean());
        assertEquals(true, delete("/mark/remove/subTask/" + secondSub, token).path("data").asBoolean());
        assertEquals(1, get("/mark/task/t-upload/info", token).path("data").path("subTaskList").size());
        assertTrue(post("/mark/task/t-upload/log", token, map("pageNum", 1, "pageSize", 50)).toString().contains("REMOVE_SUB_TASK"));
        // Removing the task drops it from the task list.
        assertEquals(true, delete("/mark/remove/t-upload", token).path("data").asBoolean());
        assertTrue(!get("/mark/task/list", token).path("data").toString().contains("t-upload"));
    }

    /**
     * A sub task whose text holds none of the tree's concepts must end as FAILED with a reason and
     * an unread message, while the task itself still ends as COMPLETED.
     */
    @Test
    void nothingFoundFailsWithReasonAndMessage() throws Exception {
        String token = admin();
        defaultModelAtStandIn(token);
        // The tree's only leaf is "甲方", which appears in found.txt but not in empty.txt.
        String treeId = post("/semantic/tree/save", token, map("name", "空结果树", "content", "<合同><甲方/></合同>")).path("data").asText();
        post("/mark/create/task", token, map("taskId", "t-empty", "taskName", "无结果", "type", "1"));
        String subTaskId = upload(token, "t-empty", "empty.txt", "这里没有任何概念\n".getBytes(StandardCharsets.UTF_8));
        String foundId = upload(token, "t-empty", "found.txt", "甲方：某公司\n".getBytes(StandardCharsets.UTF_8));
        // Only the empty file is started first, so its FAILED status is seen before the other sub
        // task runs.
        start(token, "t-empty", treeId, subTaskId);
        JsonNode failed = waitFor(token, "t-empty", subTaskId);
        assertEquals("FAILED", failed.path("taskStatus").asText());
        assertTrue(failed.path("failedReason").asText().contains("未获取到分析内容"), failed.toString());
        start(token, "t-empty", treeId, foundId);
        assertEquals("COMPLETED", waitFor(token, "t-empty", foundId).path("taskStatus").asText());
        // one failed and one completed: the task has ended (its row follows the sub task's)
        String taskStatus = "";
        // The task's own status is updated after its sub tasks finish, so it is polled up to 50
        // times: the first at once, then every 100 ms, about 5 seconds in all.
        for (int i = 0; i < 50 && !taskStatus.equals("COMPLETED"); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            taskStatus = get("/mark/task/t-empty/info", token).path("data").path("taskStatus").asText();
        }
        assertEquals("COMPLETED", taskStatus);
        List<String> titles = new ArrayList<>();
        // Only unread messages, up to 100, whose bizId is this task are collected, and a failure
        // title must be among them.
        for (JsonNode message : get("/message/list?readStatus=0&pageSize=100", token).path("data").path("records")) {
            if (message.path("bizId").asText().equals("t-empty")) {
                titles.add(message.path("messageTitle").asText());
            }
        }
        assertTrue(titles.contains("任务执行失败"), titles.toString());
        // Exporting tags of the failed sub task is refused with a message, read through call
        // because the answer is JSON and not a zip.
        JsonNode export = call(MockMvcRequestBuilders.get("/mark/export/task/customTag?subTaskId=" + subTaskId + "&ext=ofd&docIndex=0&docVersion=0"), token, null);
        assertEquals("任务不存在或未完成", export.path("msg").asText());
    }

    /**
     * Type "2" tasks turn each file in a folder into a sub task when they are created, and add new
     * files when the folder is rescanned.
     */
    @Test
    void monitorTaskScansAndRescansItsFolder() throws Exception {
        String token = admin();
        String treeId = post("/semantic/tree/save", token, map("name", "监控树", "content", SemanticTreeJobsTest.TREE)).path("data").asText();
        Path folder = Files.createDirectories(dir.resolve("watched"));
        // files are known by their content, so each one differs
        Files.write(folder.resolve("a.txt"), "患者姓名：甲".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("b.txt"), "患者姓名：乙".getBytes(StandardCharsets.UTF_8));
        // With ruleType "0" and an explicit semanticTreeId, every file in the folder is given that
        // tree, and the scan runs during the create request.
        assertEquals(200, post("/mark/create/task", token, map("taskId", "t-monitor", "taskName", "监控", "type", "2",
                "ruleType", "0", "openOcr", "0", "semanticTreeId", treeId, "path", folder.toString())).path("code").asInt());
        // The two files become two sub tasks as soon as the create request returns.
        assertEquals(2, get("/mark/task/t-monitor/info", token).path("data").path("subTaskList").size());
        Files.write(folder.resolve("c.txt"), "患者姓名：丙".getBytes(StandardCharsets.UTF_8));
        // The rescan adds only c.txt: 3 sub tasks, not 5, so files already known are not added
        // twice.
        assertEquals(200, put("/mark/reScan/task/t-monitor/path", token, null).path("code").asInt());
        assertEquals(3, get("/mark/task/t-monitor/info", token).path("data").path("subTaskList").size());

        // by file-name prefix: the part before "_" names the tree
        Path named = Files.createDirectories(dir.resolve("named"));
        Files.write(named.resolve("监控树_1.txt"), "患者姓名：丁".getBytes(StandardCharsets.UTF_8));
        Files.write(named.resolve("无名.txt"), "患者姓名：戊".getBytes(StandardCharsets.UTF_8));
        // ruleType "1" with no semanticTreeId, so the tree must come from the file-name prefix.
        post("/mark/create/task", token, map("taskId", "t-named", "taskName", "按名称", "type", "2",
                "ruleType", "1", "openOcr", "0", "path", named.toString()));
        // Only "监控树_1.txt" became a sub task, and it carries the id of the tree saved as "监控树".
        JsonNode subTasks = get("/mark/task/t-named/info", token).path("data").path("subTaskList");
        assertEquals(1, subTasks.size());
        assertEquals(treeId, subTasks.get(0).path("semanticTreeId").asText());
    }

    /**
     * Rows left as PENDING are picked up again by ApplicationStartupListener.run.
     */
    @Test
    void unfinishedSubTasksRunAgainAtStart() throws Exception {
        String token = admin();
        defaultModelAtStandIn(token);
        String treeId = post("/semantic/tree/save", token, map("name", "恢复树", "content", SemanticTreeJobsTest.TREE)).path("data").asText();
        post("/mark/create/task", token, map("taskId", "t-recover", "taskName", "恢复", "type", "1"));
        // one whose tree is gone does not keep the others from running again
        String orphanId = upload(token, "t-recover", "orphan.txt", "患者姓名：庚\n".getBytes(StandardCharsets.UTF_8));
        String subTaskId = upload(token, "t-recover", "recover.txt", "患者姓名：己\n".getBytes(StandardCharsets.UTF_8));
        // as a start interrupted by a stop leaves it
        jdbc.update("UPDATE sub_task SET taskStatus = 'PENDING', semanticTreeId = ?, openOcr = 0, fileOutputPath = ? WHERE subTaskId = ?",
                "deleted-tree", dir.resolve("orphan.ofd").toString(), orphanId);
        // The second row gets the real tree and an output path inside the temporary directory, so
        // recovery has a place to write its result.
        jdbc.update("UPDATE sub_task SET taskStatus = 'PENDING', semanticTreeId = ?, openOcr = 0, fileOutputPath = ? WHERE subTaskId = ?",
                treeId, dir.resolve("recovered.ofd").toString(), subTaskId);
        // Only the valid sub task is awaited; the status of the orphan sub task is not checked.
        startupListener.run();
        assertEquals("COMPLETED", waitFor(token, "t-recover", subTaskId).path("taskStatus").asText());
    }

    /**
     * A cancel that lands while the model call is still waiting must not be overwritten when that
     * call later fails.
     */
    @Test
    void cancelledWhileRunningStaysCancelled() throws Exception {
        String token = admin();
        String treeId = post("/semantic/tree/save", token, map("name", "取消树", "content", SemanticTreeJobsTest.TREE)).path("data").asText();
        post("/mark/create/task", token, map("taskId", "t-cancel", "taskName", "取消", "type", "1"));
        String subTaskId = upload(token, "t-cancel", "cancel.txt", RECORD);
        // a model server that takes the question and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            // Bounds accept() at 30 seconds, so the test fails instead of hanging if the model
            // request never arrives.
            silent.setSoTimeout(30000);
            // A default, enabled model config whose endpoint is the silent socket, so analysis
            // blocks on its request.
            post("/ai/model", token, map("config", map("configName", "silent", "provider", "ollama", "modelName", "silent",
                    "apiEndpoint", "http://127.0.0.1:" + silent.getLocalPort(), "isDefault", 1, "status", 1)));
            start(token, "t-cancel", treeId, subTaskId);
            // accept() returns once the analysis has connected, so the cancel below hits a sub
            // task that is already running.
            Socket asked = silent.accept();
            // Cancelling a running sub task answers true.
            assertEquals(true, delete("/mark/cancel/task/" + subTaskId, token).path("data").asBoolean());
            // Closing the accepted socket makes the pending model call fail; the try block then
            // closes the server socket as well.
            asked.close();
        }
        // the call fails once the server is gone; the sub task stays cancelled
        Thread.sleep(1000);
        // After the one-second wait for the failing call to finish, the status must still be
        // CANCELLED, not FAILED.
        assertEquals("CANCELLED", subTask(token, "t-cancel", subTaskId).path("taskStatus").asText());
    }

    @Test
    void oneShotMarkingIsRefusedByTheLicenceCheck() throws Exception {
        String token = admin();
        // The one-shot endpoint takes the file and the tree content in a single multipart request
        // and answers code 500, with a message containing "缺少依赖库文件".
        JsonNode refused = call(MockMvcRequestBuilders.multipart("/mark/sync/generate/semantic")
                .file(new MockMultipartFile("file", "a.txt", "text/plain", RECORD))
                .param("semanticTreeContent", SemanticTreeJobsTest.TREE), token, null);
        assertEquals(500, refused.path("code").asInt());
        assertTrue(refused.path("msg").asText().contains("缺少依赖库文件"), refused.toString());
    }

    @Test
    void tagsOfTheirOwner() throws Exception {
        String token = admin();
        String tagId = post("/tag", token, map("name", "重要")).path("data").asText();
        // The admin's list holds the new tag, and a second user's list is empty.
        assertEquals("重要", get("/tag/list", token).path("data").get(0).path("name").asText());
        post("/user", token, map("username", "tagger", "password", "secret1", "roleIds", Collections.singletonList("1")));
        String other = login("tagger", "secret1");
        assertEquals(0, get("/tag/list", other).path("data").size());
        // A delete by the other user leaves the tag in place, as the count of 1 that follows
        // shows; only the owner's delete removes it.
        delete("/tag/" + tagId, other);
        assertEquals(1, get("/tag/list", token).path("data").size());
        delete("/tag/" + tagId, token);
        assertEquals(0, get("/tag/list", token).path("data").size());
    }
}
