package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.entity.SemanticTreeEntity;
import com.zenrovo.mark.sdk.mark.model.request.PostSemanticTreeRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.SemanticTreeQueryModel;

import java.util.List;

/**
 * 语义树服务接口
 */
public interface SemanticTreeService extends IService<SemanticTreeEntity> {
    
    /**
     * 根据模式获取语义树列表
     *
     * @param mode 模式
     * @return 语义树列表
     */
    List<SemanticTreeEntity> getByMode(Integer mode);
    
    /**
     * 获取当前登录用户的语义树列表（包含系统数据）
     *
     * @param userId 当前登录用户ID
     * @param mode   模式
     * @return 语义树列表
     */
    List<SemanticTreeEntity> getByUserAndMode(String userId, Integer mode);
    
    /**
     * 通过系统的语义树的列表，无论本地模式还是在线模式
     *
     * @return 语义树列表
     */
    List<SemanticTreeEntity> systemList();

    /**
     * Saves a new semantic tree built from the request. updateSemanticTree takes the same request
     * type for an existing tree.
     */
    String saveSemanticTree(PostSemanticTreeRequestVo postSemanticTreeRequestVo);

    /**
     * Deletes the semantic tree with the given id on behalf of the given user.
     */
    void deleteSemanticTree(String id, String userId);

    /**
     * 查询语义树列表
     * 
     * @param queryModel 查询模型
     * @param userId 用户ID
     * @return 语义树列表
     */
    List<SemanticTreeEntity> getListByQueryModel(SemanticTreeQueryModel queryModel, String userId);

    /**
     * 更新语义树
     * 
     * @param requestVo 请求对象
     * @return 语义树ID
     */
    String updateSemanticTree(PostSemanticTreeRequestVo requestVo);

    /**
     * 获取自定义标签树结构
     *
     * @param fileSavePath 文件路径
     * @param docIndex     文档索引
     * @param docVersion   文档版本
     * @param ext          文件扩展名
     * @return 自定义标签树
     */
    List<CustomTagVo> getCustomTagTree(String fileSavePath, Integer docIndex, Integer docVersion, String ext);

    /**
     * 导出自定义标签树
     *
     * @param fileSavePath 文件路径
     * @param docIndex     文档索引
     * @param docVersion   文档版本
     * @param ext          文件扩展名
     * @return 导出文件路径
     */
    String exportCustomTagTree(String fileSavePath, Integer docIndex, Integer docVersion, String ext);

    /**
     * Looks up one semantic tree by its name.
     */
    SemanticTreeEntity getSemanticTreeByName(String semanticTreeName);
}
