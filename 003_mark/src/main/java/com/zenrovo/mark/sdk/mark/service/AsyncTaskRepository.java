package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.TaskInfo;
import com.zenrovo.mark.sdk.mark.model.entity.SubTaskEntity;
import com.zenrovo.mark.sdk.mark.model.entity.TaskEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.SubTaskInfoVo;

import java.util.List;

/**
 * 异步任务仓库接口。
 * <p>提供任务持久化存储、查询和状态管理功能。</p>
 */
public interface AsyncTaskRepository {
    /**
     * 保存任务实体。
     *
     * @param task 任务实体
     */
    void saveTask(TaskEntity task);

    /**
     * 根据任务 ID 获取任务信息。
     *
     * @param taskId 任务 ID
     * @return 任务信息对象，不存在返回 null
     */
    TaskInfo getTask(String taskId);

    /**
     * 根据任务 ID 获取任务实体。
     *
     * @param taskId 任务 ID
     * @return 任务实体，不存在返回 null
     */
    TaskEntity getTaskById(String taskId);

    /**
     * 删除任务。
     *
     * @param taskId 任务 ID
     */
    void removeTask(String taskId);

    /**
     * 更新子任务信息。
     *
     * @param ofdMarkTask 子任务对象
     */
    void updateSubTask(OFDMarkTask ofdMarkTask);

    /**
     * 获取子任务信息。
     *
     * @param subTaskId 子任务 ID
     * @return 子任务对象，不存在返回 null
     */
    OFDMarkTask getSubTask(String subTaskId);

    /**
     * 删除子任务。
     *
     * @param subTaskId 子任务 ID
     */
    void removeSubTask(String subTaskId);

    /**
     * 保存子任务实体。
     *
     * @param subTaskEntity 子任务实体
     */
    void saveSubTask(SubTaskEntity subTaskEntity);

    /**
     * 清理所有任务数据。
     */
    void cleanTasks();

    /**
     * 根据用户 ID 查询任务列表。
     *
     * @param userId 用户 ID
     * @return 任务信息列表
     */
    List<TaskInfo> listByUserId(String userId);

    /**
     * 根据任务 ID 查询子任务列表。
     *
     * @param taskId 任务 ID
     * @return 子任务信息列表
     */
    List<SubTaskInfoVo> listSubTask(String taskId);

    /**
     * 更新任务信息。
     *
     * @param task 任务实体
     */
    void updateTask(TaskEntity task);

    /**
     * 根据文件 ID 获取子任务列表。
     *
     * @param fileId 文件 ID
     * @return 子任务实体列表
     */
    List<SubTaskEntity> getSubTaskByFileId(String fileId);

    /**
     * 根据状态列表查询子任务。
     *
     * @param statuses 状态名称列表
     * @return 子任务对象列表
     */
    List<OFDMarkTask> findSubTasksByStatus(List<String> statuses);
}
