/*
 * Handles user administration under /user. It lists and pages users, creates, edits, deletes and
 * changes their status, shows details, resets passwords, lists roles and checks whether a username
 * is taken. Most handlers carry a RequiresPermission code, and several also carry OperationLog
 * with a module label and an ActionType. Write operations take the caller's id from SecurityUtil
 * and pass it to UserService as the operator. Bodies marked @Valid go through bean validation
 * before the method runs. Roles come from two sources: the RoleType enum for one listing and
 * SysRoleService for the enabled-role listing.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.zenrovo.mark.sdk.mark.annotation.OperationLog;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.constants.RoleType;
import com.zenrovo.mark.sdk.mark.model.BaseQueryModel;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.request.AddUserRequest;
import com.zenrovo.mark.sdk.mark.model.request.ResetPasswordRequest;
import com.zenrovo.mark.sdk.mark.model.request.UpdateUserRequest;
import com.zenrovo.mark.sdk.mark.model.request.UserQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.RoleVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserDetailVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserListVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysRoleService;
import com.zenrovo.mark.sdk.mark.service.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("UserController")
@RequestMapping("/user")
public class UserController {

    @Autowired
    private UserService userService;
    
    @Autowired
    private SysRoleService sysRoleService;

    /**
     * Returns a plain list with no paging. It shares the user:list permission with the paged query
     * but has no OperationLog.
     */
    @PostMapping("/list")
    @RequiresPermission("user:list")
    public ResultVo<List<UserVo>> getUser(@RequestBody BaseQueryModel baseQueryModel) {
        return ResultVo.success(userService.selectListByQueryModel(baseQueryModel));
    }

    /**
     * 分页查询用户列表
     */
    @PostMapping("/page")
    @RequiresPermission("user:list")
    @OperationLog(module = "用户管理", action = ActionType.USER_LIST)
    public ResultVo<IPage<UserListVo>> queryUserList(@RequestBody UserQueryRequest request) {
        IPage<UserListVo> result = userService.queryUserList(request);
        return ResultVo.success(result);
    }

    /**
     * 新增用户
     */
    @PostMapping
    @RequiresPermission("user:add")
    @OperationLog(module = "用户管理", action = ActionType.USER_ADD)
    public ResultVo<String> addUser(@RequestBody @Valid AddUserRequest request) {
        // The operator id comes from the session, never from the body. Update, delete, status
        // change and password reset pass it to the service the same way.
        String operatorId = SecurityUtil.getUserId();
        String userId = userService.addUser(request, operatorId);
        return ResultVo.success(userId);
    }

    /**
     * 更新用户基本信息
     */
    @PutMapping
    @RequiresPermission("user:edit")
    @OperationLog(module = "用户管理", action = ActionType.USER_EDIT)
    public ResultVo<Void> updateUser(@RequestBody @Valid UpdateUserRequest request) {
        String operatorId = SecurityUtil.getUserId();
        userService.updateUser(request, operatorId);
        return ResultVo.success();
    }

    /**
     * 删除用户
     */
    @DeleteMapping("/{userId}")
    @RequiresPermission("user:delete")
    @OperationLog(module = "用户管理", action = ActionType.USER_DELETE)
    public ResultVo<Void> deleteUser(@PathVariable String userId) {
        String operatorId = SecurityUtil.getUserId();
        userService.deleteUser(userId, operatorId);
        return ResultVo.success();
    }

    /**
     * 更新用户状态
     */
    @PutMapping("/{userId}/status/{status}")
    @RequiresPermission("user:edit")
    public ResultVo<Void> updateUserStatus(
            @PathVariable String userId,
            @PathVariable Integer status) {
        // status arrives as a path segment, for example PUT /user/u1/status/0, and is passed to
        // the service as given. This route has the user:edit permission but no OperationLog.
        String operatorId = SecurityUtil.getUserId();
        userService.updateUserStatus(userId, status, operatorId);
        return ResultVo.success();
    }

    /**
     * 查询用户详情
     */
    @GetMapping("/{userId}")
    @RequiresPermission("user:query")
    @OperationLog(module = "用户管理", action = ActionType.USER_QUERY)
    public ResultVo<UserDetailVo> getUserDetail(@PathVariable String userId) {
        UserDetailVo userDetail = userService.getUserDetail(userId);
        // A missing user comes back as a failed ResultVo with a message, not as a success with
        // null data.
        if (userDetail == null) {
            return ResultVo.fail("用户不存在");
        }
        return ResultVo.success(userDetail);
    }

    /**
     * 重置用户密码
     */
    @PutMapping("/password/reset")
    @RequiresPermission("user:resetPwd")
    @OperationLog(module = "用户管理", action = ActionType.USER_RESET_PWD)
    public ResultVo<Map<String, String>> resetPassword(@RequestBody @Valid ResetPasswordRequest request) {
        String operatorId = SecurityUtil.getUserId();
        String newPassword = userService.resetPassword(request, operatorId);
        // The password produced by the service is returned to the caller under the single key
        // newPassword.
        Map<String, String> result = new HashMap<>();
        result.put("newPassword", newPassword);
        return ResultVo.success(result);
    }

    @GetMapping(value = "/role/list")
    public ResultVo<List<Map<String, Object>>> roleList() {
        // Builds the list from the RoleType enum rather than from SysRoleService. Every constant
        // appears in declaration order with its id, role, code and permission list, and the route
        // has no RequiresPermission check.
        RoleType[] roleTypes = RoleType.values();
        List<Map<String, Object>> lists = new ArrayList<>();
        Arrays.stream(roleTypes).forEach(roleType -> {
            List<String> permission = roleType.getPermission();
            String role = roleType.getRole();
            String code = roleType.getCode();
            String id = roleType.getId();
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", id);
            map.put("role", role);
            map.put("code", code);
            map.put("permission", permission);
            lists.add(map);
        });
        return ResultVo.success(lists);
    }

    /**
     * 获取所有可用角色列表
     */
    @GetMapping(value = "/role/enabled/list")
    public ResultVo<List<RoleVo>> getEnabledRoleList() {
        // Unlike roleList, this reads roles through SysRoleService, which decides which roles
        // count as enabled.
        return ResultVo.success(sysRoleService.getEnabledRoleList());
    }

    /**
     * 校验用户名是否已存在
     * @param username 用户名
     * @param excludeId 排除的用户ID（用于编辑时排除自身）
     */
    @GetMapping(value = "/check/username")
    public ResultVo<Boolean> checkUsername(
            @RequestParam String username,
            @RequestParam(required = false) String excludeId) {
        // excludeId is passed on as null when omitted, and the service's boolean is returned as
        // the data unchanged.
        return ResultVo.success(userService.checkUsernameExists(username, excludeId));
    }

}
