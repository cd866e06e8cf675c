/*
 * Exposes per-user tag endpoints under /tag for listing, adding and deleting tags. Every handler
 * takes the caller's id from SecurityUtil, not from the request, so a user only lists, creates or
 * deletes tags under their own id. TagService does the storage work.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.TagEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.TagService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/tag")
@RestController("tagController")
public class TagController {

    /**
     * Set once through constructor injection and never reassigned.
     */
    private final TagService tagService;

    @Autowired
    public TagController(TagService tagService) {
        this.tagService = tagService;
    }

    /**
     * 获取当前用户的标签列表
     */
    @RequiresPermission("mark:tag:list")
    @GetMapping("/list")
    public ResultVo<List<TagEntity>> list() {
        // The list is scoped by the session's user id, and no parameter can ask for another user's
        // tags.
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(tagService.listByUserId(userId));
    }

    /**
     * 新增标签
     */
    @RequiresPermission("mark:tag:add")
    @PostMapping
    public ResultVo<String> add(@RequestBody TagEntity tagEntity) {
        // Any userId sent in the body is overwritten with the caller's id before the service sees
        // the entity, so a client cannot create tags for another user.
        tagEntity.setUserId(SecurityUtil.getUserId());
        return ResultVo.success(tagService.add(tagEntity));
    }

    /**
     * 删除标签
     * @param id 标签id
     */
    @RequiresPermission("mark:tag:delete")
    @DeleteMapping("/{id}")
    public ResultVo<Void> delete(@PathVariable("id")String id) {
        String userId = SecurityUtil.getUserId();
        // The tag id and the caller's id are passed together, so only the caller's own tag is deleted.
        tagService.deleteById(id, userId);
        return ResultVo.success();
    }
}
