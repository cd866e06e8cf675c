/*
 * Inherits generic MyBatis-Plus CRUD for FileEntity and adds nothing else.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.FileEntity;

public interface FileMapper extends BaseMapper<FileEntity> {

}
