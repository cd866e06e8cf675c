/*
 * Checks the semantic tree endpoints: save, update, owner-only access, parsing of the XML content
 * into nested tags, filtered lists and deletion. All of it uses one tree owned by admin and a
 * second user who must be refused.
 */
package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenrovo.mark.sdk.mark.constants.ModeType;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Semantic trees, parse view and industry types.
 */
class SemanticTreeJobsTest extends MarkTestBase {

    /**
     * A root element with one nested branch, whose leaf carries an ext attribute, followed by an
     * empty sibling. The parse checks expect these four element names in document order.
     */
    static final String TREE = "<病历><基本信息><患者姓名 ext=\"病人的名字\"/></基本信息><诊断结果/></病历>";

    @Test
    void manageSemanticTrees() throws Exception {
        String token = admin();
        String id = post("/semantic/tree/save", token, map("name", "病历树", "content", TREE, "industry", 1, "tags", "医疗")).path("data").asText();
        // A second tree with the same name is refused with this message.
        assertEquals("名称已存在", post("/semantic/tree/save", token, map("name", "病历树", "content", TREE)).path("msg").asText());
        // Tags are one comma-separated string, stored and returned as sent.
        assertEquals(200, put("/semantic/tree/update", token, map("id", id, "name", "病历树", "content", TREE, "tags", "医疗,住院")).path("code").asInt());

        JsonNode detail = get("/semantic/tree/detail/" + id, token).path("data");
        assertEquals("医疗,住院", detail.path("tags").asText());
        // A saved tree is stored in the USER_XML mode, compared by its ordinal.
        assertEquals(ModeType.USER_XML.ordinal(), detail.path("mode").asInt());

        // another user's tree is not shown
        post("/user", token, map("username", "treeuser", "password", "secret1", "roleIds", Collections.singletonList("1")));
        String other = login("treeuser", "secret1");
        // The other user is refused both the detail and the parse of admin's tree.
        assertEquals("无权查看语义树", get("/semantic/tree/detail/" + id, other).path("msg").asText());
        assertEquals("无权查看语义树", get("/semantic/tree/parse/" + id, other).path("msg").asText());
        // nor changed or deleted by that user
        assertEquals(500, put("/semantic/tree/update", other, map("id", id, "name", "病历树", "content", TREE)).path("code").asInt());
        assertEquals(500, delete("/semantic/tree/remove/" + id, other).path("code").asInt());

        JsonNode parsed = get("/semantic/tree/parse/" + id, token).path("data");
        assertEquals("病历", parsed.path("name").asText());
        // Child elements appear under customTags in document order, nested as they are in the XML.
        assertEquals("基本信息", parsed.path("customTags").get(0).path("name").asText());
        assertEquals("患者姓名", parsed.path("customTags").get(0).path("customTags").get(0).path("name").asText());
        assertEquals("诊断结果", parsed.path("customTags").get(1).path("name").asText());

        assertTrue(get("/semantic/tree/" + ModeType.USER_XML.ordinal(), token).path("data").toString().contains(id));
        // The name filter matches on part of the name, and the tag filter matches one of the
        // comma-separated tags.
        assertEquals(id, post("/semantic/tree/list", token, map("name", "病历", "tag", "住院")).path("data").get(0).path("id").asText());
        // No tree was saved with industry 3, so the list is empty.
        assertEquals(0, post("/semantic/tree/list", token, map("industry", 3)).path("data").size());
        // The industry map is keyed by the industry code as a string.
        assertEquals("档案", get("/semantic/tree/industryType/list", token).path("data").path("4").asText());

        assertEquals(200, delete("/semantic/tree/remove/" + id, token).path("code").asInt());
        // After removal, the detail answers with the not-found message.
        assertEquals("未找到该语义树", get("/semantic/tree/detail/" + id, token).path("msg").asText());
    }
}
