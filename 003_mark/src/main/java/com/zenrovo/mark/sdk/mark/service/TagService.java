/*
 * Declares the tag service over the MyBatis-Plus base service for TagEntity: listing tags per
 * user, adding one, and deleting by tag and user ID.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.TagEntity;

import java.util.List;

public interface TagService extends IService<TagEntity> {
    
    List<TagEntity> listByUserId(String userId);
    
    String add(TagEntity tag);
    
    void deleteById(String id, String userId);
}
