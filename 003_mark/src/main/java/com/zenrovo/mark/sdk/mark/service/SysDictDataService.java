package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictDataEntity;

import java.util.List;

/**
 * 字典数据服务接口
 */
public interface SysDictDataService extends IService<SysDictDataEntity> {
    
    /**
     * 根据字典类型查询字典数据列表
     * 
     * @param dictType 字典类型
     * @return 字典数据列表
     */
    List<SysDictDataEntity> getDictDataByType(String dictType);
    
    /**
     * 根据字典类型和字典值查询字典标签
     * 
     * @param dictType 字典类型
     * @param dictValue 字典值
     * @return 字典标签
     */
    String getDictLabel(String dictType, String dictValue);
}
