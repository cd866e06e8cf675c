/*
 * Manages backups through /system/backup. It pages through backup records, starts a backup or a
 * restore, deletes a backup together with its file, and streams a backup file to the client.
 * Record work goes through SysBackupService, which also maps a backup id to a file path on disk.
 * remove and download both rely on that lookup and then act on the file directly with
 * java.io.File. Each endpoint carries its own RequiresPermission string, and the creating user's
 * id is read from SecurityUtil at call time.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysBackupEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysBackupService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/backup")
public class SysBackupController {

    @Autowired
    private SysBackupService sysBackupService;

    /**
     * Base directory for backups. It defaults to ./backup, resolved against the working directory,
     * when backup.path is not configured.
     */
    @Value("${backup.path:./backup}")
    private String backupPath;

    /**
     * Filters arrive as query parameters even though the method is POST. Each filter that is given
     * adds one AND-ed condition: a contains match on the name, and exact matches on type and
     * status. Blank names and null numbers add nothing. Results are newest first, and paging
     * defaults to page 1 of size 10.
     */
    @PostMapping("/list")
    @RequiresPermission("system:backup:list")
    public ResultVo<IPage<SysBackupEntity>> list(
            @RequestParam(required = false) String backupName,
            @RequestParam(required = false) Integer backupType,
            @RequestParam(required = false) Integer backupStatus,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        
        Page<SysBackupEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysBackupEntity> wrapper = new LambdaQueryWrapper<>();

        if (StrUtil.isNotBlank(backupName)) {
            wrapper.like(SysBackupEntity::getBackupName, backupName);
        }
        if (backupType != null) {
            wrapper.eq(SysBackupEntity::getBackupType, backupType);
        }
        if (backupStatus != null) {
            wrapper.eq(SysBackupEntity::getBackupStatus, backupStatus);
        }
        wrapper.orderByDesc(SysBackupEntity::getCreatedAt);

        IPage<SysBackupEntity> result = sysBackupService.page(page, wrapper);
        return ResultVo.success(result);
    }

    @PostMapping
    @RequiresPermission("system:backup:add")
    public ResultVo<String> createBackup(@RequestBody SysBackupEntity entity) {
        // The name is the only required field. Of the whole body, only the name and type are
        // passed on, so other fields sent by the client have no effect.
        if (StrUtil.isBlank(entity.getBackupName())) {
            return ResultVo.fail("备份名称不能为空");
        }

        // A missing backupType becomes 1. For example, a body with only a name starts a type-1
        // backup owned by the current user, and the id returned by the service is sent back to the
        // client.
        String backupId = sysBackupService.createBackup(
                entity.getBackupName(),
                entity.getBackupType() == null ? 1 : entity.getBackupType(),
                SecurityUtil.getUserId()
        );
        return ResultVo.success(backupId);
    }

    @PostMapping("/restore/{backupId}")
    @RequiresPermission("system:backup:restore")
    public ResultVo<Void> restore(@PathVariable String backupId) {
        // No existence check is done here, so the outcome for an unknown id depends entirely on
        // restoreBackup.
        sysBackupService.restoreBackup(backupId);
        return ResultVo.success();
    }

    @DeleteMapping("/{backupId}")
    @RequiresPermission("system:backup:delete")
    public ResultVo<Void> remove(@PathVariable String backupId) {
        // The file is handled before the record is removed. A null path or a file that is already
        // gone skips the file step, and the record is still deleted in every case.
        String backupFilePath = sysBackupService.getBackupFilePath(backupId);
        if (backupFilePath != null) {
            File file = new File(backupFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        sysBackupService.removeById(backupId);
        return ResultVo.success();
    }

    @GetMapping("/download/{backupId}")
    @RequiresPermission("system:backup:download")
    public ResponseEntity<Resource> download(@PathVariable String backupId) {
        // A missing path and a missing file both produce an empty 404 rather than a ResultVo body,
        // because this endpoint returns a raw ResponseEntity.
        String backupFilePath = sysBackupService.getBackupFilePath(backupId);
        if (backupFilePath == null) {
            return ResponseEntity.notFound().build();
        }

        File file = new File(backupFilePath);
        if (!file.exists()) {
            return ResponseEntity.notFound().build();
        }

        // The file is streamed as a generic binary attachment, and the download name is the file's
        // name on disk, quoted in Content-Disposition.
        Resource resource = new FileSystemResource(file);
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file.getName() + "\"")
                .body(resource);
    }
}
