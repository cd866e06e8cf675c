package com.zenrovo.mark.sdk.mark.model.request;

import lombok.Data;

/**
 * @Description: OFD 通用请求参数
 */
@Data
public class OFDBaseRequestVo {
    /**
     * 页文件序号
     */
    private Integer docIndex;

    /**
     * 页文件版本号
     */
    private Integer docVersion;
}
