/*
 * Cuts a JSON array out of a model reply in three steps. It deletes think sections, narrows the
 * text to the body of the first code fence, then keeps everything from the first opening bracket
 * to the last closing bracket. The slice is not checked as valid JSON. A null reply or one without
 * brackets throws IllegalArgumentException.
 */
package com.zenrovo.mark.sdk.mark.util;

/**
 * 从 LLM 回复中取出 JSON 数组：去掉 &lt;think&gt;…&lt;/think&gt; 推理段、代码围栏以及前后说明文字
 */
public class JsonExtractor {

    private JsonExtractor() {
    }

    public static String extract(String reply) {
        if (reply == null) {
            throw new IllegalArgumentException("回复为空");
        }
        // With (?s) the dot also spans newlines, and the lazy match removes each think pair on its
        // own rather than everything between the first and last tag.
        String text = reply.replaceAll("(?s)<think>.*?</think>", "");
        int fence = text.indexOf("```");
        if (fence >= 0) {
            // The body starts after the opening fence's line, skipping any language tag. Without a
            // newline or a closing fence, the text is left whole.
            int bodyStart = text.indexOf('\n', fence);
            int fenceEnd = bodyStart < 0 ? -1 : text.indexOf("```", bodyStart);
            if (fenceEnd > 0) {
                text = text.substring(bodyStart + 1, fenceEnd);
            }
        }
        // The outermost brackets decide the span: "Answer: [1,[2]] done" gives "[1,[2]]". A
        // closing bracket before the first opening one throws.
        int start = text.indexOf('[');
        int end = text.lastIndexOf(']');
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("回复中没有JSON数组");
        }
        return text.substring(start, end + 1);
    }
}
