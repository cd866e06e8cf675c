package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.entity.FileEntity;

import java.util.List;

/**
 * 文件信息仓库接口。
 * <p>提供文件信息的保存、查询和清理操作。</p>
 */
public interface FileInfoRepository {

    /**
     * 保存文件信息。
     *
     * @param fileInfo 文件信息对象
     */
    void saveFileInfo(FileInfo fileInfo);

    /**
     * 根据文件ID获取文件信息。
     *
     * @param fid 文件ID
     * @return 文件信息对象
     */
    FileInfo getFileInfo(String fid);

    /**
     * 删除文件信息。
     *
     * @param fid 文件ID
     */
    void removeFileInfo(String fid);

    /**
     * 清理所有文件数据。
     */
    void fileClear();

    /**
     * 根据任务ID获取文件列表。
     *
     * @param taskId 任务ID
     * @return 文件实体列表
     */
    List<FileEntity> getFileByTaskId(String taskId);
}
