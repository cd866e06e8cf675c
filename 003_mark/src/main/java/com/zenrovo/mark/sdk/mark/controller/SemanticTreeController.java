/*
 * Exposes REST endpoints under /semantic/tree to save, update, delete, list, read and parse
 * semantic trees, handing the work to SemanticTreeService and wrapping results in ResultVo. Save,
 * update, delete and the filtered list take the acting user from SecurityUtil and pass it to the
 * service. The detail and parse endpoints check visibility themselves. A tree whose mode equals
 * the SYSTEM_XML ordinal is open to all; any other tree is open only to the user stored on it.
 * Parsing turns the stored content into a CustomTagVo through CustomTagConverter.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.constants.IndustryType;
import com.zenrovo.mark.sdk.mark.constants.ModeType;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SemanticTreeEntity;
import com.zenrovo.mark.sdk.mark.model.request.PostSemanticTreeRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.SemanticTreeQueryModel;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SemanticTreeService;
import com.zenrovo.mark.sdk.mark.util.CustomTagConverter;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 语义树控制器
 */
@RestController("semanticTreeController")
@RequestMapping("/semantic/tree")
public class SemanticTreeController {

    /**
     * Set once through constructor injection and never reassigned.
     */
    private final SemanticTreeService semanticTreeService;

    public SemanticTreeController(SemanticTreeService semanticTreeService) {
        this.semanticTreeService = semanticTreeService;
    }

    /**
     * 保存语义树
     *
     * @param postSemanticTreeRequestVo 语义树请求参数
     * @return {@link ResultVo }<{@link String }>
     */
    @RequiresPermission("mark:semantic:add")
    @PostMapping("/save")
    public ResultVo<String> saveSemanticTree(@RequestBody @Valid PostSemanticTreeRequestVo postSemanticTreeRequestVo){
        // 设置当前用户ID
        postSemanticTreeRequestVo.setUserId(SecurityUtil.getUserId());
        // @Valid checks run before this body. The user id is overwritten from the security
        // context, so a userId sent by the client is replaced, and the service's returned string
        // becomes the payload.
        return ResultVo.success(semanticTreeService.saveSemanticTree(postSemanticTreeRequestVo));
    }

    /**
     * 更新语义树
     *
     * @param postSemanticTreeRequestVo 语义树请求参数
     * @return {@link ResultVo }<{@link String }>
     */
    @RequiresPermission("mark:semantic:edit")
    @PutMapping("/update")
    public ResultVo<String> updateSemanticTree(@RequestBody @Valid PostSemanticTreeRequestVo postSemanticTreeRequestVo){
        // 设置当前用户ID
        postSemanticTreeRequestVo.setUserId(SecurityUtil.getUserId());
        // Stamps the user the same way as save, and returns whatever string the service gives
        // back.
        return ResultVo.success(semanticTreeService.updateSemanticTree(postSemanticTreeRequestVo));
    }

    /**
     * 删除语义树
     *
     * @param id 语义树ID
     * @return {@link ResultVo }<{@link String }>
     */
    @RequiresPermission("mark:semantic:delete")
    @DeleteMapping("/remove/{id}")
    public ResultVo<String> deleteSemanticTree(@PathVariable String id){
        // The acting user's id goes to the service with the tree id. The response echoes the
        // requested id whenever the service returns without throwing.
        String userId = SecurityUtil.getUserId();
        semanticTreeService.deleteSemanticTree(id, userId);
        return ResultVo.success(id);
    }

    /**
     * 通过模式获取语义树
     *
     * @param mode 模式
     * @return {@link ResultVo }<{@link List }<{@link SemanticTreeEntity }>>
     */
    @RequiresPermission("mark:semantic:list")
    @GetMapping("/{mode}")
    public ResultVo<List<SemanticTreeEntity>> getByMode(@PathVariable Integer mode){
        // Mode is passed on as the raw integer from the path, with no conversion to ModeType here.
        return ResultVo.success(semanticTreeService.getByMode(mode));
    }

    /**
     * 获取行业类型列表
     *
     * @return {@link ResultVo }<{@link Map }<{@link Integer }, {@link String }>>
     */
    @GetMapping("/industryType/list")
    public ResultVo<Map<Integer, String>> getIndustryTypeList(){
        // Needs no @RequiresPermission. The map of industry numbers to names comes straight from
        // IndustryType.
        return ResultVo.success(IndustryType.getIndustryTypeMap());
    }

    /**
     * 根据查询条件获取语义树列表
     *
     * @param semanticTreeQueryModel 查询条件
     * @return {@link ResultVo }<{@link List }<{@link SemanticTreeEntity }>>
     */
    @RequiresPermission("mark:semantic:list")
    @PostMapping("/list")
    public ResultVo<List<SemanticTreeEntity>> queryList(@RequestBody SemanticTreeQueryModel semanticTreeQueryModel){
        String userId = SecurityUtil.getUserId();
        // Filters come from the JSON body, while the user id comes from the security context and
        // is passed alongside.
        return ResultVo.success(semanticTreeService.getListByQueryModel(semanticTreeQueryModel, userId));
    }

    /**
     * 获取语义树详情
     * <p>
     * 权限控制：
     * - 系统语义树（SYSTEM_XML模式）：所有用户均可查看
     * - 其他语义树：只有创建者可以查看
     *
     * @param id 语义树ID
     * @return {@link ResultVo }<{@link SemanticTreeEntity }>
     */
    @RequiresPermission("mark:semantic:query")
    @GetMapping("/detail/{id}")
    public ResultVo<SemanticTreeEntity> getDetail(@PathVariable("id") String id){
        // The lookup comes first, and a missing tree skips the ownership check and returns the
        // not-found message.
        SemanticTreeEntity semanticTreeEntity = semanticTreeService.getById(id);
        String userId = SecurityUtil.getUserId();
        // A tree whose stored mode equals SYSTEM_XML's ordinal is visible to all, so the enum's
        // declaration order decides which number counts as system. Any other tree needs the
        // caller's id to equal its stored user id exactly.
        if (Objects.nonNull(semanticTreeEntity)){
            // 权限检查：系统语义树所有人可看，其他语义树只有创建者可以查看
            if (semanticTreeEntity.getMode() != ModeType.SYSTEM_XML.ordinal() 
                    && !userId.equals(semanticTreeEntity.getUserId())) {
                return ResultVo.fail("无权查看语义树");
            }
            return ResultVo.success(semanticTreeEntity);
        }
        return ResultVo.fail("未找到该语义树");
    }

    /**
     * 解析语义树内容并返回解析结果
     * <p>
     * 权限控制：
     * - 系统语义树（SYSTEM_XML模式）：所有用户均可解析
     * - 其他语义树：只有创建者可以解析
     *
     * @param id 语义树id
     * @return {@link ResultVo }<{@link CustomTagVo }>
     */
    @RequiresPermission("mark:semantic:parse")
    @GetMapping("/parse/{id}")
    public ResultVo<CustomTagVo> parse(@PathVariable("id") String id){
        // Applies the same not-found and visibility rules as getDetail before the content is read.
        SemanticTreeEntity semanticTreeEntity = semanticTreeService.getById(id);
        String userId = SecurityUtil.getUserId();
        if (Objects.nonNull(semanticTreeEntity)){
            // 权限检查：系统语义树所有人可看，其他语义树只有创建者可以查看
            if (semanticTreeEntity.getMode() != ModeType.SYSTEM_XML.ordinal()
                    && !userId.equals(semanticTreeEntity.getUserId())) {
                return ResultVo.fail("无权查看语义树");
            }
            String content = semanticTreeEntity.getContent();
            try {
                // A converter failure is printed and rethrown as a RuntimeException with a fixed
                // message. It therefore surfaces as an exception, not as a ResultVo.fail like the
                // not-found case.
                return ResultVo.success(CustomTagConverter.convert(content));
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("解析失败");
            }
        }
        return ResultVo.fail("未找到该语义树");
    }


}
