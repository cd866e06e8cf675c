package com.zenrovo.mark.sdk.mark.model;

import lombok.Data;

/**
 * 通用查询条件
 */
@Data
public class BaseQueryModel {

    /**
     * 名称（模糊查询）
     */
    private String name;
}
