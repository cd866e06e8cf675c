/*
 * Checks whether a dictionary type code is already taken, for uniqueness validation on create and
 * on edit.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysDictTypeMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictTypeEntity;
import com.zenrovo.mark.sdk.mark.service.SysDictTypeService;

import org.springframework.stereotype.Service;

/**
 * 字典类型服务实现类
 * 提供字典类型管理相关服务实现
 * 
 */
@Service
public class SysDictTypeServiceImpl extends ServiceImpl<SysDictTypeMapper, SysDictTypeEntity> implements SysDictTypeService {

    /**
     * 检查字典类型是否存在
     * @param dictType 字典类型
     * @param excludeId 排除的ID
     * @return 是否存在
     */
    @Override
    public boolean checkDictTypeExists(String dictType, String excludeId) {
        LambdaQueryWrapper<SysDictTypeEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysDictTypeEntity::getDictType, dictType);
        
        // On edit the record's own id is excluded, so saving a type under its unchanged code
        // counts 0 and reports false. A null or empty id checks every row, as on create.
        if (excludeId != null && !excludeId.isEmpty()) {
            wrapper.ne(SysDictTypeEntity::getId, excludeId);
        }
        
        // Any count of one or more means the code is in use.
        long count = this.count(wrapper);
        return count > 0;
    }

}
