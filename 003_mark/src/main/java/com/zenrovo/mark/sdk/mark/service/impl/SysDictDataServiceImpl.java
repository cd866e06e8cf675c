/*
 * Reads dictionary entries through the MyBatis-Plus base service. One method lists the active
 * entries of a type in sort order, and the other resolves a single active entry's label from its
 * type and value. Both methods filter on status 1, so entries with any other status are invisible
 * to callers.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysDictDataMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictDataEntity;
import com.zenrovo.mark.sdk.mark.service.SysDictDataService;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 字典数据服务实现类
 * 提供字典数据管理相关服务实现
 * 
 */
@Service
public class SysDictDataServiceImpl extends ServiceImpl<SysDictDataMapper, SysDictDataEntity> implements SysDictDataService {

    /**
     * 根据字典类型获取字典数据
     * @param dictType 字典类型
     * @return 字典数据列表
     */
    @Override
    public List<SysDictDataEntity> getDictDataByType(String dictType) {
        // A null or empty type returns an immutable empty list without querying.
        if (dictType == null || dictType.isEmpty()) {
            return Collections.emptyList();
        }
        
        LambdaQueryWrapper<SysDictDataEntity> wrapper = new LambdaQueryWrapper<>();
        // Rows must match the type and have status 1, and they are returned in ascending dictSort
        // order.
        wrapper.eq(SysDictDataEntity::getDictType, dictType)
               .eq(SysDictDataEntity::getStatus, 1)
               .orderByAsc(SysDictDataEntity::getDictSort);
        
        return this.list(wrapper);
    }

    /**
     * 根据字典类型和字典值获取字典标签
     * @param dictType 字典类型
     * @param dictValue 字典值
     * @return 字典标签
     */
    @Override
    public String getDictLabel(String dictType, String dictValue) {
        // Only null inputs are guarded here; empty strings still go to the query.
        if (dictType == null || dictValue == null) {
            return "";
        }
        
        LambdaQueryWrapper<SysDictDataEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysDictDataEntity::getDictType, dictType)
               .eq(SysDictDataEntity::getDictValue, dictValue)
               .eq(SysDictDataEntity::getStatus, 1);
        
        // getOne expects at most one row, so several active entries with the same type and value
        // raise an error instead of one being picked. No match yields an empty string.
        SysDictDataEntity dictData = this.getOne(wrapper);
        return dictData != null ? dictData.getDictLabel() : "";
    }

}
