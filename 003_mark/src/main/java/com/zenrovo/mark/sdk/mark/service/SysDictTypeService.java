package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictTypeEntity;

/**
 * 字典类型服务接口
 */
public interface SysDictTypeService extends IService<SysDictTypeEntity> {
    
    /**
     * 检查字典类型是否存在
     * 
     * @param dictType 字典类型
     * @param excludeId 排除的ID
     * @return 是否存在
     */
    boolean checkDictTypeExists(String dictType, String excludeId);
}
