/*
 * Keeps file records in a MyBatis-Plus table and copies them to and from FileInfo by matching
 * property names. Removal deletes the stored file from disk before the row. A sweep applies the
 * same removal to every row created more than a day ago.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.FileMapper;
import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.entity.FileEntity;
import com.zenrovo.mark.sdk.mark.service.FileInfoRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("sqliteFileInfoRepository")
public class SQLiteFileInfoRepository extends ServiceImpl<FileMapper, FileEntity> implements FileInfoRepository {

    private static final Logger log = LoggerFactory.getLogger(SQLiteFileInfoRepository.class);

    @Override
    public void saveFileInfo(FileInfo fileInfo) {
        // BeanUtil copies only same-named properties, so a FileInfo field without a matching
        // entity property is dropped.
        this.save(BeanUtil.copyProperties(fileInfo, FileEntity.class));
    }

    @Override
    public FileInfo getFileInfo(String fileId) {
        FileEntity fileEntity = this.getById(fileId);
        if (fileEntity == null) {
            // Null when no row has this id.
            return null;
        }
        return BeanUtil.copyProperties(fileEntity, FileInfo.class);
    }

    @Override
    public void removeFileInfo(String fileId) {
        FileEntity fileEntity = this.getById(fileId);
        if (fileEntity != null) {
            try {
                // The disk file is deleted before the row: if deletion throws, the row stays and
                // still points at the file, while a file already gone from disk still lets the row
                // be removed.
                Path path = Paths.get(fileEntity.getFileSavePath());
                if (Files.exists(path)) {
                    Files.delete(path);
                    log.info("Deleted file: {}", path);
                }
                this.removeById(fileId);
            } catch (IOException e) {
                log.error("Failed to delete file with ID: {}", fileId, e);
            }
        }
    }

    @Override
    public void fileClear() {
        log.info("开始清理过期文件");
        try {
            LocalDateTime now = LocalDateTime.now();
            // Files older than one day are removed from disk and from the table
            list().forEach(entity -> {
                // A row created on day 1 at 10:00 is removed by a run after day 2 at 10:00; at
                // exactly day 2 10:00 isBefore is false and the row is kept.
                if (entity.getCreatedAt().plusDays(1).isBefore(now)) {
                    try {
                        Path path = Paths.get(entity.getFileSavePath());
                        if (Files.exists(path)) {
                            Files.delete(path);
                            log.info("Deleted expired file: {}", path);
                        }
                        this.removeById(entity.getFileId());
                    } catch (IOException e) {
                        // An IOException skips only this entity, and the sweep continues with the
                        // rest.
                        log.error("Failed to delete expired file with ID: {}", entity.getFileId(), e);
                    }
                }
            });
        } catch (Exception e) {
            // Any other exception stops the sweep here and leaves the later rows unprocessed.
            log.error("Error during file cleanup", e);
        }
        log.info("清理文件任务结束");
    }

    @Override
    public List<FileEntity> getFileByTaskId(String taskId) {
        LambdaQueryWrapper<FileEntity> wrapper = Wrappers.lambdaQuery(FileEntity.class).eq(FileEntity::getTaskId, taskId);
        return baseMapper.selectList(wrapper);
    }
}
