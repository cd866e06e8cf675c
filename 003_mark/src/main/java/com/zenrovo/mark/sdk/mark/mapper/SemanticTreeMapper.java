/*
 * Persists semantic tree rows through inherited BaseMapper CRUD, plus two list queries filtered by
 * mode, one also narrowed to a user.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SemanticTreeEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SemanticTreeMapper extends BaseMapper<SemanticTreeEntity> {

    List<SemanticTreeEntity> selectByMode(@Param("mode") Integer mode);

    List<SemanticTreeEntity> selectByUserAndMode(@Param("userId") String userId, @Param("mode") Integer mode);
}
