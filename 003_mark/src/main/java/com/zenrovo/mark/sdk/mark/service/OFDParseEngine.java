/*
 * Reads an OFD document and turns its text into positioned per-run blocks sorted by page, then Y,
 * then X. parseOfd opens either the input file or, when OCR is on, a double-layer copy that
 * createTmpDoubleLayerOFD first writes to the temporary path. It then walks every layer of every
 * page. pageBlockHandle recurses through nested page blocks and adds one OFDElementBlock for each
 * text code to the shared sorted set. Each block holds its content, font size, absolute position
 * rounded to one decimal, page number and id, object id and per-character offsets. The public
 * method is synchronized, so parses run one at a time on an instance.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.common.SuiteAgent;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.yh.zenrovo.agent.wrapper.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;

import org.ofdrw.core.basicStructure.pageObj.layer.CT_Layer;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_Pos;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.reader.DeltaTool;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.PageInfo;
import org.springframework.stereotype.Component;

@Component
public class OFDParseEngine {

    /**
     * Parses the file as it is, with no OCR step and no temporary document.
     */
    public ConcurrentSkipListSet<OFDElementBlock> parseOfd(String localInputFilePath) {
        return this.parseOfd(localInputFilePath,null,Boolean.FALSE);
    }

    /**
     * 解析OFD文件
     * @param localInputFilePath
     * @return
     */
    public synchronized ConcurrentSkipListSet<OFDElementBlock> parseOfd(String localInputFilePath,String tmpDoubleLayerDocument,Boolean openOcr){
        OFDReader reader = null;
        try {
            // With OCR the temporary path must be writable; the reader then opens the converted
            // copy, not the input file.
            if(openOcr){
                this.createTmpDoubleLayerOFD(localInputFilePath,tmpDoubleLayerDocument);
                reader = new OFDReader(tmpDoubleLayerDocument);
            }else{
                reader = new OFDReader(localInputFilePath);
            }
            // The set uses this comparator for equality, so two blocks on the same page with the
            // same rounded X and Y compare equal and only the first one added is kept.
            Comparator<OFDElementBlock> comparator = Comparator
                    .comparing(OFDElementBlock::getPageNumber)
                    .thenComparing(OFDElementBlock::getY)
                    .thenComparing(OFDElementBlock::getX);
            ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks
                    = new ConcurrentSkipListSet<>(comparator);
            int numberOfPages = reader.getNumberOfPages();
            List<PageInfo> pageList = reader.getPageList();
            // Page numbers are 1-based while the page list is 0-based, so page i comes from index
            // i - 1.
            for (int i = 1; i <= numberOfPages; i++) {
                PageInfo pageInfo = pageList.get(i - 1);
                Long pageId = pageInfo.getId().getId();
                List<CT_Layer> allLayer = pageInfo.getAllLayer();

                for (CT_Layer layer : allLayer) {
                    List<PageBlockType> pageBlocks = layer.getPageBlocks();
                    this.pageBlockHandle(i,ofdElementBlocks,pageBlocks,pageId);
                }
            }
            return ofdElementBlocks;
        } catch (IOException e) {
            // Checked I/O failures from opening or reading are rethrown unchecked; the finally
            // block still closes the reader.
            throw new RuntimeException(e);
        } finally {
            if(Objects.nonNull(reader)){
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Adds the text of one list of page blocks to the shared set; i is the 1-based page number
     * stamped on each block and pageId is the page object's id.
     */
    private void pageBlockHandle(Integer i,ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks,List<PageBlockType> pageBlocks,Long pageId){
        for (PageBlockType pageBlock : pageBlocks) {
            if (pageBlock instanceof TextObject) {
                // 收集当前页面的文本信息
                TextObject textObject = (TextObject) pageBlock;
                // Every text code of one TextObject shares this object id, its boundary origin and
                // its font size.
                Long id = textObject.getID().getId();
                List<TextCode> textCodes = textObject.getTextCodes();
                ST_Box boundary = textObject.getBoundary();
                Double boundaryTopLeftX = boundary.getTopLeftX();
                Double boundaryTopLeftY = boundary.getTopLeftY();
                // A boundary without a top-left corner is treated as the page origin, so code
                // positions are used unchanged.
                if(Objects.isNull(boundaryTopLeftX)){
                    boundaryTopLeftX = 0d;
                }
                if(Objects.isNull(boundaryTopLeftY)){
                    boundaryTopLeftY = 0d;
                }
                // Each text code becomes its own block, even when several belong to the same text
                // object.
                for (TextCode textCode : textCodes) {
                    OFDElementBlock ofdElementBlock = new OFDElementBlock();
                    ofdElementBlock.setTxt(textCode.getContent());
                    ofdElementBlock.setSize(textObject.getSize());
                    ofdElementBlock.setPageNumber(i);
                    // Code positions are relative to the object's boundary; adding the origin
                    // gives page coordinates, rounded half-up to one decimal, e.g. 12.34 + 100.0 =
                    // 112.34 becomes 112.3 and 112.35 becomes 112.4.
                    double absoluteX = textCode.getX() + boundaryTopLeftX;
                    BigDecimal x = BigDecimal.valueOf(absoluteX).setScale(1, RoundingMode.HALF_UP);
                   ofdElementBlock.setX(x.doubleValue());
                    double absoluteY = boundaryTopLeftY + textCode.getY();
                    BigDecimal y = BigDecimal.valueOf(absoluteY).setScale(1, RoundingMode.HALF_UP);
                    ofdElementBlock.setY(y.doubleValue());
                    ofdElementBlock.setPageId(pageId);
                    // Offsets are expanded to one entry per character of the content.
                    List<Float> deltaX = DeltaTool.getDelta(textCode.getDeltaX(), textCode.getContent().length());
                    List<Float> deltaY = DeltaTool.getDelta(textCode.getDeltaY(), textCode.getContent().length());
                    // When a code has no offsets, zeros are filled in so later index lookups still
                    // find one value per character.
                    emptyDeltaHandle(textCode.getContent(), deltaX, deltaY);
                    ofdElementBlock.setId(id);
                    ofdElementBlock.setDeltaX(deltaX);
                    ofdElementBlock.setDeltaY(deltaY);
                    ofdElementBlocks.add(ofdElementBlock);
                }
            } else if(pageBlock instanceof CT_PageBlock){
                // Nested page blocks are walked recursively with the same page number and page id,
                // so their text lands in the same set.
                pageBlockHandle(i,ofdElementBlocks,((CT_PageBlock) pageBlock).getPageBlocks(),pageId);
            }
        }
    }


    /**
     * Parses a CTM string array into doubles in order; a null array gives null, and a non-numeric
     * entry throws NumberFormatException.
     */
    private static double[] getMatrix(ST_Array ctm) {
        double[] res = null;
        if (ctm != null) {
            List<String> ctmArr = ctm.getArray();
            res = new double[ctmArr.size()];
            for (int j = 0; j < ctmArr.size(); j++) {
                res[j] = Double.parseDouble(ctmArr.get(j));
            }
        }
        return res;
    }

    /**
     * Appends content.length() zeros to whichever list is empty; a non-empty list is left as it
     * is, even if its length differs from the content.
     */
    private static void emptyDeltaHandle(String content, List<Float> deltaX,List<Float> deltaY){
        if(deltaX.isEmpty()){
            for (int j = 0; j < content.length(); j++) {
                deltaX.add(0f);
            }
        }

        if(deltaY.isEmpty()){
            for (int j = 0; j < content.length(); j++) {
                deltaY.add(0f);
            }
        }
    }

    /**
     * 变换公式
     * Xt = x * Ctm[0] + y * Ctm[2] + Ctm[4]
     * Yt = x * Ctm[1] + y * Ctm[3] + Ctm[5]
     *
     * @param ctm
     * @param x
     * @param y
     * @return
     */
    private static ST_Pos transform(double[] ctm, double x, double y) {
        // ctm needs at least six entries. Example: ctm [1, 0, 0, 1, 10, 20] with x 2 and y 3 gives
        // (2 + 10, 3 + 20) = (12, 23), a pure translation.
        double xT = ((x * ctm[0]) + (y * ctm[2]) + ctm[4]);
        double yT = ((x * ctm[1]) + (y * ctm[3]) + ctm[5]);
        return new ST_Pos(xT, yT);
    }

    /**
     * Converts the input file into a double-layer OFD written to tmpDoubleLayerDocument, replacing
     * any file already there.
     */
    private void createTmpDoubleLayerOFD(String localInputFilePath,String tmpDoubleLayerDocument){
        OutputStream outputStream = null;
        try  {
            outputStream = Files.newOutputStream(Paths.get(tmpDoubleLayerDocument));
            // The input is passed as a one-element list with an empty option map and no groups.
            SuiteAgent.getInstance().imagesToDoubleLayerOFD(Collections.singletonList(new File(localInputFilePath)), outputStream, new HashMap<>(), new Group[0]);
        } catch (Exception e){
            e.printStackTrace();
            // Every conversion failure is printed and rethrown unchecked, which aborts parseOfd
            // before any reader is opened.
            throw new RuntimeException("双层OFD转换失败: " + e.getMessage(), e);
        } finally {
            try {
                if (Objects.nonNull(outputStream)) {
                    outputStream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
