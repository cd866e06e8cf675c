/*
 * Stores tags owned by a user: lists them by owner, inserts with a freshly generated ID, and
 * deletes only when both the ID and the owner match.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.TagMapper;
import com.zenrovo.mark.sdk.mark.model.entity.TagEntity;
import com.zenrovo.mark.sdk.mark.service.TagService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 用户自己的标签
 */
@Service
public class TagServiceImpl extends ServiceImpl<TagMapper, TagEntity> implements TagService {

    @Override
    public List<TagEntity> listByUserId(String userId) {
        return this.list(new LambdaQueryWrapper<TagEntity>().eq(TagEntity::getUserId, userId));
    }

    @Override
    public String add(TagEntity tag) {
        // Overwrites any ID the caller set; the generated ID is what the method returns.
        tag.setId(IdUtil.fastSimpleUUID());
        this.save(tag);
        return tag.getId();
    }

    /**
     * 只删除该用户自己的标签
     */
    @Override
    public void deleteById(String id, String userId) {
        // Both conditions must match, so an ID belonging to another user deletes nothing and
        // raises no error.
        this.remove(new LambdaQueryWrapper<TagEntity>().eq(TagEntity::getId, id).eq(TagEntity::getUserId, userId));
    }
}
