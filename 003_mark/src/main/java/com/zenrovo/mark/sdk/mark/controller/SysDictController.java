/*
 * Manages a two-level dictionary under /system/dict. Dictionary types are identified by a dictType
 * string, and dictionary data rows refer to a type by that same string and carry a label, a value
 * and a sort order. Types go through SysDictTypeService and data rows through SysDictDataService,
 * and no method here uses both. Creating and editing a type run a dictType existence check, while
 * data rows are checked only for blank fields. One read endpoint, getDictData, has no permission
 * annotation and returns the rows for a given type string.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictDataEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysDictTypeEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysDictDataService;
import com.zenrovo.mark.sdk.mark.service.SysDictTypeService;

import java.time.LocalDateTime;
import java.util.List;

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

@RestController
@RequestMapping("/system/dict")
public class SysDictController {

    /**
     * Handles type rows only; data rows are reached solely through the second service below.
     */
    @Autowired
    private SysDictTypeService sysDictTypeService;

    @Autowired
    private SysDictDataService sysDictDataService;

    /**
     * Paged search over types. Name and type string both use contains matching and status is
     * exact. Blank or null filters are dropped, results are newest first, and paging defaults to
     * page 1 of size 10.
     */
    @PostMapping("/type/list")
    @RequiresPermission("system:dict:list")
    public ResultVo<IPage<SysDictTypeEntity>> typeList(
            @RequestParam(required = false) String dictName,
            @RequestParam(required = false) String dictType,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        
        Page<SysDictTypeEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysDictTypeEntity> wrapper = new LambdaQueryWrapper<>();

        if (StrUtil.isNotBlank(dictName)) {
            wrapper.like(SysDictTypeEntity::getDictName, dictName);
        }
        if (StrUtil.isNotBlank(dictType)) {
            wrapper.like(SysDictTypeEntity::getDictType, dictType);
        }
        if (status != null) {
            wrapper.eq(SysDictTypeEntity::getStatus, status);
        }
        wrapper.orderByDesc(SysDictTypeEntity::getCreatedAt);

        IPage<SysDictTypeEntity> result = sysDictTypeService.page(page, wrapper);
        return ResultVo.success(result);
    }

    /**
     * Carries no RequiresPermission. Which rows are returned, and in what order, is decided
     * entirely by getDictDataByType.
     */
    @GetMapping("/data/type/{dictType}")
    public ResultVo<List<SysDictDataEntity>> getDictData(@PathVariable String dictType) {
        List<SysDictDataEntity> dataList = sysDictDataService.getDictDataByType(dictType);
        return ResultVo.success(dataList);
    }

    /**
     * Here dictType is matched exactly, unlike the contains match in the type search, so a page
     * holds rows of one type only. The label is a contains match. Rows are sorted by dictSort
     * ascending rather than by creation time, so the page follows the configured display order.
     */
    @PostMapping("/data/list")
    @RequiresPermission("system:dict:list")
    public ResultVo<IPage<SysDictDataEntity>> dataList(
            @RequestParam(required = false) String dictType,
            @RequestParam(required = false) String dictLabel,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        
        Page<SysDictDataEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysDictDataEntity> wrapper = new LambdaQueryWrapper<>();

        if (StrUtil.isNotBlank(dictType)) {
            wrapper.eq(SysDictDataEntity::getDictType, dictType);
        }
        if (StrUtil.isNotBlank(dictLabel)) {
            wrapper.like(SysDictDataEntity::getDictLabel, dictLabel);
        }
        if (status != null) {
            wrapper.eq(SysDictDataEntity::getStatus, status);
        }
        wrapper.orderByAsc(SysDictDataEntity::getDictSort);

        IPage<SysDictDataEntity> result = sysDictDataService.page(page, wrapper);
        return ResultVo.success(result);
    }

    @PostMapping("/type")
    @RequiresPermission("system:dict:add")
    public ResultVo<String> addType(@RequestBody SysDictTypeEntity entity) {
        if (StrUtil.isBlank(entity.getDictName())) {
            return ResultVo.fail("字典名称不能为空");
        }
        if (StrUtil.isBlank(entity.getDictType())) {
            return ResultVo.fail("字典类型不能为空");
        }
        // The existence check passes null as its second argument; editType passes the row's own id
        // there instead.
        if (sysDictTypeService.checkDictTypeExists(entity.getDictType(), null)) {
            return ResultVo.fail("字典类型已存在");
        }
        // Any id and creation fields sent by the client are replaced with a fresh 32-character
        // UUID, the current user and the server time.
        entity.setId(IdUtil.fastSimpleUUID());
        entity.setCreatedBy(SecurityUtil.getUserId());
        entity.setCreatedAt(LocalDateTime.now());
        sysDictTypeService.save(entity);
        return ResultVo.success(entity.getId());
    }

    @PutMapping("/type")
    @RequiresPermission("system:dict:edit")
    public ResultVo<Void> editType(@RequestBody SysDictTypeEntity entity) {
        if (StrUtil.isBlank(entity.getId())) {
            return ResultVo.fail("字典ID不能为空");
        }
        // The existence check runs only when the body carries a non-blank dictType. For example, a
        // body that changes dictName alone never fails with the duplicate message.
        if (StrUtil.isNotBlank(entity.getDictType()) && sysDictTypeService.checkDictTypeExists(entity.getDictType(), entity.getId())) {
            return ResultVo.fail("字典类型已存在");
        }
        // Only the update fields are stamped here; the creation fields already in the body are
        // passed through unchanged.
        entity.setUpdatedBy(SecurityUtil.getUserId());
        entity.setUpdatedAt(LocalDateTime.now());
        sysDictTypeService.updateById(entity);
        return ResultVo.success();
    }

    @DeleteMapping("/type/{dictId}")
    @RequiresPermission("system:dict:delete")
    public ResultVo<Void> removeType(@PathVariable String dictId) {
        // Only the type row is removed. Data rows that refer to its dictType are not touched by
        // this method.
        sysDictTypeService.removeById(dictId);
        return ResultVo.success();
    }

    @PostMapping("/data")
    @RequiresPermission("system:dict:add")
    public ResultVo<String> addData(@RequestBody SysDictDataEntity entity) {
        // Type, label and value must each be non-blank before the row is saved. The dictType is
        // not looked up among the existing types here.
        if (StrUtil.isBlank(entity.getDictType())) {
            return ResultVo.fail("字典类型不能为空");
        }
        if (StrUtil.isBlank(entity.getDictLabel())) {
            return ResultVo.fail("字典标签不能为空");
        }
        if (StrUtil.isBlank(entity.getDictValue())) {
            return ResultVo.fail("字典值不能为空");
        }
        // Same stamping as addType: generated id, current user and server time replace whatever
        // the client sent.
        entity.setId(IdUtil.fastSimpleUUID());
        entity.setCreatedBy(SecurityUtil.getUserId());
        entity.setCreatedAt(LocalDateTime.now());
        sysDictDataService.save(entity);
        return ResultVo.success(entity.getId());
    }

    @PutMapping("/data")
    @RequiresPermission("system:dict:edit")
    public ResultVo<Void> editData(@RequestBody SysDictDataEntity entity) {
        // Only the id is required; dictType, label and value are not re-validated on edit.
        if (StrUtil.isBlank(entity.getId())) {
            return ResultVo.fail("字典数据ID不能为空");
        }
        entity.setUpdatedBy(SecurityUtil.getUserId());
        entity.setUpdatedAt(LocalDateTime.now());
        sysDictDataService.updateById(entity);
        return ResultVo.success();
    }

    /**
     * The path variable is named dictCode but is passed to removeById, so it is treated as the
     * row's primary key.
     */
    @DeleteMapping("/data/{dictCode}")
    @RequiresPermission("system:dict:delete")
    public ResultVo<Void> removeData(@PathVariable String dictCode) {
        sysDictDataService.removeById(dictCode);
        return ResultVo.success();
    }
}
