/*
 * Maps industry categories to Chinese display names and offers two lookups: from a display name
 * back to its constant, and a map from ordinal to display name.
 */
package com.zenrovo.mark.sdk.mark.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 行业类型
 */
public enum IndustryType {
    official_document("公文"),    // 公文
    medical("医疗健康"), // 医疗
    finance("金融"),    // 金融
    education("教育"),   // 教育
    archives("档案"),    // 档案
    legal("法律"),      // 法律
    Tendering("招投标");    // 招投标

    private String value;

    IndustryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 获取行业类型枚举
     * @param value 行业值
     * @return 行业类型枚举对象
     */
    public static IndustryType getIndustryType(String value) {
        // Matches on the display name, not the constant name, so getIndustryType("金融") returns
        // finance while "finance" returns null; null input also yields null.
        for (IndustryType type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 获取所有行业类型
     * @return 行业类型Map，key为枚举序号，value为行业名称
     */
    public static Map<Integer, String> getIndustryTypeMap() {
        Map<Integer, String> industryMap = new HashMap<>();
        for (IndustryType type : values()) {
            // Keys are ordinals, so official_document is 0 and Tendering is 6; reordering the
            // constants changes the keys.
            industryMap.put(type.ordinal(), type.getValue());
        }
        return industryMap;
    }

}
