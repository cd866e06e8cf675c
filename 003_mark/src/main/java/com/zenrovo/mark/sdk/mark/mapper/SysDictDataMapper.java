/*
 * Adds one lookup of SysDictDataEntity rows by dictionary type on top of inherited BaseMapper
 * CRUD.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictDataEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDictDataMapper extends BaseMapper<SysDictDataEntity> {
    /**
     * A single unnamed parameter is passed to MyBatis as the statement's sole argument.
     */
    List<SysDictDataEntity> selectDictDataByType(String dictType);
}
