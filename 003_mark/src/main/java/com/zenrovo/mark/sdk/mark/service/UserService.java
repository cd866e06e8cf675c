/*
 * Declares the user service on top of the MyBatis-Plus base service for SystemUserEntity. It
 * covers lookups by query model or name, paged listing, creating, updating, deleting and enabling
 * users, password change and reset, recording the last login, checking username uniqueness, and
 * reading a user's role and permission codes. Administrative actions take the acting user's ID as
 * a separate operatorId argument next to the target user, while changePassword takes only the
 * user's own ID.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.BaseQueryModel;
import com.zenrovo.mark.sdk.mark.model.entity.SystemUserEntity;
import com.zenrovo.mark.sdk.mark.model.request.AddUserRequest;
import com.zenrovo.mark.sdk.mark.model.request.ChangePasswordRequest;
import com.zenrovo.mark.sdk.mark.model.request.ResetPasswordRequest;
import com.zenrovo.mark.sdk.mark.model.request.UpdateUserRequest;
import com.zenrovo.mark.sdk.mark.model.request.UserQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.UserDetailVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserListVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserVo;

import java.util.List;

public interface UserService extends IService<SystemUserEntity> {

    /**
     * Returns an unpaged UserVo list, unlike queryUserList, which returns an IPage of UserListVo.
     */
    List<UserVo> selectListByQueryModel(BaseQueryModel userQueryModels);

    /**
     * Returns the entity itself rather than a view object, so callers see every stored field.
     */
    SystemUserEntity selectUserByName(String login);
    
    // ==================== 用户管理功能 ====================
    
    /**
     * 分页查询用户列表
     */
    IPage<UserListVo> queryUserList(UserQueryRequest request);
    
    /**
     * 添加用户
     */
    String addUser(AddUserRequest request, String operatorId);
    
    /**
     * 更新用户
     */
    void updateUser(UpdateUserRequest request, String operatorId);
    
    /**
     * 删除用户
     */
    void deleteUser(String userId, String operatorId);
    
    /**
     * 启用/禁用用户
     */
    void updateUserStatus(String userId, Integer status, String operatorId);
    
    /**
     * 获取用户详情
     */
    UserDetailVo getUserDetail(String userId);
    
    /**
     * 修改密码
     */
    void changePassword(ChangePasswordRequest request, String userId);
    
    /**
     * 重置密码
     */
    String resetPassword(ResetPasswordRequest request, String operatorId);
    
    /**
     * 更新最后登录信息
     */
    void updateLastLoginInfo(String userId, String loginIp);
    
    /**
     * 检查用户名是否存在
     */
    boolean checkUsernameExists(String username, String excludeUserId);
    
    /**
     * 获取用户角色编码列表
     */
    List<String> getUserRoleCodes(String userId);
    
    /**
     * 获取用户权限编码列表
     */
    List<String> getUserPermissions(String userId);
}
