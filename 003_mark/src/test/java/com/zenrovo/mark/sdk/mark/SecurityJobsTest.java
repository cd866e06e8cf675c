/*
 * Drives the security endpoints end to end through the MockMvc helpers of MarkTestBase, each test
 * signing in as admin and creating its own users, roles, permissions and menus. Most checks read
 * the JSON body's code field, where refusals show up as 500 or 403. infoStatus and the no-token
 * case read the raw HTTP status instead, because a missing or unusable token is answered with 401.
 * Several tests switch a grant on, off and back on while reusing the same signed-in token, which
 * shows that roles, permissions and menus are looked up on each request and not fixed at sign-in.
 */
package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zenrovo.mark.sdk.mark.constants.RoleType;
import com.zenrovo.mark.sdk.mark.service.SysRolePermissionService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Sign-in, users, roles, permissions, menus, online users and logs.
 */
class SecurityJobsTest extends MarkTestBase {

    /**
     * Used to grant a permission to a role directly, without an HTTP request, in
     * manageRolesAndPermissionRefusal.
     */
    @Autowired
    private SysRolePermissionService rolePermissionService;

    /**
     * Fails the calling test at once, printing the full response, if creation does not answer 200.
     * With no roleIds the user gets an empty role list. Returns the new user's id from the data
     * field.
     */
    private String addUser(String token, String username, String password, String... roleIds) throws Exception {
        JsonNode added = post("/user", token, map("username", username, "password", password,
                "realName", "测试", "roleIds", Arrays.asList(roleIds)));
        assertEquals(200, added.path("code").asInt(), added.toString());
        return added.path("data").asText();
    }

    /**
     * The role name is set equal to its code. The id comes back without a status check, so a
     * failed creation only shows up later as an empty id string.
     */
    private String addRole(String token, String code) throws Exception {
        return post("/role", token, map("roleName", code, "roleCode", code)).path("data").asText();
    }

    /**
     * Reads the HTTP status rather than the body, because a refused token is answered with 401 and
     * the other helpers only look at the JSON code.
     */
    private int infoStatus(String token) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get("/auth/info")
                .header("Authorization", "Bearer " + token)).andReturn().getResponse().getStatus();
    }

    /**
     * Covers the token lifecycle: sign-in, refresh rotation, a password change, and logout of one
     * session while another session of the same user stays live.
     */
    @Test
    void signInRefreshInfoPasswordAndLogout() throws Exception {
        JsonNode login = post("/auth/login", null, map("username", "admin", "password", "admin123"));
        String token = login.path("data").path("token").asText();
        String refresh = login.path("data").path("refreshToken").asText();
        assertTrue(login.path("data").path("permissions").toString().contains("*:*:*"));
        // The access token lifetime is reported in seconds, and 86400 is one day.
        assertEquals(86400, login.path("data").path("expiresIn").asLong());

        assertEquals("admin", get("/auth/info", token).path("data").path("username").asText());

        // a refresh token is no access token, an access token no refresh token
        assertEquals(401, infoStatus(refresh));
        // Sending an access token to the refresh endpoint fails inside the body with code 500, not
        // with an HTTP 401.
        assertEquals(500, post("/auth/refresh", null, map("refreshToken", token)).path("code").asInt());
        JsonNode refreshed = post("/auth/refresh", null, map("refreshToken", refresh));
        assertEquals(200, refreshed.path("code").asInt(), refreshed.toString());
        // Each refresh issues a new refresh token, and the new access token is accepted at once.
        assertNotEquals(refresh, refreshed.path("data").path("refreshToken").asText());
        assertEquals(200, infoStatus(refreshed.path("data").path("token").asText()));

        // No role ids are passed, so this user has no roles. A password change and logout need
        // only a signed-in session.
        String userId = addUser(token, "pwuser", "secret1");
        String userToken = login("pwuser", "secret1");
        assertEquals(500, put("/auth/password", userToken, map("oldPassword", "wrong", "newPassword", "secret2")).path("code").asInt());
        assertEquals(200, put("/auth/password", userToken, map("oldPassword", "secret1", "newPassword", "secret2")).path("code").asInt());
        // The login helper gives an empty string when sign-in fails, so this shows that the old
        // password stops working after the change.
        assertEquals("", login("pwuser", "secret1"));
        // A second session for the same user, opened before logout, so the test can show that
        // logout ends only the token it was called with.
        String second = login("pwuser", "secret2");
        assertEquals(200, post("/auth/logout", userToken, null).path("code").asInt());
        // the token logged out is refused and leaves the online list; the user's other session stays
        assertEquals(401, infoStatus(userToken));
        assertEquals(200, infoStatus(second));
        // Filtering the online list by username leaves only the second session, so the total is 1.
        assertEquals(1, post("/system/online/list?username=pwuser", token, null).path("data").path("total").asInt());
        assertEquals(200, delete("/user/" + userId, token).path("code").asInt());
    }

    @Test
    void noTokenIsRefused() throws Exception {
        // With no Authorization header at all the request is refused with HTTP 401, while the
        // public config endpoint answers 200 to a null token.
        assertEquals(401, mvc.perform(MockMvcRequestBuilders.get("/auth/info"))
                .andReturn().getResponse().getStatus());
        assertEquals(200, get("/system/config/public", null).path("code").asInt());
    }

    @Test
    void loginAndOperationLogs() throws Exception {
        String token = admin();
        // A wrong password is recorded as a failed login, which the log query below finds with
        // loginStatus 0.
        assertEquals(500, post("/auth/login", null, map("username", "admin", "password", "bad")).path("code").asInt());

        JsonNode failures = post("/auth/log/login/list", token, map("username", "admin", "loginStatus", 0));
        JsonNode failure = failures.path("data").path("records").get(0);
        assertEquals("admin", failure.path("username").asText());
        assertTrue(failure.path("loginMessage").asText().startsWith("登录失败"));

        // the browser column holds the browser, the raw agent goes to the device column
        mvc.perform(MockMvcRequestBuilders.post("/auth/login")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")
                .contentType("application/json").content("{\"username\":\"admin\",\"password\":\"admin123\"}"));
        // The login just sent carries a desktop browser user agent. The loop keeps the last
        // successful admin login whose device column starts with that raw agent text. pageSize 100
        // keeps earlier admin logins from pushing the record off the first page.
        JsonNode success = null;
        for (JsonNode record : post("/auth/log/login/list", token, map("username", "admin", "loginStatus", 1, "pageSize", 100)).path("data").path("records")) {
            if (record.path("device").asText().startsWith("Mozilla")) {
                success = record;
            }
        }
        assertEquals("Chrome", success.path("browser").asText());
        // An agent reporting NT 10.0 gets this combined OS name, since that version number covers
        // both systems.
        assertEquals("Windows 10 or Windows Server 2016", success.path("os").asText());

        // This request is made only for the operation log entry it leaves, and its response is
        // ignored.
        post("/user/page", token, map("username", "admin"));
        JsonNode operation = null;
        // The log is filtered by module and user, and the loop keeps the last entry recorded for
        // /user/page.
        for (JsonNode record : post("/auth/log/operation/list", token, map("module", "用户管理", "username", "admin", "pageSize", 100)).path("data").path("records")) {
            if (record.path("requestUrl").asText().equals("/user/page")) {
                operation = record;
            }
        }
        assertEquals("admin", operation.path("username").asText());
        assertEquals("POST", operation.path("requestMethod").asText());
    }

    /**
     * Covers user management: duplicate usernames, the name check, page and list filters, clearing
     * roles, password reset, disabling and deletion.
     */
    @Test
    void manageUsers() throws Exception {
        String token = admin();
        String roleId = addRole(token, "USERS_ROLE");
        String userId = addUser(token, "zhangsan", "secret1", roleId);
        // A second user with the same username is refused with code 500.
        assertEquals(500, post("/user", token, map("username", "zhangsan", "password", "secret1")).path("code").asInt());
        // The check answers true when the name is taken. excludeId leaves out the user's own
        // record, as when editing that user, so the second call answers false.
        assertTrue(get("/user/check/username?username=zhangsan", token).path("data").asBoolean());
        assertFalse(get("/user/check/username?username=zhangsan&excludeId=" + userId, token).path("data").asBoolean());

        // Only the user just created holds this new role, so the role filter gives exactly one
        // record.
        JsonNode page = post("/user/page", token, map("roleId", roleId));
        assertEquals(1, page.path("data").path("total").asInt());
        assertEquals("zhangsan", page.path("data").path("records").get(0).path("username").asText());
        // The list filter matches on part of the username.
        assertEquals("zhangsan", post("/user/list", token, map("name", "zhang")).path("data").get(0).path("username").asText());

        // An empty roleIds list removes every role from the user; the detail below shows zero
        // roles left.
        assertEquals(200, put("/user", token, map("id", userId, "realName", "张三", "roleIds", Collections.emptyList())).path("code").asInt());
        JsonNode detail = get("/user/" + userId, token).path("data");
        assertEquals("张三", detail.path("realName").asText());
        assertEquals(0, detail.path("roleIds").size());

        // The reset returns the generated password in the response. It is eight characters long
        // and can be used to sign in at once.
        String newPassword = put("/user/password/reset", token, map("userId", userId)).path("data").path("newPassword").asText();
        assertEquals(8, newPassword.length());
        assertFalse(login("zhangsan", newPassword).isEmpty());

        // a disabled user cannot sign in
        assertEquals(200, put("/user/" + userId + "/status/0", token, null).path("code").asInt());
        // After status 0 the same, still valid password no longer signs in.
        assertEquals("", login("zhangsan", newPassword));

        assertEquals(200, delete("/user/" + userId, token).path("code").asInt());
        // Asking for the detail of a deleted user answers with code 500.
        assertEquals(500, get("/user/" + userId, token).path("code").asInt());
    }

    /**
     * Covers roles and permission refusal. A permission point granted to the auditor's role opens
     * /user/page for a token taken before the grant. Disabling the role, or deleting the
     * permission, closes it again.
     */
    @Test
    void manageRolesAndPermissionRefusal() throws Exception {
        String token = admin();
        String roleId = addRole(token, "AUDITOR");
        // A second role with an existing code is refused with this message.
        assertEquals("角色编码已存在", post("/role", token, map("roleName", "x", "roleCode", "AUDITOR")).path("msg").asText());
        assertEquals(200, put("/role", token, map("id", roleId, "roleName", "审计员", "roleCode", "AUDITOR")).path("code").asInt());
        assertEquals("审计员", get("/role/" + roleId, token).path("data").path("roleName").asText());
        assertTrue(get("/user/role/enabled/list", token).path("data").toString().contains("AUDITOR"));
        // The size of the role list follows the RoleType constants, so the roles added in these
        // tests do not change it.
        assertEquals(RoleType.values().length, get("/user/role/list", token).path("data").size());

        // a signed-in user without the permission is refused by PermissionAspect
        addUser(token, "auditor", "secret1", roleId);
        // The auditor's role has no permissions yet. This same token is reused for every later
        // check in the test.
        String auditor = login("auditor", "secret1");
        JsonNode refused = post("/user/page", auditor, map());
        // The refusal comes back as code 403 in the body.
        assertEquals(403, refused.path("code").asInt());

        // a permission point given to the role takes effect
        String permissionId = post("/permission", token, map("permissionName", "用户列表", "permissionCode", "user:list",
                "permissionType", 2)).path("data").asText();
        assertEquals("user:list", get("/permission/" + permissionId, token).path("data").path("permissionCode").asText());
        assertEquals(200, put("/permission", token, map("id", permissionId, "permissionName", "用户查询", "permissionCode", "user:list")).path("code").asInt());
        // Creating and renaming the permission grants nothing until it is tied to the role.
        assertEquals(403, post("/user/page", auditor, map()).path("code").asInt());
        rolePermissionService.saveRolePermissions(roleId, Collections.singletonList(permissionId));
        // The grant works with the token taken before it was made, so permissions are read per
        // request rather than fixed at sign-in.
        assertEquals(200, post("/user/page", auditor, map()).path("code").asInt());
        // a disabled role grants nothing
        put("/role/" + roleId + "/status/0", token, null);
        // While the role is disabled its permissions count for nothing, and enabling it again
        // restores them.
        assertEquals(403, post("/user/page", auditor, map()).path("code").asInt());
        put("/role/" + roleId + "/status/1", token, null);
        assertEquals(200, post("/user/page", auditor, map()).path("code").asInt());

        assertEquals(200, delete("/permission/" + permissionId, token).path("code").asInt());
        // Deleting the permission also ends the grant the role held.
        assertEquals(403, post("/user/page", auditor, map()).path("code").asInt());
    }

    /**
     * Covers menus. A menu carrying a permission code, once assigned to a role, both shows in the
     * user's menu list and grants that code's endpoint.
     */
    @Test
    void menusOfRolesAndUsers() throws Exception {
        String token = admin();
        String menuId = post("/menu", token, map("menuName", "系统监控", "menuCode", "monitor", "menuType", 1,
                "permissionCode", "system:monitor:server", "status", 1, "sortOrder", 1)).path("data").asText();
        assertEquals("系统监控", get("/menu/" + menuId, token).path("data").path("menuName").asText());
        // The admin's menu list includes the new menu.
        assertTrue(get("/menu/user", token).path("data").toString().contains(menuId));

        String roleId = addRole(token, "MONITOR");
        addUser(token, "watcher", "secret1", roleId);
        String watcher = login("watcher", "secret1");
        // With a role that has no menus, the user gets neither the monitor endpoint nor any menu.
        assertEquals(403, get("/system/monitor/server", watcher).path("code").asInt());
        assertEquals(0, get("/menu/user", watcher).path("data").size());

        // The request body is a bare JSON array of menu ids for the role.
        assertEquals(200, post("/menu/role/" + roleId, token, Collections.singletonList(menuId)).path("code").asInt());
        assertEquals(menuId, get("/menu/role/" + roleId + "/ids", token).path("data").get(0).asText());
        assertEquals("系统监控", get("/menu/role/" + roleId, token).path("data").get(0).path("menuName").asText());
        // The user's menu list now returns the assigned menu.
        assertEquals(menuId, get("/menu/user", watcher).path("data").get(0).path("id").asText());
        // the menu's permission code now grants the endpoint
        assertEquals(200, get("/system/monitor/server", watcher).path("code").asInt());
        // Disabling the role hides its menus and withdraws the menu's permission code. Enabling it
        // brings the access back.
        put("/role/" + roleId + "/status/0", token, null);
        assertEquals(0, get("/menu/user", watcher).path("data").size());
        assertEquals(403, get("/system/monitor/server", watcher).path("code").asInt());
        put("/role/" + roleId + "/status/1", token, null);
        assertEquals(200, get("/system/monitor/server", watcher).path("code").asInt());

        assertEquals(200, delete("/menu/" + menuId, token).path("code").asInt());
        // Once the menu is deleted, its permission code no longer grants the endpoint.
        assertEquals(403, get("/system/monitor/server", watcher).path("code").asInt());
    }

    /**
     * Covers online sessions: forced logout of one session by its token, and batch logout of other
     * sessions.
     */
    @Test
    void onlineUsersAndForceLogout() throws Exception {
        String token = admin();
        // A second admin session, which is the one forced out below.
        String other = admin();
        JsonNode online = post("/system/online/list?username=admin", token, null);
        // The total is at least two, not exactly two, because sessions from other tests may still
        // be listed for admin.
        assertTrue(online.path("data").path("total").asInt() >= 2);
        assertEquals(200, get("/auth/info", other).path("code").asInt());

        // A session is removed by putting its token value in the path, and that token is then
        // refused with 401.
        assertEquals(200, delete("/system/online/" + other, token).path("code").asInt());
        assertEquals(401, infoStatus(other));

        String third = admin();
        // Batch removal takes a JSON array of tokens as the body of a DELETE, sent through call.
        // The caller's own token is not in the list, so it keeps working.
        assertEquals(200, call(MockMvcRequestBuilders.delete("/system/online/batch"),
                token, Collections.singletonList(third)).path("code").asInt());
        assertEquals(200, get("/auth/info", token).path("code").asInt());
    }
}
