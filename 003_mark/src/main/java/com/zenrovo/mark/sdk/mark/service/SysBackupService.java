package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysBackupEntity;

/**
 * 系统备份服务接口
 */
public interface SysBackupService extends IService<SysBackupEntity> {
    
    /**
     * 创建数据备份
     * 
     * @param backupName 备份名称
     * @param backupType 备份类型
     * @param operatorId 操作人ID
     * @return 备份ID
     */
    String createBackup(String backupName, Integer backupType, String operatorId);
    
    /**
     * 恢复备份数据
     * 
     * @param backupId 备份ID
     */
    void restoreBackup(String backupId);
    
    /**
     * 获取备份文件路径
     * 
     * @param backupId 备份ID
     * @return 备份文件路径
     */
    String getBackupFilePath(String backupId);
}
