/*
 * Stores files for marking tasks in the configured temporary directory and records them through
 * the SQLite-backed file repository. saveFile accepts an upload under a random file ID and also
 * creates an unstarted sub-task and a creation log entry. copyPathFileToTmpFile copies a local
 * file under its MD5 as the ID and reuses an existing record with that ID. getConvertFileId turns
 * a stored file into an OFD copy through a reflectively chosen FileConvertRoute method and
 * registers that copy as a new file. Both copy paths check with requireInsideDir that the target
 * stays inside the temporary directory.
 */
package com.zenrovo.mark.sdk.mark.service;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.MD5;

import com.zenrovo.mark.sdk.mark.common.TaskStatus;
import com.zenrovo.mark.sdk.mark.config.MarkConfig;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.convert.FileConvertRoute;
import com.zenrovo.mark.sdk.mark.mapper.TaskLogMapper;
import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.entity.FileEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SubTaskEntity;
import com.zenrovo.mark.sdk.mark.model.entity.TaskLogEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DeskFileService implements FileService {
    private static final Logger log = LoggerFactory.getLogger(DeskFileService.class);
    /**
     * The qualifier picks the bean named sqliteFileInfoRepository, so every file record here goes
     * to that implementation.
     */
    @Autowired
    @Qualifier(value = "sqliteFileInfoRepository")
    private FileInfoRepository fileInfoRepository;
    @Autowired
    private MarkConfig markConfig;
    @Autowired
    private SemanticTreeService semanticTreeService;
    @Autowired
    private AsyncTaskRepository asyncTaskRepository;
    @Autowired
    private TaskLogMapper taskLogMapper;

    /**
     * 保存上传的文件并创建标记子任务。
     *
     * <p>该方法执行以下操作：</p>
     * <ul>
     *   <li>生成临时文件名并保存到配置的临时目录</li>
     *   <li>生成唯一的文件ID</li>
     *   <li>保存文件信息到文件存储仓库</li>
     *   <li>创建子任务记录并初始化任务状态为未开始</li>
     *   <li>保存子任务实体到数据库</li>
     *   <li>记录任务创建日志</li>
     * </ul>
     *
     * @param file  上传的文件（不可为null）
     * @param userId 用户ID，用于追踪文件所有者
     * @param taskId 父任务ID
     * @return 成功创建的子任务ID
     * @throws RuntimeException 当父任务不存在、文件大小为0或文件IO操作失败时抛出
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String saveFile(MultipartFile file, String userId, String taskId) {
        // The stored name is the current milliseconds, an underscore and the client's name, for
        // example 1234_a.pdf. This keeps repeated uploads of one name apart while the original
        // name is kept for the record.
        String tmpFilePath = markConfig.getTmpFilePath();
        String originalFilename = file.getOriginalFilename();
        String tmpFileName = System.currentTimeMillis() + "_" + file.getOriginalFilename();
        Path path = Paths.get(tmpFilePath, tmpFileName);
        requireInsideDir(tmpFilePath, path);
        // Uploads get a random ID, unlike copyPathFileToTmpFile, which uses the content MD5.
        String fileId = IdUtil.fastSimpleUUID();
        try {
            try (InputStream in = file.getInputStream()) {
                // REPLACE_EXISTING overwrites a file that already has the same
                // millisecond-prefixed name instead of failing.
                Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // 校验写入后的文件大小
            long size = Files.size(path);
            log.info("文件保存完成，路径: {}, 大小: {}, 原始大小: {}", path, size, file.getSize());

            // The size is read back from disk after the copy, so an empty upload or an empty write
            // is rejected here.
            if (size == 0) {
                throw new RuntimeException("文件保存失败: 文件大小为0");
            }

            String suffix = FileNameUtil.getSuffix(tmpFileName);
            // The record keeps the client's original name for display and the prefixed path on
            // disk. The suffix comes from the prefixed name, which ends the same way.
            FileInfo fileInfo = new FileInfo(fileId, originalFilename, path.toString(), size, suffix, userId, taskId, LocalDateTime.now());
            fileInfoRepository.saveFileInfo(fileInfo);
            // The parent task is only checked after the file record is saved. A missing task still
            // ends the call with an exception inside the transaction.
            if (Objects.isNull(asyncTaskRepository.getTaskById(taskId))) throw new RuntimeException("任务不存在");
            //创建子任务，初始状态为未开始
            SubTaskEntity subTaskEntity = new SubTaskEntity();
            String subTaskId = IdUtil.fastSimpleUUID();
            subTaskEntity.setSubTaskId(subTaskId);
            subTaskEntity.setTaskId(taskId);
            // New sub-tasks start with OCR off and status UN_STARTED. The size is stored as a
            // decimal string, for example "2048".
            subTaskEntity.setOpenOcr(0);
            subTaskEntity.setInputFileId(fileId);
            subTaskEntity.setLastModifiedUserId(userId);
            subTaskEntity.setFileName(originalFilename);
            subTaskEntity.setFileSize(size + "");
            subTaskEntity.setTaskStatus(TaskStatus.UN_STARTED.name());
            subTaskEntity.setCreatedAt(LocalDateTime.now());
            asyncTaskRepository.saveSubTask(subTaskEntity);

            //保存日志
            TaskLogEntity taskLogEntity = new TaskLogEntity();
            taskLogEntity.setTaskId(taskId);
            taskLogEntity.setDetail("创建子任务成功");
            taskLogEntity.setAction(ActionType.CREATE_SUB_TASK.name());
            taskLogEntity.setCreatedAt(LocalDateTime.now());
            taskLogEntity.setSubTaskId(subTaskId);
            taskLogEntity.setUserId(userId);
            // The log row links task, sub-task and user so the creation can be traced per
            // sub-task.
            taskLogMapper.insert(taskLogEntity);
            return subTaskId;
        } catch (IOException e) {
            // IO failures are rethrown unchecked, which the rollbackFor setting also covers.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据文件ID查询文件信息。
     *
     * @param fid 文件ID（不可为null）
     * @return 返回对应的文件信息
     */
    @Override
    public FileInfo getFileInfo(String fid) {
        return fileInfoRepository.getFileInfo(fid);
    }

    @Override
    public List<FileEntity> getFileByTaskId(String taskId) {
        return fileInfoRepository.getFileByTaskId(taskId);
    }

    /**
     * 将源文件转换为 OFD 格式。
     *
     * <p>按扩展名选择 {@link FileConvertRoute} 中名为 "扩展名2ofd" 的转换方法，
     * 转换结果写入临时目录并保存文件信息。</p>
     *
     * @param fileInfo 源文件信息（不可为null）
     * @param taskId   任务ID
     * @param userId   用户ID
     * @return 返回转换后生成的新 FileInfo 对象，转换方法名为空时返回 null
     * @throws RuntimeException 当文件类型不支持、转换失败或生成文件为空时抛出
     */
    @Override
    public FileInfo getConvertFileId(FileInfo fileInfo, String taskId, String userId) {
        String suffix = fileInfo.getSuffix();
        String fileSavePath = fileInfo.getFileSavePath();
        File file = null;

        try {
            String functionName = null;
            // The converter name is the lower-cased suffix plus "2ofd": DOCX gives docx2ofd, and
            // OFD input gives ofd2ofd. A null suffix fails here and lands in the catch block.
            if ("ofd".equalsIgnoreCase(suffix)) {
                functionName = "ofd2ofd";
            } else {
                functionName = suffix.toLowerCase() + "2ofd";
            }

            // The output name is a random UUID with an .ofd extension, joined directly onto the
            // configured temporary path string.
            String targetPath = markConfig.getTmpFilePath() + UUID.randomUUID() + ".ofd";
            file = new File(targetPath);

            // 调用转换方法
            if (StrUtil.isNotBlank(functionName)) {
                // FileConvertRoute.getMethod resolves the name. A null result means no converter
                // exists for this suffix.
                Method method = FileConvertRoute.getMethod(functionName);
                if (method == null) {
                    throw new RuntimeException("不支持的文件类型: " + suffix);
                }
                // 使用 try-with-resources 确保流被正确关闭
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    log.info("开始转换，输出文件路径: {}, 文件是否存在: {}", file.getAbsolutePath(), file.exists());
                    // 第三个参数为 openOcr，固定为 0
                    method.invoke(new FileConvertRoute(), fileSavePath, outputStream, 0);
                    log.info("转换方法调用完成，流关闭前文件大小: {}", file.length());
                    // 在关闭流之前刷新缓冲数据
                    outputStream.flush();
                    // 强制刷新文件系统缓存，确保数据写入磁盘
                    try {
                        // Syncing forces the written bytes to disk before the stream closes, so
                        // the later exists and length checks see the real size. A failed sync is
                        // only logged.
                        outputStream.getFD().sync();
                    } catch (IOException e) {
                        // sync() 在某些文件系统上可能不支持，忽略错误
                        log.warn("文件系统不支持sync操作，路径: {}", file.getAbsolutePath());
                    }
                }
                log.info("流已关闭，检查文件: {}", file.getAbsolutePath());

                // After the stream closes, a missing file or a zero-length file counts as failure.
                // The empty file is removed before throwing.
                if (!file.exists()) {
                    throw new RuntimeException("转换文件失败: 文件不存在");
                }

                long fileSize = file.length();
                log.info("文件实际大小: {}, 路径: {}", fileSize, file.getAbsolutePath());
                if (fileSize == 0) {
                    // 尝试删除文件
                    if (file.exists()) {
                        file.delete();
                    }
                    throw new RuntimeException("转换文件失败: 文件大小为0，可能是转换服务不可用");
                }

                String fileId = IdUtil.fastSimpleUUID();
                String filename = FileNameUtil.getName(targetPath);
                log.info("转换成功 fid:{}, size:{}, 路径:{}", fileId, fileSize, file.getAbsolutePath());
                // The converted copy gets its own random ID and record, with the suffix set to
                // ofd, and the source record stays as it was.
                FileInfo fileInfoNew = new FileInfo(fileId, filename, targetPath, fileSize, "ofd", userId, taskId, LocalDateTime.now());
                fileInfoRepository.saveFileInfo(fileInfoNew);
                return fileInfoNew;
            }

            return null;
        } catch (Exception e) {
            log.error("文件转换失败，输入路径: {}, 扩展名: {}, openOcr: {}", fileSavePath, suffix, 0, e);
            // 转换失败时删除不完整的文件
            if (file != null && file.exists()) {
                file.delete();
            }
            throw new RuntimeException("文件转换失败: " + e.getMessage());
        }
    }

    /**
     * 将本地文件路径的文件复制到临时文件目录并保存到数据库。
     *
     * <p>该方法：</p>
     * <ul>
     *   <li>以源文件的 MD5 作为文件ID，已存在时直接返回已有文件信息</li>
     *   <li>复制文件到配置的临时目录</li>
     *   <li>生成带时间戳的唯一文件名</li>
     *   <li>将文件信息保存到数据库</li>
     * </ul>
     *
     * @param srcPathFileToTmp 源文件路径（不可为null或空）
     * @param taskId           任务ID
     * @param originName        复制后使用的文件名
     * @param userId            用户ID
     * @return 复制后的文件信息
     * @throws RuntimeException 当文件复制失败时抛出
     */
    @Override
    public FileInfo copyPathFileToTmpFile(String srcPathFileToTmp, String taskId, String originName, String userId) {
        String tmpFilePath = markConfig.getTmpFilePath();
        String tmpFileName = System.currentTimeMillis() + "_" + originName;
        Path path = Paths.get(tmpFilePath, tmpFileName);
        // The target is checked before any reading, so a bad name fails without touching the
        // source file.
        requireInsideDir(tmpFilePath, path);
        Path srcPath = Paths.get(srcPathFileToTmp);
        long fileSize = srcPath.toFile().length();
        // The MD5 of the whole source file becomes the file ID. Identical content always maps to
        // the same record, whatever its name or task.
        String md5 = MD5.create().digestHex(srcPath.toFile());
        FileInfo fileInfo = getFileInfo(md5);
        // When a record with this MD5 exists, it is returned as it is. No copy is made, and its
        // task, user and name are not updated.
        if (Objects.nonNull(fileInfo)) return fileInfo;
        try {
            Files.copy(srcPath, path, StandardCopyOption.REPLACE_EXISTING);
            String suffix = FileNameUtil.getSuffix(tmpFileName);
            // The size recorded is the source file's length, read before the copy.
            FileInfo saveFileInfo = new FileInfo(md5, originName, path.toString(), fileSize, suffix, userId, taskId, LocalDateTime.now());
            fileInfoRepository.saveFileInfo(saveFileInfo);
            return saveFileInfo;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before the prefix
     * test. With dir /tmp/mark, the name a/../../etc becomes 123_a/../../etc, normalizes to
     * /tmp/etc and is rejected. The name x/.. becomes /tmp/mark itself and is rejected by the
     * equality test, since it would name the directory rather than a file in it.
     */
    private static void requireInsideDir(String dir, Path path) {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new RuntimeException("文件名不合法: " + path.getFileName());
        }
    }
}
