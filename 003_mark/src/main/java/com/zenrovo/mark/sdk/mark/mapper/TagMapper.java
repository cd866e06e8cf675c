/*
 * Inherits BaseMapper CRUD for TagEntity and adds no statements of its own.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.TagEntity;

public interface TagMapper extends BaseMapper<TagEntity>{

}
