package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.entity.FileEntity;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件服务接口。
 * <p>提供文件保存、查询、转换等核心功能。</p>
 */
public interface FileService {

    /**
     * 保存上传的文件并创建子任务。
     *
     * @param file  上传的文件
     * @param userId 用户ID
     * @param taskId 父任务ID
     * @return 新创建的子任务ID
     */
    String saveFile(MultipartFile file, String userId, String taskId);

    /**
     * 根据文件ID查询文件信息。
     *
     * @param fid 文件ID
     * @return 文件信息对象
     */
    FileInfo getFileInfo(String fid);

    /**
     * Returns the file records linked to taskId. The desk implementation passes the call straight
     * to its repository, so an unknown task yields whatever the repository returns.
     */
    List<FileEntity> getFileByTaskId(String taskId);

    /**
     * 将源文件转换为 OFD 格式。
     *
     * @param fileInfo 源文件信息
     * @param taskId   任务ID
     * @param userId   用户ID
     * @return 文件转换的信息
     */
    FileInfo getConvertFileId(FileInfo fileInfo, String taskId, String userId);

    /**
     * 将本地文件复制到临时文件目录并保存到数据库。
     *
     * @param srcPathFileToTmp 源文件路径
     * @param taskId           任务ID
     * @param originName        复制后的文件名
     * @param userId            用户ID
     * @return 复制后的文件信息
     * @throws RuntimeException 文件复制失败时抛出
     */
    FileInfo copyPathFileToTmpFile(String srcPathFileToTmp, String taskId, String originName, String userId);
}
