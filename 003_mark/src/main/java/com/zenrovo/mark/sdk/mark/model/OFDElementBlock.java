package com.zenrovo.mark.sdk.mark.model;

import com.google.gson.annotations.Expose;
import com.zenrovo.mark.sdk.mark.constants.OFDElementType;

import java.util.List;

import lombok.Data;

/**
 * With a Gson built to skip fields lacking Expose, deltaX, deltaY and type are dropped. pageNumber
 * is read from JSON but never written.
 */
@Data
public class OFDElementBlock {
    //某一个PageBlock对应的ID
    @Expose
    private Long id;
    //这个一块OFDElement对应的所有文本内容
    @Expose
    private String txt;
    //文本字体大小
    @Expose
    private Double size;
    //这个一块OFDElement对应的所有文本内容在整个文档的开始索引
    @Expose
    private Integer startIndex;
    //这个一块OFDElement对应的所有文本内容在整个文档的结束索引
    @Expose
    private Integer endIndex;
    //这个一块OFDElement对应的所有文本内容在文件里对应的页码
    @Expose(serialize = false)
    private Integer pageNumber;

    //这个一块OFDElement对应的所有文本内容在解析结果里面里对应的页码
    @Expose
    private Long pageId;
    //文本起始位置(左上角)的x坐标
    @Expose
    private Double x;
    //文本的x偏移量
    private List<Float> deltaX;
    //文本的y偏移量
    private List<Float> deltaY;
    //文本起始位置(左上角)的y坐标
    @Expose
    private Double y;
    //这个一块OFDElement的类型
    private OFDElementType type;

    /**
     * This replaces the toString from Data, shows txt as content and leaves out size, pageId,
     * deltaX, deltaY and type.
     */
    @Override
    public String toString() {
        return "OFDElementBlock{id=" + id
                + ", content='" + txt + '\''
                + ", startIndex=" + startIndex
                + ", endIndex=" + endIndex
                + ", pageNumber=" + pageNumber
                + ", x=" + x
                + ", y=" + y
                + '}';
    }
}
