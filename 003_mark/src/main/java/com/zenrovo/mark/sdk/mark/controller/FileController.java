/*
 * Serves HTTP endpoints under /files for uploading a file, downloading a sub-task's output or
 * input file, and listing the files of a task. Upload checks the file size against a limit
 * configured in megabytes, then hands the file and the caller's id to FileService. Both download
 * methods resolve a sub-task through AsyncTaskRepository and stream a file from disk as an
 * attachment only when its path exists; otherwise they throw a RuntimeException. Each endpoint is
 * gated by a RequiresPermission code.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.common.TaskStatus;
import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.FileEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.AsyncTaskRepository;
import com.zenrovo.mark.sdk.mark.service.FileService;
import com.zenrovo.mark.sdk.mark.service.SysConfigService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController("fileController")
@RequestMapping(value = "/files")
public class FileController {


    /**
     * Stores uploads, resolves file records by id and lists the files of a task.
     */
    @Autowired
    private FileService fileService;
    /**
     * Source of the sub-task records whose status and paths decide what the downloads serve.
     */
    @Autowired
    private AsyncTaskRepository asyncTaskRepository;
    /**
     * Supplies the upload size limit, read fresh on every upload request.
     */
    @Autowired
    private SysConfigService sysConfigService;

    /**
     * 上传文件
     *
     * @param file 文件信息
     * @param taskId 任务Id（可选）
     * @return ResultVo<String> fileId
     */
    @RequiresPermission(value = "mark:task:add")
    @PostMapping("/upload")
    public ResultVo<String> uploadFile(@RequestParam("file") MultipartFile file,
                                       @RequestParam(value = "taskId",required = false) String taskId) {
        // 获取配置的最大上传文件大小（MB）
        Long maxSizeConfig = sysConfigService.getConfigValueAsLong("sys.upload.maxSize", 50L);  
        // 将 MB 转换为 字节
        long maxSizeBytes = maxSizeConfig * 1024L * 1024L;
        

        // The limit is compared in bytes. With the default of 50 it is 50 × 1024 × 1024 =
        // 52,428,800 bytes, so a file of exactly that size passes and one byte more is rejected. A
        // rejection comes back as a failed ResultVo, not as an exception.
        if (file.getSize() > maxSizeBytes) {
            return ResultVo.fail("文件大小超过限制，最大允许上传 " + maxSizeConfig + "MB");
        }
        // The uploader is taken from the security context rather than the request. taskId is null
        // when the parameter is omitted and is passed on as is.
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(fileService.saveFile(file, userId,taskId));
    }

    /**
     * 获取文件
     *
     * @param subTaskId 子任务ID可在 taskInfo接口获手 subTaskId 获取文件
     * @return 子任务输出文件
     */
    @RequiresPermission(value = "mark:file:download")
    @GetMapping("/download/{subTaskId}/subTask")
    public ResponseEntity<Resource> getFile(@PathVariable("subTaskId") String subTaskId) {
        // The path id is looked up as a sub-task. Its output file is served only when the record
        // exists, its status string equals the name of COMPLETED and the output path exists on
        // disk. Any other case reaches the not-found exception at the end.
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        if (Objects.nonNull(task) && Objects.equals(task.getTaskStatus(),TaskStatus.COMPLETED.name()) &&  Files.exists(Paths.get(task.getFileOutputPath()))
        ) {
            String filePath = task.getFileOutputPath();
            Resource resource = new FileSystemResource(filePath);
            String encodedFileName;
            try {
                // URLEncoder turns spaces into '+', so these are rewritten as %20; for example "my
                // file.ofd" becomes "my%20file.ofd". The same encoded value fills both the plain
                // filename and the UTF-8 filename* parameter.
                encodedFileName = URLEncoder.encode(Objects.requireNonNull(resource.getFilename()), StandardCharsets.UTF_8.toString()).replace("+", "%20"); // 处理空格编码

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available, so this branch is not expected to run. It exists only
                // because the charset-name overload declares the checked exception.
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
     * 获取文件
     *
     * @param fileId 子任务ID
     * @return 子任务输入文件
     */
    @RequiresPermission(value = "mark:file:download")
    @GetMapping("/download/{fileId}")
    public ResponseEntity<Resource> getFileById(@PathVariable("fileId") String fileId) {
        // The path value is resolved as a sub-task id, not a file id. The file served is that
        // sub-task's input file, found through its inputFileId.
        OFDMarkTask task = asyncTaskRepository.getSubTask(fileId);
        if (Objects.isNull(task)) {
            throw new RuntimeException("文件不存在");
        }
        FileInfo fileInfo = fileService.getFileInfo(task.getInputFileId());
        // A missing file record and a record whose path is gone from disk both fall through to the
        // same exception.
        if (Objects.nonNull(fileInfo) && Files.exists(Paths.get(fileInfo.getFileSavePath()))) {
            String filePath = fileInfo.getFileSavePath();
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
     * 文件列表
     *
     * @param taskId 任务Id
     * @return ResultVo<List<FileEntity>> 文件列表
     */
    @RequiresPermission(value = "mark:file:list")
    @GetMapping("/list/{taskId}")
    public ResultVo<List<FileEntity>> fileList(@PathVariable("taskId") String taskId) {
        // Returns the service's list for the task unchanged, wrapped in a success result.
        return ResultVo.success(fileService.getFileByTaskId(taskId));
    }
}
