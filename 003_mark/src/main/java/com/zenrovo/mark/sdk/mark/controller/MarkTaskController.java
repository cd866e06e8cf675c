/*
 * Exposes the /mark REST endpoints for the life cycle of marking tasks: creating, starting,
 * editing, rescanning, cancelling and removing tasks and sub-tasks. It also covers semantic-tree
 * edits, custom tags, version history, rollback, logs, exports and downloads. Most methods read
 * the caller's id from SecurityUtil and pass it to MaskFileTaskService, which holds the task
 * logic, and wrap the result in ResultVo. The download and preview methods resolve a sub-task via
 * AsyncTaskRepository, check access through the service, pick a file record from FileService and
 * return it from disk as an attachment. Failures surface as a RuntimeException with a message
 * rather than as a failed ResultVo.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.zenrovo.mark.sdk.mark.annotation.OperationLog;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.MarkContent;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.TaskInfo;
import com.zenrovo.mark.sdk.mark.model.request.CreateMarkTaskReqVo;
import com.zenrovo.mark.sdk.mark.model.request.MarkTaskRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.OFDBaseRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.TaskLogRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.TaskVersionReqVo;
import com.zenrovo.mark.sdk.mark.model.request.UpdateSemanticTreeVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskFileVersionVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskInfoRespVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskLogRepVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.AsyncTaskRepository;
import com.zenrovo.mark.sdk.mark.service.FileService;
import com.zenrovo.mark.sdk.mark.service.MaskFileTaskService;
import com.zenrovo.mark.sdk.mark.service.TaskLogService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 标记任务 API 接口
 */
@RestController("markTaskController")
@RequestMapping("/mark")
public class MarkTaskController {

    /**
     * Holds the task logic; most endpoints delegate to it together with the caller's id.
     */
    @Autowired
    private MaskFileTaskService maskFileTaskService;
    /**
     * Read directly for task and sub-task records. It is written only in downloadResult, when a
     * format conversion changes a sub-task's current result file.
     */
    @Autowired
    private AsyncTaskRepository asyncTaskRepository;
    @Autowired
    private FileService fileService;
    /**
     * Serves the paged task log query.
     */
    @Autowired
    private TaskLogService taskLogService;


    /**
     * 开始执行任务
     * @param markTaskRequestVo -- 任务参数
     * @return ResultVo<String> 任务ID
     */
    @RequiresPermission(value = "mark:task:start")
    @OperationLog(module = "任务管理", action = ActionType.CREATE_TASK)
    @PostMapping("/start/task")
    public ResultVo<String> markTask(@RequestBody MarkTaskRequestVo markTaskRequestVo) {
        // The id from the security context overwrites any userId sent in the body, so the task is
        // always started on behalf of the caller.
        String userId = SecurityUtil.getUserId();
        markTaskRequestVo.setUserId(userId);
        return ResultVo.success(maskFileTaskService.startTask(markTaskRequestVo));
    }




    /**
     * 编辑任务基础信息
     *
     * @param createMarkTaskReqVo 任务数据
     * @return ResultVo<String> 任务ID
     */
    @RequiresPermission(value = "mark:task:edit")
    @PutMapping("/update/task")
    public ResultVo<String> updateMainTaskBaseInfo(@RequestBody CreateMarkTaskReqVo createMarkTaskReqVo) {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(maskFileTaskService.updateMainTaskBaseInfo(createMarkTaskReqVo, userId));
    }

    /**
     * 创建任务
     *
     * @param createMarkTaskReqVo 任务数据
     * @return ResultVo<String> 任务ID
     */
    @RequiresPermission(value = "mark:task:create")
    @OperationLog(module = "任务管理", action = ActionType.CREATE_TASK)
    @PostMapping("/create/task")
    public ResultVo<String> createTask(@RequestBody CreateMarkTaskReqVo createMarkTaskReqVo) {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(maskFileTaskService.createTask(createMarkTaskReqVo, userId));
    }

    /**
     * 获取任务列表
     *
     * @return ResultVo<List<TaskInfo>> 任务列表
     */
    @RequiresPermission(value = "mark:task:list")
    @OperationLog(module = "任务管理", action = ActionType.LIST_TASK)
    @GetMapping("/task/list")
    public ResultVo<List<TaskInfo>> taskList() {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(maskFileTaskService.getTaskInfoList(userId));
    }


    /**
     * 获取任务详情
     *
     * @param taskId taskId
     * @return ResultVo<TaskInfoRespVo>
     */
    @RequiresPermission(value = "mark:task:query")
    @OperationLog(module = "任务管理", action = ActionType.GET_TASK_INFO)
    @GetMapping("/task/{taskId}/info")
    public ResultVo<TaskInfoRespVo> taskInfo(@PathVariable("taskId") String taskId) {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(maskFileTaskService.getTaskInfo(taskId, userId));
    }

    /**
     * 重新扫描当前任务指定路径的文件
     * @param taskId 任务Id
     * @return -
     */
    @RequiresPermission(value = "mark:task:edit")
    @PutMapping("/reScan/task/{taskId}/path")
    public ResultVo<Void> reScanTaskPath(@PathVariable(value = "taskId") String taskId) {
        String userId = SecurityUtil.getUserId();
        // Every scan parameter comes from the stored task record: path, rule type, semantic tree
        // id and OCR flag. A rescan therefore repeats the task's saved settings, and only the task
        // id comes from the request. An unknown id throws before the service is called.
        TaskInfo info = asyncTaskRepository.getTask(taskId);
        if (Objects.isNull(info)) {
            throw new RuntimeException("未找到任务");
        }
        maskFileTaskService.scanPathFileAndCreateSubTask(info.getPath(),info.getRuleType(), userId,taskId,info.getSemanticTreeId(),info.getOpenOcr());
        return ResultVo.success();
    }


    /**
     * 任务取消
     *
     * @param taskId taskId
     * @return ResultVo<Boolean> 任务执行状态
     */
    @RequiresPermission(value = "mark:task:cancel")
    @OperationLog(module = "任务管理", action = ActionType.CANCEL_TASK)
    @DeleteMapping("/cancel/task/{taskId}")
    public ResultVo<Boolean> cancelTask(@PathVariable("taskId") String taskId) {
        String userId = SecurityUtil.getUserId();
        // The boolean from the service is returned as the result without interpretation.
        return ResultVo.success(maskFileTaskService.cancelTask(taskId, userId));
    }


    /**
     * 移除子任务
     *
     * @param taskId taskId
     * @return ResultVo<Boolean> 任务执行状态
     */
    @RequiresPermission(value = "mark:subtask:remove")
    @OperationLog(module = "任务管理", action = ActionType.REMOVE_SUB_TASK)
    @DeleteMapping("/remove/subTask/{taskId}")
    public ResultVo<Boolean> removeSubTask(@PathVariable("taskId") String taskId) {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(maskFileTaskService.removeSubTask(taskId, userId));
    }


    /**
     * 移除任务
     *
     * @param taskId taskId
     * @return ResultVo<Boolean> 任务执行状态
     */
    @RequiresPermission(value = "mark:task:delete")
    @OperationLog(module = "任务管理", action = ActionType.REMOVE_TASK)
    @DeleteMapping("/remove/{taskId}")
    public ResultVo<Boolean> removeTask(@PathVariable("taskId") String taskId) {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(maskFileTaskService.removeTask(taskId, userId));
    }

    /**
     * 修改语义树参数
     *
     * @return ResultVo<Boolean> 任务执行状态
     */
    @RequiresPermission(value = "mark:task:edit")
    @OperationLog(module = "任务管理", action = ActionType.UPDATE_MARK_FILE)
    @PutMapping("/update/markFile")
    public ResultVo<Boolean> updateMarkFile(@RequestBody @Valid UpdateSemanticTreeVo updateSemanticTreeVo) {
        String userId = SecurityUtil.getUserId();
        // @Valid runs bean validation on the body first, so a constraint violation rejects the
        // request before the service is reached.
        return ResultVo.success(maskFileTaskService.updateSemanticTreeVo(updateSemanticTreeVo, userId));
    }
    /**
     * 同步生成语义
     * @param markContent 生成参数
     * @return 返回文件
     */
    @RequiresPermission(value = "mark:task:edit")
    @PostMapping("/sync/generate/semantic")
    public ResponseEntity<byte[]> syncGenerateSemantic(@Valid MarkContent markContent) {
        // MarkContent has no @RequestBody, so it is bound from form fields and multipart parts,
        // including the uploaded file.
        try {
            MultipartFile multipartFile = markContent.getFile();
            String fileName = multipartFile.getOriginalFilename();
            // The download name replaces the text after the last dot with "_mark.ofd". For example
            // "report.v2.pdf" gives "report.v2_mark.ofd", and "README" with no dot gives
            // "README_mark.ofd".
            int lastDotIndex = fileName.lastIndexOf(".");
            String name = lastDotIndex < 0 ? fileName : fileName.substring(0, lastDotIndex);
            fileName = name + "_mark" + ".ofd";
            byte[] fileBytes = multipartFile.getBytes();
            // The service receives the raw bytes and the original upload name, not the renamed
            // one; only the response header uses the new name.
            byte[] result = maskFileTaskService.syncGenerateSemantic(fileBytes, multipartFile.getOriginalFilename(), markContent);
            String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString()).replace("+", "%20");
            String contentDisposition = "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName;
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
            // The result is sent as generic binary so clients treat it as a file download.
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            return ResponseEntity.ok().headers(headers).body(result);
        } catch (IOException e) {
          // An IOException from reading the upload or encoding the name is rethrown with its cause
          // kept.
          throw new RuntimeException("文件处理失败",e);
        }


    }

    

    /**
     * 获取任务指定文档 docIndex 的语义树
     * @param subTaskId 任务id
     * @param ofdBaseRequestVo 请求参数
     * @return 任务语义树
     */
    @RequiresPermission(value = "mark:task:query")
    @PostMapping("/task/{subTaskId}/customTags")
    public ResultVo<List<CustomTagVo>> getTaskCustomTags(@PathVariable String subTaskId, @RequestBody OFDBaseRequestVo ofdBaseRequestVo){
        String userId = SecurityUtil.getUserId();
        // Both values are nullable Integers taken from the body. Note that the service takes
        // docIndex before docVersion.
        Integer docVersion = ofdBaseRequestVo.getDocVersion();
        Integer docIndex = ofdBaseRequestVo.getDocIndex();
        return ResultVo.success(maskFileTaskService.getTaskCustomTags(subTaskId,userId,docIndex,docVersion));
    }



    /**
     * 获取子任务溯源文件信息
     * @param subTaskId 子任务ID
     * @return 文件列表
     */
    @RequiresPermission(value = "mark:task:query")
    @GetMapping(value = "/version/list/{subTaskId}")
    public ResultVo<List<TaskFileVersionVo>> list(@PathVariable("subTaskId") String subTaskId) {
        String userId = SecurityUtil.getUserId();
        // Returns the service's version list for the sub-task unchanged.
        return ResultVo.success(maskFileTaskService.getSubTaskHistoryVersion(subTaskId, userId));
    }

    /**
     * 任务结果文件回滚
     * @param taskVersionReqVo 任务ID
     * @return -
     */
    @RequiresPermission(value = "mark:task:edit")
    @OperationLog(module = "任务管理", action = ActionType.ROLLBACK_TASK_HISTORY_VERSION)
    @PutMapping("/result/version/rollback")
    public ResultVo<Void> rollback(@RequestBody TaskVersionReqVo taskVersionReqVo) {
        String userId = SecurityUtil.getUserId();
        // Nothing is returned on success; any failure surfaces from the service as an exception.
        maskFileTaskService.resultRollback(taskVersionReqVo, userId);
        return ResultVo.success();
    }


    /**
     * 任务执行结果文件下载
     *
     * @param taskId 子任务Id
     * @return 结果文件字节流
     */
    @RequiresPermission(value = "mark:file:download")
    @OperationLog(module = "任务管理", action = ActionType.DOWNLOAD_RESULT)
    @GetMapping("/download/result/{taskId}")
    public ResponseEntity<byte[]> downloadResult(@PathVariable("taskId") String taskId) {
        String userId = SecurityUtil.getUserId();
        // The path id is a sub-task id. A missing record throws before any access check or file
        // lookup.
        OFDMarkTask task = asyncTaskRepository.getSubTask(taskId);
        if (Objects.isNull(task)) {
            throw new RuntimeException("文件不存在");
        }
        // Access is checked through the service before any file record is read or converted.
        maskFileTaskService.validateSubTaskAndPermission(task, userId, ActionType.DOWNLOAD_RESULT.name());
        // 获取当前结果文件ID，如果为空则使用输入文件ID
        String currentResultFileId = task.getCurrentResultFileId();
        // A sub-task with no result yet falls back to its input file, so the download then returns
        // the uploaded original, converted if needed.
        if(StrUtil.isBlank(currentResultFileId)){
            currentResultFileId = task.getInputFileId();
        }
        // 文件存在则校验源文件是否存在
        FileInfo fileInfo = fileService.getFileInfo(currentResultFileId);
        // A missing record or a path no longer on disk drops to the final exception.
        if (Objects.nonNull(fileInfo) && Files.exists(Paths.get(fileInfo.getFileSavePath())) ) {
            String filePath = fileInfo.getFileSavePath();
            // 获取文件长度用于调试
            File file = new File(filePath);
            // The size is logged before any conversion so it can be compared with the size of the
            // file actually sent.
            long fileSizeBefore = file.length();
            Logger logger = LoggerFactory.getLogger(MarkTaskController.class);
            logger.info("下载前文件大小: {}, 路径: {}", fileSizeBefore, filePath);
            // 不是目标格式
            if (!fileInfo.getSuffix().equalsIgnoreCase("ofd")) {
                // 转换新文件
                FileInfo newFileInfo = fileService.getConvertFileId(fileInfo, task.getTaskId(), userId);
                // A file whose suffix is not "ofd" (in any letter case) is converted. The
                // converted file replaces the one served, is registered as a new version of the
                // sub-task and is stored as the current result id. A later download therefore
                // finds an ofd suffix and skips the conversion.
                filePath = newFileInfo.getFileSavePath();
                // 重新获取文件长度
                file = new File(filePath);
                // 创建新的数据版本
                maskFileTaskService.createVersionFileInfo(userId,task.getTaskId(), task.getSubTaskId(), newFileInfo.getFileId());
                // 记录当前文件id
                task.setCurrentResultFileId(newFileInfo.getFileId());
                // Persists the new current result id; without this, the next download would start
                // again from the old file and convert it again.
                asyncTaskRepository.updateSubTask(task);
            }
            // 再次获取文件长度用于调试
            long fileSizeAfter = file.length();
            // When a conversion ran, file now points at the converted path, so this length
            // describes what is actually sent.
            logger.info("下载时文件大小: {}, 路径: {}", fileSizeAfter, filePath);
            // 检查文件是否正常（不能为0）
            if (fileSizeAfter == 0) {
                // An empty file is refused rather than sent as an empty download.
                throw new RuntimeException("文件大小为0，可能已被其他进程修改");
            }
            try {

                // 完全读取到内存再返回
                byte[] fileBytes = Files.readAllBytes(Paths.get(filePath));
                // The whole file is read into memory first, so the body and Content-Length match
                // even if the file changes later. The cost is heap equal to the file size.
                logger.info("读取文件到内存，大小: {}", fileBytes.length);
                
                // The download name is the name of the file actually served, so after a conversion
                // it is the converted file's name.
                String encodedFileName = URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.toString()).replace("+", "%20");

                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, 
                                "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName)
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .contentLength(fileBytes.length)
                        .body(fileBytes);

            } catch (IOException e) {
                throw new RuntimeException("读取文件失败", e);
            }
        }
        throw new RuntimeException("文件不存在或已被删除");
    }

    /**
     * 批量下载任务成功文件
     *
     * @param taskId 任务Id
     * @return -
     */
    @RequiresPermission(value = "mark:file:download")
    @GetMapping("/batch/{taskId}/download")
    public ResponseEntity<Object> batchDownload(@PathVariable("taskId") String taskId) {
        // The access check is done in the controller here, before the service builds the response.
        if (!maskFileTaskService.checkPermission(taskId, SecurityUtil.getUserId(), ActionType.DOWNLOAD_RESULT.name())) {
            throw new RuntimeException("没有权限");
        }
        // The service's ResponseEntity is returned unchanged, including its headers and body.
        return maskFileTaskService.batchDownload(taskId);
    }

    /**
     * 历史版本任务结果文件预览
     *
     * @param taskVersionReqVo 请求参数
     * @return 历史版本文件
     */
    @RequiresPermission(value = "mark:task:edit")
    @OperationLog(module = "任务管理", action = ActionType.PREVIEW_RESULT)
    @GetMapping("/preview/result")
    public ResponseEntity<Resource> previewTaskResultFile(TaskVersionReqVo taskVersionReqVo) {
        // With no @RequestBody, TaskVersionReqVo is bound from query parameters.
        String subTaskId = taskVersionReqVo.getSubTaskId();
        String fileId = taskVersionReqVo.getFileId();
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        if (Objects.isNull(task)) {
            throw new RuntimeException("文件不存在");
        }
        maskFileTaskService.validateSubTaskAndPermission(task, SecurityUtil.getUserId(), ActionType.PREVIEW_RESULT.name());
        // 校验文件是否存在
        if (!maskFileTaskService.checkHistoryVersionFile(subTaskId, fileId)) {
            // Reached when checkHistoryVersionFile returns false for this sub-task and file id
            // pair. A file id is served only when the service links it to the given sub-task.
            throw new RuntimeException("文件不存在");
        }
        // 文件存在则校验源文件是否存在
        FileInfo fileInfo = fileService.getFileInfo(fileId);
        if (Objects.nonNull(fileInfo) && Files.exists(Paths.get(fileInfo.getFileSavePath())) ) {
            String filePath = fileInfo.getFileSavePath();
            // The file is streamed from disk as a Resource rather than read fully into memory as
            // in downloadResult.
            Resource resource = new FileSystemResource(filePath);
            String encodedFileName;
            try {
                encodedFileName = URLEncoder.encode(Objects.requireNonNull(resource.getFilename()), StandardCharsets.UTF_8.toString()).replace("+", "%20"); // 处理空格编码

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + encodedFileName + "\"; " + "filename*=UTF-8''" + encodedFileName)
                    .body(resource);
        }

        throw new RuntimeException("文件不存在或已被删除");
    }


    /**
     * 获取任务历史日志
     *
     * @param taskId 任务Id
     * @param taskLogRequestVo taskLogRequestVo
     * @return ResultVo<IPage<TaskLogRepVo>> 任务日志分页
     */
    @RequiresPermission(value = "mark:log:view")
    @PostMapping("/task/{taskId}/log")
    public ResultVo<IPage<TaskLogRepVo>> taskLog(@PathVariable String taskId,@RequestBody TaskLogRequestVo taskLogRequestVo) {
        String userId = SecurityUtil.getUserId();
        // The path taskId overwrites any taskId in the body, so the log query always targets the
        // task in the URL.
        taskLogRequestVo.setTaskId(taskId);
        return ResultVo.success(taskLogService.taskLog(taskLogRequestVo, userId));
    }

   
    
    /**
     * 导出子任务自定义语义树文件
     *
     * @param subTaskId 子任务Id
     * @param ext 文件格式
     * @param docIndex 文档索引
     * @param docVersion 文档版本
     * @return 文件流
     */
    @RequiresPermission(value = "mark:task:query")
    @OperationLog(module = "任务管理",action = ActionType.EXPORT_SUBTASK_CUSTOM_TAG)
    @GetMapping("/export/task/customTag")
    public ResponseEntity<Resource> exportCustomTag(
            @RequestParam("subTaskId")String subTaskId,
            @RequestParam("ext")String ext,
            @RequestParam("docIndex")Integer docIndex,
            @RequestParam("docVersion")Integer docVersion) {
        String userId = SecurityUtil.getUserId();
        // The service produces the export and returns its path. A blank path, or a path missing
        // from disk, ends in the export-failed exception.
        String filePath = maskFileTaskService.exportCustomTag(subTaskId, userId, ext,docIndex,docVersion);
        if (StrUtil.isNotBlank(filePath) && Files.exists(Paths.get(filePath))) {
            // The download name is the exported file's own name, encoded the same way as in the
            // other downloads.
            Resource resource = new FileSystemResource(filePath);
            String encodedFileName;
            try {
                encodedFileName = URLEncoder.encode(Objects.requireNonNull(resource.getFilename()), StandardCharsets.UTF_8.toString()).replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + encodedFileName + "\"; " + "filename*=UTF-8''" + encodedFileName)
                    .body(resource);
    
        }
        throw new RuntimeException("语义树导出失败");
    }

}
