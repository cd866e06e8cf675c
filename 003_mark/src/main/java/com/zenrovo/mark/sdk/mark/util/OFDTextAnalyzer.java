/*
 * Turns a flat list of positioned characters into text lines and then into sentences. analyze
 * sorts the caller's list in place by y then x. It groups consecutive characters into a TextLine
 * while each one fits the current line's y band and font size, and re-sorts each line by x. It
 * then walks the lines in order, joining, hyphen-merging or splitting their text into sentences
 * based on paragraph gaps and end punctuation. main builds sample data and prints both results.
 */
package com.zenrovo.mark.sdk.mark.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class OFDTextAnalyzer {


    // 字符信息类
    @Data
    public static class CharInfo {
        /**
         * Only x, y, fontSize and text are read by analyze; the page and id fields are carried
         * along for callers.
         */
        double x;
        double y;
        double fontSize;
        String text;
        Long pageNumber;
        Integer index;
        Long pageId;
        Long id;

        /**
         * Leaves pageNumber, index, pageId and id null.
         */
        public CharInfo(double x, double y, double fontSize, String text) {
            this.x = x;
            this.y = y;
            this.fontSize = fontSize;
            this.text = text;
        }

        public CharInfo() {
        }
    }

    // 文本行信息类
    @Data
    public static class TextLine {
        /**
         * minY and maxY widen with every added char, so the accepted y band of a line can grow as
         * it fills.
         */
        double minY;
        double maxY;
        double avgFontSize;
        List<CharInfo> chars = new ArrayList<>();
        /**
         * Holds the line text; addChar appends in arrival order, and sortAndJoin later rebuilds it
         * in x order.
         */
        String content = "";

        /**
         * minY and maxY are seeded from the first char before addChar runs, because the default 0
         * would otherwise drag minY down to 0.
         */
        public TextLine(CharInfo firstChar) {
            this.minY = firstChar.y;
            this.maxY = firstChar.y;
            addChar(firstChar);
        }

        public void addChar(CharInfo c) {
            chars.add(c);
            minY = Math.min(minY, c.y);
            maxY = Math.max(maxY, c.y);
            content += c.text;

            // 更新平均字号
            double sum = 0;
            // Rescans every char on each add, so avgFontSize is always the exact mean of the
            // current chars.
            for (CharInfo ch : chars) {
                sum += ch.fontSize;
            }
            avgFontSize = sum / chars.size();
        }

        /**
         * With avgFontSize 12 the tolerance is 3.6, so a line at y=20 accepts y from 16.4 to 23.6;
         * a char at y=35 starts a new line.
         */
        public boolean fitsLine(CharInfo c) {
            double lineHeight = maxY - minY;
            double yTolerance = Math.max(avgFontSize * 0.3, 1.0); // 使用平均字号和最小值1.0
            boolean yFits = (c.y >= minY - yTolerance) && (c.y <= maxY + yTolerance);

            // 字号差异阈值
            double fontSizeThreshold = 0.5; // 允许50%的差异
            // Size must be within half the average: for 12, any size from 6 to 18 passes.
            boolean fontSizeFits = Math.abs(c.fontSize - avgFontSize) <= avgFontSize * fontSizeThreshold;

            return yFits && fontSizeFits;
        }

        public void sortAndJoin() {
            // 按x坐标排序
            Collections.sort(chars, (a, b) -> Double.compare(a.x, b.x));

            // 重新构建内容字符串
            content = "";
            // Rebuilds content from scratch so it matches the x-sorted chars rather than insertion
            // order.
            for (CharInfo c : chars) {
                content += c.text;
            }
        }

        public CharInfo getLastChar() {
            if (chars.isEmpty()) return null;
            return chars.get(chars.size() - 1);
        }

        /**
         * Looks only at the last char and content is not trimmed, so a line ending in a period
         * followed by a space does not count as ending a sentence.
         */
        public boolean endsSentence() {
            if (content.isEmpty()) return false;
            char last = content.charAt(content.length() - 1);
            // 检测中英文句末标点
            return last == '.' || last == '!' || last == '?' ||
                    last == '\u3002' || last == '\uff01' || last == '\uff1f';
        }

        public boolean endsWithHyphen() {
            if (content.isEmpty()) return false;
            return content.endsWith("-") || content.endsWith("\u2010");
        }
    }

    // 分析结果类
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AnalysisResult {
        /**
         * Lines are added in the same order analyze produced them, that is by ascending y of their
         * first char.
         */
        private List<TextLine> lines = new ArrayList<>();
        private List<String> sentences = new ArrayList<>();

        public void addLine(TextLine line) {
            lines.add(line);
        }

        public void addSentence(String s) {
            sentences.add(s);
        }

        /**
         * 文本行（analyze 已按 x 排序并重建各行内容）
         */
        public List<TextLine> sortAndJoin() {
            // Returns the result's own list, not a copy, so changes made by the caller show up in
            // the result.
            return lines;
        }
    }

    /**
     * 分析字符列表，返回文本行和句子
     */
    public static AnalysisResult analyze(List<CharInfo> chars) {
        // 1. 排序字符（Y轴优先，X轴次之）
        // A plain y-then-x order stays consistent on slanted baselines; chars of one row are
        // grouped by fitsLine below and re-sorted by x in step 3.
        chars.sort(Comparator.comparingDouble((CharInfo c) -> c.y).thenComparingDouble(c -> c.x));

        // 2. 分组为行
        List<TextLine> lines = new ArrayList<>();
        TextLine currentLine = null;

        // Each char is tested only against the most recent line; earlier lines are never reopened,
        // so the y-then-x order decides the grouping.
        for (CharInfo c : chars) {
            if (currentLine == null || !currentLine.fitsLine(c)) {
                currentLine = new TextLine(c);
                lines.add(currentLine);
            } else {
                currentLine.addChar(c);
            }
        }

        // 3. 按行排序X轴
        for (TextLine line : lines) {
            // Must run before the sentence pass, because startsParagraph reads chars.get(0) as the
            // leftmost char of each line.
            line.sortAndJoin();
        }

        // 4. 构建分析结果
        AnalysisResult result = new AnalysisResult();
        // Until a sentence is emitted, the builder always ends with the previous line's content;
        // the hyphen branch relies on this.
        StringBuilder sentenceBuilder = new StringBuilder();
        TextLine prevLine = null;

        for (int i = 0; i < lines.size(); i++) {
            TextLine line = lines.get(i);
            result.addLine(line);

            // 判断是否开始新段落
            boolean isNewParagraph = startsParagraph(line, prevLine);

            // 判断上一行行尾标点
            boolean endsWithPunctuation = prevLine != null && prevLine.endsSentence();
            // The hyphen check takes precedence over paragraph and punctuation breaks, so a
            // hyphenated line is joined even across a large gap.
            boolean endsWithHyphen = prevLine != null && prevLine.endsWithHyphen();

            // 拼接内容（保留英文空格）
            if (sentenceBuilder.length() == 0) {
                // Taken for the first line, and again later if a reset left the builder empty
                // because the line content was empty.
                sentenceBuilder.append(line.content);
            } else {
                // 连字符处理：去掉上一行末尾的连字符后直接连接
                if (endsWithHyphen) {
                    // Drops one char, which is the hyphen itself, since both accepted hyphen forms
                    // are a single char.
                    sentenceBuilder.setLength(sentenceBuilder.length() - 1);
                    sentenceBuilder.append(line.content);
                } else if (isNewParagraph || endsWithPunctuation) {
                    // 新段落或句子结束时开始新句子
                    String sentence = sentenceBuilder.toString().trim();
                    if (!sentence.isEmpty()) {
                        result.addSentence(sentence);
                    }
                    // Starts the next sentence with the current line; trimming happens only when a
                    // sentence is emitted, and empty ones are dropped.
                    sentenceBuilder = new StringBuilder(line.content);
                } else {
                    // 中文直接连接，英文添加空格
                    if (startsWithHan(line.content) && startsWithHan(sentenceBuilder.substring(sentenceBuilder.length() - 1))) {
                        // A line is joined with no space only when its first char and the
                        // builder's last char are both Han; otherwise a space is inserted.
                        sentenceBuilder.append(line.content);
                    } else {
                        sentenceBuilder.append(" ").append(line.content);
                    }
                }
            }

            // 最后一行特殊处理
            if (i == lines.size() - 1) {
                // Flushes whatever is pending after the last line; for an empty input the loop
                // never runs and no sentences are produced.
                String sentence = sentenceBuilder.toString().trim();
                if (!sentence.isEmpty()) {
                    result.addSentence(sentence);
                }
            }

            prevLine = line;
        }

        return result;
    }

    // 判断是否开始新段落
    private static boolean startsParagraph(TextLine current, TextLine previous) {
        // The first line always counts as a new paragraph, but the builder is empty then, so no
        // sentence is emitted.
        if (previous == null) return true;

        // For the sample lines at y=35 and y=60 with size 12, the gap is 25, which exceeds the
        // threshold of 18, so a paragraph starts; the gap from y=20 to y=35 is 15, so those lines
        // join.
        double verticalGap = current.minY - previous.maxY;
        double gapThreshold = previous.avgFontSize * 1.5;
        // An indent of more than two font sizes also splits: the sample's x=20 against x=10 needs
        // more than 34, so indent alone does not trigger there.
        double indentThreshold = previous.avgFontSize * 2.0;

        // 行间距过大或显著缩进
        return verticalGap > gapThreshold ||
                current.chars.get(0).x > previous.chars.get(0).x + indentThreshold;
    }

    // 判断文本是否以汉字开头
    private static boolean startsWithHan(String text) {
        // An empty string is treated as not Han, so joining falls back to adding a space.
        if (text.isEmpty()) return false;
        return Character.UnicodeScript.of(text.charAt(0)) == Character.UnicodeScript.HAN;
    }

    public static void main(String[] args) {
        // Traced through analyze, the sample gives five lines and three sentences: "This is a test
        // sentence.", "New paragraph." and "This sentencecontinues here.", because the hyphen is
        // removed and the next line is appended directly.
        List<OFDTextAnalyzer.CharInfo> chars = new ArrayList<>();

        // 添加测试字符
        chars.add(new OFDTextAnalyzer.CharInfo(10, 20, 12, "T"));
        chars.add(new OFDTextAnalyzer.CharInfo(15, 20, 12, "h"));
        chars.add(new OFDTextAnalyzer.CharInfo(20, 20, 12, "i"));
        chars.add(new OFDTextAnalyzer.CharInfo(25, 20, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(30, 20, 12, " "));
        chars.add(new OFDTextAnalyzer.CharInfo(35, 20, 12, "i"));
        chars.add(new OFDTextAnalyzer.CharInfo(40, 20, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(45, 20, 12, " "));
        chars.add(new OFDTextAnalyzer.CharInfo(50, 20, 12, "a"));

        // 第二行
        chars.add(new OFDTextAnalyzer.CharInfo(10, 35, 12, "t"));
        chars.add(new OFDTextAnalyzer.CharInfo(15, 35, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(20, 35, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(25, 35, 12, "t"));
        chars.add(new OFDTextAnalyzer.CharInfo(30, 35, 12, " "));
        chars.add(new OFDTextAnalyzer.CharInfo(35, 35, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(40, 35, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(45, 35, 12, "n"));
        chars.add(new OFDTextAnalyzer.CharInfo(50, 35, 12, "t"));
        chars.add(new OFDTextAnalyzer.CharInfo(55, 35, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(60, 35, 12, "n"));
        chars.add(new OFDTextAnalyzer.CharInfo(65, 35, 12, "c"));
        chars.add(new OFDTextAnalyzer.CharInfo(70, 35, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(75, 35, 12, "."));

        // 新段落
        chars.add(new OFDTextAnalyzer.CharInfo(20, 60, 12, "N"));
        chars.add(new OFDTextAnalyzer.CharInfo(25, 60, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(30, 60, 12, "w"));
        chars.add(new OFDTextAnalyzer.CharInfo(35, 60, 12, " "));
        chars.add(new OFDTextAnalyzer.CharInfo(40, 60, 12, "p"));
        chars.add(new OFDTextAnalyzer.CharInfo(45, 60, 12, "a"));
        chars.add(new OFDTextAnalyzer.CharInfo(50, 60, 12, "r"));
        chars.add(new OFDTextAnalyzer.CharInfo(55, 60, 12, "a"));
        chars.add(new OFDTextAnalyzer.CharInfo(60, 60, 12, "g"));
        chars.add(new OFDTextAnalyzer.CharInfo(65, 60, 12, "r"));
        chars.add(new OFDTextAnalyzer.CharInfo(70, 60, 12, "a"));
        chars.add(new OFDTextAnalyzer.CharInfo(75, 60, 12, "p"));
        chars.add(new OFDTextAnalyzer.CharInfo(80, 60, 12, "h"));
        chars.add(new OFDTextAnalyzer.CharInfo(85, 60, 12, "."));

        // 连字符测试
        chars.add(new OFDTextAnalyzer.CharInfo(10, 80, 12, "T"));
        chars.add(new OFDTextAnalyzer.CharInfo(15, 80, 12, "h"));
        chars.add(new OFDTextAnalyzer.CharInfo(20, 80, 12, "i"));
        chars.add(new OFDTextAnalyzer.CharInfo(25, 80, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(30, 80, 12, " "));
        chars.add(new OFDTextAnalyzer.CharInfo(35, 80, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(40, 80, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(45, 80, 12, "n"));
        chars.add(new OFDTextAnalyzer.CharInfo(50, 80, 12, "t"));
        chars.add(new OFDTextAnalyzer.CharInfo(55, 80, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(60, 80, 12, "n"));
        chars.add(new OFDTextAnalyzer.CharInfo(65, 80, 12, "c"));
        chars.add(new OFDTextAnalyzer.CharInfo(70, 80, 12, "e-"));
        chars.add(new OFDTextAnalyzer.CharInfo(10, 95, 12, "c"));
        chars.add(new OFDTextAnalyzer.CharInfo(15, 95, 12, "o"));
        chars.add(new OFDTextAnalyzer.CharInfo(20, 95, 12, "n"));
        chars.add(new OFDTextAnalyzer.CharInfo(25, 95, 12, "t"));
        chars.add(new OFDTextAnalyzer.CharInfo(30, 95, 12, "i"));
        chars.add(new OFDTextAnalyzer.CharInfo(35, 95, 12, "n"));
        chars.add(new OFDTextAnalyzer.CharInfo(40, 95, 12, "u"));
        chars.add(new OFDTextAnalyzer.CharInfo(45, 95, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(50, 95, 12, "s"));
        chars.add(new OFDTextAnalyzer.CharInfo(55, 95, 12, " "));
        chars.add(new OFDTextAnalyzer.CharInfo(60, 95, 12, "h"));
        chars.add(new OFDTextAnalyzer.CharInfo(65, 95, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(70, 95, 12, "r"));
        chars.add(new OFDTextAnalyzer.CharInfo(75, 95, 12, "e"));
        chars.add(new OFDTextAnalyzer.CharInfo(80, 95, 12, "."));

        try {
            // 分析文本
            OFDTextAnalyzer.AnalysisResult result = OFDTextAnalyzer.analyze(chars);

            // 打印结果
            System.out.println("==== 文本行分析结果 ====");
            // Reads the private fields directly, which is allowed because main is inside the
            // enclosing class.
            for (int i = 0; i < result.lines.size(); i++) {
                OFDTextAnalyzer.TextLine line = result.lines.get(i);
                System.out.printf("行 %d: %s%n", i + 1, line.content);
            }

            System.out.println("\n==== 句子分析结果 ====");
            // Sentences are printed in the order they were emitted, which follows the line order.
            for (int i = 0; i < result.sentences.size(); i++) {
                System.out.printf("句子 %d: %s%n", i + 1, result.sentences.get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
