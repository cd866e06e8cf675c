// Stand-in for the document-conversion agent's client: converts in-process (see the class comment).
package com.yh.zenrovo.agent;

import com.yh.zenrovo.agent.wrapper.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Img;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;

/**
 * Stand-in for the document-conversion agent's client. The real client sends files to a
 * conversion server at {@code agentUrl}; this one converts in-process and ignores the address.
 * <ul>
 *     <li>{@link #officesToOFD} lays the input's text out on OFD pages with ofdrw-layout: text
 *     files are read as UTF-8, PDF text is taken with PDFBox, any other format is refused.</li>
 *     <li>{@link #imagesToDoubleLayerOFD} copies an {@code .ofd} input through unchanged and puts
 *     an image on a page of its own. There is no OCR text layer: the OCR engine is not rebuilt.</li>
 * </ul>
 */
public class HTTPAgent {

    /** ofdrw fills its font table on first use without a lock, so layouts run one at a time. */
    private static final Object LAYOUT_LOCK = new Object();

    public HTTPAgent(String agentUrl) {
    }

    public void officesToOFD(List<File> files, OutputStream out) throws Exception {
        synchronized (LAYOUT_LOCK) {
            try (OFDDoc doc = new OFDDoc(out)) {
                for (File file : files) {
                    for (String line : readText(file).split("\\r?\\n")) {
                        // 空行保留为一个空格，使段落间距与原文一致
                        doc.add(new Paragraph(line.isEmpty() ? " " : line, 4d));
                    }
                }
            }
        }
    }

    public void imagesToDoubleLayerOFD(List<File> files, OutputStream out, int dpi, Map<String, Object> metas, Group[] groups) throws Exception {
        if (files.size() == 1 && "ofd".equals(extension(files.get(0)))) {
            Files.copy(files.get(0).toPath(), out);
            return;
        }
        synchronized (LAYOUT_LOCK) {
            try (OFDDoc doc = new OFDDoc(out)) {
                for (File file : files) {
                    String ext = extension(file);
                    if (!ext.matches("png|jpg|jpeg|bmp|gif")) {
                        throw new IOException("Unsupported format for image conversion: " + ext);
                    }
                    VirtualPage page = new VirtualPage(PageLayout.A4());
                    // a virtual page takes absolutely placed elements only
                    page.add(new Img(file.toPath()).setPosition(Position.Absolute).setX(0d).setY(0d));
                    doc.addVPage(page);
                }
            }
        }
    }

    public void imagesToDoubleLayerOFD(List<File> files, OutputStream out, Map<String, Object> metas, Group[] groups) throws Exception {
        imagesToDoubleLayerOFD(files, out, 0, metas, groups);
    }

    private static String readText(File file) throws IOException {
        String ext = extension(file);
        switch (ext) {
            case "txt":
            case "xml":
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            case "pdf":
                try (PDDocument pdf = PDDocument.load(file)) {
                    return new PDFTextStripper().getText(pdf);
                }
            default:
                throw new IOException("Unsupported format for office conversion: " + ext);
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
