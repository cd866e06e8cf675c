/*
 * Gives SysNoticeEntity rows the inherited MyBatis-Plus CRUD and declares nothing beyond it.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysNoticeEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysNoticeMapper extends BaseMapper<SysNoticeEntity> {
}
