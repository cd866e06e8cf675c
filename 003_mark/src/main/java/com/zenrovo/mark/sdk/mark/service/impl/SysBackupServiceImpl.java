/*
 * Creates and restores backups of a SQLite database file and keeps one SysBackupEntity record per
 * backup. The database file is found by stripping the jdbc:sqlite: prefix from the configured
 * datasource URL; other URLs are reported as unsupported. createBackup zips that file into a
 * single-entry archive under the backup directory and records the path, size and status.
 * restoreBackup accepts only records with status 1, evicts pooled connections, copies the live
 * file aside, unpacks the archive's first entry over it and rolls back from the copy if extraction
 * fails.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysBackupMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysBackupEntity;
import com.zenrovo.mark.sdk.mark.service.SysBackupService;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 系统备份服务实现类
 */
@Service
public class SysBackupServiceImpl extends ServiceImpl<SysBackupMapper, SysBackupEntity> implements SysBackupService {

    /**
     * Backup directory, default ./backup; a relative path resolves against the process working
     * directory.
     */
    @Value("${backup.path:./backup}")
    private String backupPath;

    @Value("${spring.datasource.url}")
    private String datasourceUrl;

    @Autowired
    private DataSource dataSource;

    /**
     * 获取数据库文件路径
     */
    private String getDatabaseFilePath() {
        // 从jdbc:sqlite:xxx.db中提取文件路径
        if (datasourceUrl != null && datasourceUrl.startsWith("jdbc:sqlite:")) {
            // Everything after the prefix is used as the path, e.g. jdbc:sqlite:./data/app.db
            // gives ./data/app.db.
            return datasourceUrl.substring("jdbc:sqlite:".length());
        }
        // null signals a non-SQLite URL; both callers treat it as an unsupported database.
        return null;
    }

    @Override
    public String createBackup(String backupName, Integer backupType, String operatorId) {
        SysBackupEntity backup = new SysBackupEntity();
        // The id is both the record key and part of the archive name, so two backups in the same
        // second still get distinct files.
        String id = IdUtil.fastSimpleUUID();
        backup.setId(id);
        backup.setBackupName(backupName);
        backup.setBackupType(backupType);
        backup.setCreatedBy(operatorId);
        backup.setCreatedAt(LocalDateTime.now());
        // Status codes used here: 0 in progress, 1 completed, 2 failed. The record is saved once,
        // at whichever exit is reached, so this method never stores status 0.
        backup.setBackupStatus(0); // 初始状态为0

        try {
            // 获取数据库文件路径
            String dbFilePath = getDatabaseFilePath();
            // Each early exit still saves a failed record and returns its id, so callers get an id
            // whether or not a file was written.
            if (dbFilePath == null) {
                backup.setBackupStatus(2);
                backup.setBackupMessage("备份创建失败：不支持的数据库类型");
                save(backup);
                return id;
            }

            File dbFile = new File(dbFilePath);
            if (!dbFile.exists()) {
                backup.setBackupStatus(2);
                backup.setBackupMessage("备份创建失败：数据库文件不存在");
                save(backup);
                return id;
            }

            // 生成备份文件名
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String backupFileName = timestamp + "_" + id + "_backup.zip";
            // The timestamp comes first so archives list in creation order when sorted by name.
            String backupFilePath = backupPath + File.separator + backupFileName;

            // 确保备份目录存在
            Path path = Paths.get(backupPath);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }

            // 压缩数据库文件
            compressToZip(dbFilePath, backupFilePath);

            // 更新备份记录
            File backupFile = new File(backupFilePath);
            backup.setBackupPath(backupFilePath);
            // Size is the archive's length on disk, not the database file's, narrowed to int.
            backup.setBackupSize((int) backupFile.length());
            backup.setBackupStatus(1); // 备份完成
            backup.setBackupMessage("备份创建成功");

        } catch (IOException e) {
            // Only IOException becomes a failed record; any other exception leaves the method
            // without saving anything.
            backup.setBackupStatus(2); // 备份失败
            backup.setBackupMessage("备份创建失败：" + e.getMessage());
        }

        save(backup);
        return id;
    }

    /**
     * 压缩文件到ZIP
     */
    private void compressToZip(String sourceFilePath, String targetZipPath) throws IOException {
        File sourceFile = new File(sourceFilePath);
        
        // Resources close in reverse order: the source stream, then the zip stream, which writes
        // the archive's central directory, then the file stream.
        try (FileOutputStream fos = new FileOutputStream(targetZipPath);
             ZipOutputStream zos = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(sourceFile)) {

            // The single entry takes the database file's bare name with no directories;
            // decompressFromZip reads only the first entry and ignores its name.
            ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
            zos.putNextEntry(zipEntry);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; a 0 return writes nothing and
            // the loop continues.
            while ((length = fis.read(buffer)) >= 0) {
                zos.write(buffer, 0, length);
            }

            zos.closeEntry();
        }
    }

    @Override
    public void restoreBackup(String backupId) {
        SysBackupEntity backup = getById(backupId);
        if (backup == null) {
            throw new RuntimeException("备份记录不存在");
        }
        
        // Only completed backups (status 1) can be restored. These precondition errors are thrown
        // directly, outside the wrapping catch below.
        if (backup.getBackupStatus() != 1) {
            throw new RuntimeException("备份文件无效，无法恢复");
        }

        String backupFilePath = backup.getBackupPath();
        if (backupFilePath == null || !new File(backupFilePath).exists()) {
            throw new RuntimeException("备份文件不存在");
        }

        // 获取数据库文件路径
        String dbFilePath = getDatabaseFilePath();
        if (dbFilePath == null) {
            throw new RuntimeException("不支持的数据库类型");
        }

        try {
            // 1. 关闭所有数据库连接（尝试关闭）
            closeAllConnections();

            // 2. 备份当前数据库文件（以防恢复失败）
            File dbFile = new File(dbFilePath);
            // The current database is copied aside before the overwrite; the copy is put back when
            // extraction fails, and deleted after extraction returns normally.
            String tempBackupPath = dbFilePath + ".tmp_before_restore";
            // When no live file exists no copy is made, so a failed extraction has nothing to put
            // back.
            if (dbFile.exists()) {
                Files.copy(Paths.get(dbFilePath), Paths.get(tempBackupPath), StandardCopyOption.REPLACE_EXISTING);
            }

            // 3. 解压备份文件到数据库位置
            try {
                decompressFromZip(backupFilePath, dbFilePath);
            } catch (IOException e) {
                if (new File(tempBackupPath).exists()) {
                    // written over in place, as extraction does, so open connections see it
                    Files.write(Paths.get(dbFilePath), Files.readAllBytes(Paths.get(tempBackupPath)));
                    new File(tempBackupPath).delete();
                }
                // Rethrown after the rollback so the outer catch wraps it and the caller sees the
                // restore as failed; the record is then left unchanged.
                throw e;
            }

            // 4. 删除临时备份文件
            File tempFile = new File(tempBackupPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            backup.setBackupMessage("恢复成功");
            // Only the message changes; status and path stay as they were, so the same backup can
            // be restored again.
            updateById(backup);

        } catch (Exception e) {
            // Wraps every failure from connection handling onward, rollback errors included, and
            // keeps the original as the cause.
            throw new RuntimeException("恢复备份失败：" + e.getMessage(), e);
        }
    }

    /**
     * 从ZIP解压文件
     */
    private void decompressFromZip(String zipFilePath, String targetDbPath) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            
            // Only the first entry is extracted. An archive with no entries fails here before the
            // target file is opened, so the live file is not yet touched.
            ZipEntry entry = zis.getNextEntry();
            if (entry == null) {
                throw new IOException("备份文件为空或格式错误");
            }

            // 解压到目标位置
            try (FileOutputStream fos = new FileOutputStream(targetDbPath)) {
                // The output stream opened above has already truncated the database file, so an
                // error from here on leaves it partly written until the caller copies the saved
                // file back.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }

            zis.closeEntry();
        }
    }

    /**
     * 关闭所有数据库连接
     */
    private void closeAllConnections() {
        // Errors from SHUTDOWN, from closing and from the 500 ms wait are all ignored, so the
        // restore always continues. SQLite has no SHUTDOWN; its pooled connections are evicted
        // instead (one in use is closed when it is returned), and new ones open the restored file.
        try {
            if (dataSource != null) {
                Connection conn = null;
                Statement stmt = null;
                try {
                    // A connection is borrowed from the pool only to send SHUTDOWN; statement and
                    // connection are closed in finally, and a close failure lands in the outer
                    // catch.
                    conn = dataSource.getConnection();
                    stmt = conn.createStatement();
                    stmt.execute("SHUTDOWN");
                } catch (SQLException e) {
                    // 忽略SHUTDOWN错误
                } finally {
                    if (stmt != null) stmt.close();
                    if (conn != null) conn.close();
                }
            }
            if (dataSource instanceof HikariDataSource) {
                ((HikariDataSource) dataSource).getHikariPoolMXBean().softEvictConnections();
            }
            
            // 等待一小段时间，确保所有文件句柄都被释放
            Thread.sleep(500);
        } catch (Exception e) {
            // 忽略关闭连接时的错误
        }
    }

    @Override
    public String getBackupFilePath(String backupId) {
        SysBackupEntity backup = getById(backupId);
        // Returns null both for an unknown id and for a record without a path, as a failed backup
        // has.
        return backup != null ? backup.getBackupPath() : null;
    }
}
