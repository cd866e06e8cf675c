/*
 * Maps conversion keys, such as docx2ofd, to handler methods through the FileConverter annotation.
 * Each handler writes an OFD result for a source file path into the given output stream. getMethod
 * scans the public methods by reflection and returns the three-parameter handler whose key list
 * holds the requested key, to be invoked with the path, the stream and a needDoubleLayer flag.
 * Office formats use that flag to choose between SuiteAgent.officesToOFD and the double-layer
 * conversion, while images always take the double-layer path. All conversion goes through the
 * SuiteAgent singleton.
 */
package com.zenrovo.mark.sdk.mark.convert;

import com.zenrovo.mark.sdk.mark.annotation.FileConverter;
import com.zenrovo.mark.sdk.mark.common.SuiteAgent;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.ObjectUtils;

public class FileConvertRoute {

    @FileConverter(value = {"doc2ofd", "pdf2ofd", "docx2ofd", "wps2ofd", "dps2ofd", "wpt2ofd", "eid2ofd", "rtf2ofd", "dot2ofd", "docm2ofd", "dotm2ofd", "dotx2ofd", "xml2ofd", "epub2ofd", "txt2ofd"})
    public void wordToOFD(String sourceFilePath, OutputStream targetOutput, Integer needDoubleLayer) throws Exception {
        // Only the value 1 selects the double-layer path. 0, 2 or any other number takes the plain
        // office conversion, and a null flag throws NullPointerException when it is unboxed for
        // the comparison.
        if (needDoubleLayer == 1) {
            // 需要双层图文
            wordToDoubleLayerOFD(sourceFilePath, targetOutput);
        } else {
            // officesToOFD takes a list, so the single source file is wrapped in a one-element
            // list.
            List<File> fileList = new ArrayList<>();
            fileList.add(new File(sourceFilePath));
            SuiteAgent.getInstance().officesToOFD(fileList, targetOutput);
        }

    }

    /**
     * excel转ofd
     */
    @FileConverter(value = {"xls2ofd", "xlsx2ofd", "et2ofd", "eis2ofd", "xlt2ofd", "xlsb2ofd", "ett2ofd", "xlsm2ofd", "prn2ofd", "dif2ofd", "dbf2ofd", "xltx2ofd", "xla2ofd", "xlam2ofd", "xltm2ofd"})
    public void excelToOFD(String sourceFilePath, OutputStream targetOutput, Integer needDoubleLayer) throws Exception {
        if (needDoubleLayer == 1) {
            // 需要双层图文
            excelDoubleLayerOFD(sourceFilePath, targetOutput);
        } else {
            List<File> fileList = new ArrayList<>();
            fileList.add(new File(sourceFilePath));
            SuiteAgent.getInstance().officesToOFD(fileList, targetOutput);
        }
    }

    /**
     * Powerpoint转ofd
     */
    @FileConverter(value = {"ppt2ofd", "pptx2ofd", "eip2ofd", "ppsm2ofd", "potm2ofd", "potx2ofd", "pps2ofd", "pot2ofd", "dpt2ofd", "ppsx2ofd"})
    public void powerPointToOFD(String sourceFilePath, OutputStream targetOutput, Integer needDoubleLayer) throws Exception {
        if (needDoubleLayer == 1) {
            //需要双层图文
            powerPointDoubleLayerOFD(sourceFilePath, targetOutput);
        } else {
            List<File> fileList = new ArrayList<>();
            fileList.add(new File(sourceFilePath));
            SuiteAgent.getInstance().officesToOFD(fileList, targetOutput);
        }
    }

    /**
     * Word转双层图文OFD
     */
    public void wordToDoubleLayerOFD(String sourceFilePath, OutputStream targetOutput) throws Exception {
        // The third argument is 0 here and in the Excel and PowerPoint variants, while imageToOFD
        // passes 300. The two trailing null arguments are the same in every call.
        List<File> fileList = Collections.singletonList(new File(sourceFilePath));
        SuiteAgent.getInstance().imagesToDoubleLayerOFD(fileList, targetOutput, 0, null, null);
    }

    /**
     * Excel转双层图文OFD
     */
    @FileConverter(value = {"xls2ofd", "xlsx2ofd", "et2ofd", "eis2ofd", "xlt2ofd", "xlsb2ofd", "ett2ofd", "xlsm2ofd", "prn2ofd", "dif2ofd", "dbf2ofd", "xltx2ofd", "xla2ofd", "xlam2ofd", "xltm2ofd"})
    public void excelDoubleLayerOFD(String sourceFilePath, OutputStream targetOutput) throws Exception {

        List<File> fileList = Collections.singletonList(new File(sourceFilePath));
        SuiteAgent.getInstance().imagesToDoubleLayerOFD(fileList, targetOutput, 0, null, null);
    }

    /**
     * Powerpoint转双层图文OFD
     */
    @FileConverter(value = {"ppt2ofd", "pptx2ofd", "eip2ofd", "ppsm2ofd", "potm2ofd", "potx2ofd", "pps2ofd", "pot2ofd", "dpt2ofd", "ppsx2ofd"})
    public void powerPointDoubleLayerOFD(String sourceFilePath, OutputStream targetOutput) throws Exception {
        List<File> fileList = Collections.singletonList(new File(sourceFilePath));
        SuiteAgent.getInstance().imagesToDoubleLayerOFD(fileList, targetOutput, 0, null, null);
    }

    @FileConverter(value = "svg2ofd")
    public void svg2ofd(String sourceFilePath, OutputStream targetOutput) throws Exception {
        Files.createTempFile("yh-temp-image", ".png");
    }

    /**
     * 图片转OFD
     */
    @FileConverter(value = {"ai2ofd", "ofd2ofd", "jpg2ofd", "jpeg2ofd", "bmp2ofd", "ico2ofd", "png2ofd", "j2k2ofd", "gif2ofd"})
    public void imageToOFD(String sourceFilePath, OutputStream targetOutput, Integer needDoubleLayer) throws Exception {
        // needDoubleLayer is not read, so every image goes through imagesToDoubleLayerOFD with 300
        // as the third argument, whatever the flag holds.
        List<File> fileList = Collections.singletonList(new File(sourceFilePath));
        SuiteAgent.getInstance().imagesToDoubleLayerOFD(fileList, targetOutput, 300, null, null);
    }

    /**
     * Returns null when no three-parameter handler lists the key. That covers svg2ofd, whose only
     * handler takes two parameters, and any unknown key, so callers must check for null before
     * invoking.
     */
    public static Method getMethod(String toTypeName) {
        Method result = null;
        // Callers invoke the handler with (source, output, needDoubleLayer), so only the
        // three-parameter routes are picked. The Excel and PowerPoint keys are also listed on the
        // two-parameter double-layer methods, which their routes call themselves.
        for (Method method : FileConvertRoute.class.getMethods()) {
            FileConverter fileConverter = method.getAnnotation(FileConverter.class);
            if (null != fileConverter && method.getParameterCount() == 3) {
                if (ObjectUtils.containsElement(fileConverter.value(), toTypeName)) {
                    result = method;
                    // The first match ends the scan. The three-parameter routes have no key in
                    // common, so the order of getMethods does not change which handler is
                    // returned.
                    break;
                }
            }
        }
        return result;
    }

}
