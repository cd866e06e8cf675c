/*
 * Manages semantic tree records in one table through MyBatis-Plus, and reads or exports the custom
 * tag trees embedded in OFD files. Each tree carries a mode stored as a ModeType ordinal; system
 * trees are listed separately, and trees saved here are always given the user mode. Updates and
 * deletes load the row first and go ahead only when its userId equals the caller's. Names must be
 * unique across the whole table, and checkNameUnique enforces this before each insert and update.
 * The OFD methods hand parsing to OfdCustomTagUtil, and the export stages XML files under /tmp and
 * returns the path of a zip.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.constants.ModeType;
import com.zenrovo.mark.sdk.mark.mapper.SemanticTreeMapper;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.entity.SemanticTreeEntity;
import com.zenrovo.mark.sdk.mark.model.request.PostSemanticTreeRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.SemanticTreeQueryModel;
import com.zenrovo.mark.sdk.mark.service.SemanticTreeService;
import com.zenrovo.mark.sdk.mark.util.OfdCustomTagUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service("semanticTreeService")
public class SemanticTreeServiceImpl extends ServiceImpl<SemanticTreeMapper, SemanticTreeEntity>
		implements SemanticTreeService {

	private final SemanticTreeMapper semanticTreeMapper;

	public SemanticTreeServiceImpl(SemanticTreeMapper semanticTreeMapper) {
		this.semanticTreeMapper = semanticTreeMapper;
	}

	@Override
	public List<SemanticTreeEntity> getByMode(Integer mode) {
		return semanticTreeMapper.selectByMode(mode);
	}

	@Override
	public List<SemanticTreeEntity> getByUserAndMode(String userId, Integer mode) {
		return semanticTreeMapper.selectByUserAndMode(userId, mode);
	}

	@Override
	public List<SemanticTreeEntity> systemList() {
		// Mode is compared by ordinal, so the stored numbers depend on the order of the constants
		// in ModeType. Reordering those constants would change which rows match.
		return semanticTreeMapper.selectList(Wrappers.lambdaQuery(SemanticTreeEntity.class)
				.eq(SemanticTreeEntity::getMode, ModeType.SYSTEM_XML.ordinal()));
	}

	@Override
	public void deleteSemanticTree(String id, String userId) {
		// A missing row and a row owned by someone else raise the same exception, so callers
		// cannot tell the two cases apart.
		SemanticTreeEntity semanticTree = getById(id);
		// 只能删除自己的语义树
		if (Objects.nonNull(semanticTree) && Objects.equals(semanticTree.getUserId(), userId)) {
			semanticTreeMapper.deleteById(id);
		} else {
			throw new RuntimeException("没有找到对应的语义树");
		}
	}

	@Override
	public List<SemanticTreeEntity> getListByQueryModel(SemanticTreeQueryModel semanticTreeQueryModel,
			String userId) {
		Integer industry = semanticTreeQueryModel.getIndustry();
		String tag = semanticTreeQueryModel.getTag();
		String name = semanticTreeQueryModel.getName();
		Integer mode = semanticTreeQueryModel.getMode();
		// Each condition is added only when its value is present, so a null industry or mode, or a
		// blank name or tag, drops that filter. Name and tag use LIKE, which means tag "fin"
		// matches a tags column containing "finance". Lower mode values come first, and within a
		// mode the newest rows come first.
		List<SemanticTreeEntity> semanticTreeEntities = list(Wrappers.lambdaQuery(SemanticTreeEntity.class)
				.eq(Objects.nonNull(industry), SemanticTreeEntity::getIndustry, industry)
				.eq(Objects.nonNull(mode), SemanticTreeEntity::getMode, mode)
				.like(StrUtil.isNotBlank(name), SemanticTreeEntity::getName, name)
				.like(StrUtil.isNotBlank(tag), SemanticTreeEntity::getTags, tag)
				.orderByAsc(SemanticTreeEntity::getMode)
				.orderByDesc(SemanticTreeEntity::getCreatedAt));
		if (CollectionUtil.isEmpty(semanticTreeEntities)) {
			return semanticTreeEntities;
		}
		return semanticTreeEntities;
	}

	@Override
	public String updateSemanticTree(PostSemanticTreeRequestVo postSemanticTreeRequestVo) {
		String id = postSemanticTreeRequestVo.getId();
		SemanticTreeEntity semanticTreeEntity = getById(id);
		// 只能修改自己的语义树
		if (Objects.nonNull(semanticTreeEntity) && Objects.equals(semanticTreeEntity.getUserId(), postSemanticTreeRequestVo.getUserId())) {
			// The request is copied over the loaded row before the name check, so uniqueness is
			// tested against the new name.
			BeanUtils.copyProperties(postSemanticTreeRequestVo, semanticTreeEntity);
			// Passing this tree's own id excludes its row from the count, so keeping the current
			// name passes.
			if (!checkNameUnique(semanticTreeEntity.getName(), id)) {
				throw new RuntimeException("名称已存在");
			}
			semanticTreeMapper.updateById(semanticTreeEntity);
			return id;
		} else {
			throw new RuntimeException("没有找到对应的语义树");
		}
	}

	@Override
	public String saveSemanticTree(PostSemanticTreeRequestVo postSemanticTreeRequestVo) {
		SemanticTreeEntity semanticTreeEntity = new SemanticTreeEntity();
		BeanUtils.copyProperties(postSemanticTreeRequestVo, semanticTreeEntity);
		// With a null id every row is counted, so an existing tree with that name, from any user,
		// blocks the save.
		if (!checkNameUnique(semanticTreeEntity.getName(), null)) {
			throw new RuntimeException("名称已存在");
		}
		// Mode is set after the copy, so any mode sent in the request is overridden.
		semanticTreeEntity.setMode(ModeType.USER_XML.ordinal());
		semanticTreeEntity.setCreatedAt(LocalDateTime.now());
		// The id is generated here rather than by the database and is returned to the caller.
		String smId = IdUtil.fastSimpleUUID();
		semanticTreeEntity.setId(smId);
		semanticTreeMapper.insert(semanticTreeEntity);
		return smId;
	}

	private boolean checkNameUnique(String name, String id) {
		LambdaQueryWrapper<SemanticTreeEntity> wrapper = Wrappers.lambdaQuery(SemanticTreeEntity.class);
		// The ne condition is added only when id is non-null. For example, renaming tree X to "a"
		// when only X holds "a" gives a count of 0 and passes, but if tree Y also holds "a" the
		// count is 1 and the check fails.
		wrapper.eq(SemanticTreeEntity::getName, name).ne(Objects.nonNull(id), SemanticTreeEntity::getId, id);
		return semanticTreeMapper.selectCount(wrapper) == 0;
	}

	@Override
	public List<CustomTagVo> getCustomTagTree(String fileSavePath, Integer docIndex, Integer docVersion, String ext) {
		List<CustomTagVo> res = new ArrayList<>();
		// Extensions other than "ofd", in any letter case, yield an empty list without opening the
		// file.
		if (!StrUtil.equalsIgnoreCase("ofd", ext)) {
			return res;
		}
		res = OfdCustomTagUtil.readCustomTagVos(fileSavePath, docIndex, docVersion);
		return res;
	}

	@Override
	public String exportCustomTagTree(String fileSavePath, Integer docIndex, Integer docVersion, String ext) {
		List<String> xmlList = OfdCustomTagUtil.readCustomTagXmls(fileSavePath, docIndex, docVersion);
		try {
			if (CollectionUtil.isNotEmpty(xmlList)) {
				String uid = IdUtil.fastSimpleUUID();
				// Each export gets its own uuid-named directory and zip, so concurrent exports do
				// not collide.
				String localPath = "/tmp" + File.separator + uid;
				String zipPath = "/tmp/" + uid + ".zip";
				Path directories = Files.createDirectories(Paths.get(localPath));
				for (int i = 0; i < xmlList.size(); i++) {
					String xmlContent = xmlList.get(i);
					// Files are named by their position in the list: 0.xml, 1.xml and so on.
					Path xmlFile = directories.resolve(i + ".xml");
					FileUtil.writeUtf8String(xmlContent, String.valueOf(xmlFile));
				}

				ZipUtil.zip(localPath, zipPath);
				// The staging directory is removed once it is zipped. The zip itself stays on
				// disk, and deleting it is left to the caller.
				FileUtil.del(localPath);
				return zipPath;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Reached when the util returns no XML, so an OFD without custom tags raises an exception
		// instead of producing an empty zip.
		throw new RuntimeException("语义树解析失败，未获得语义树");
	}

	@Override
	public SemanticTreeEntity getSemanticTreeByName(String semanticTreeName) {
		LambdaQueryWrapper<SemanticTreeEntity> wrapper = Wrappers.lambdaQuery();
		// last appends a raw "limit 1" to the SQL, so selectOne receives at most one row even if
		// names repeat. Which row comes back is not ordered.
		wrapper.eq(SemanticTreeEntity::getName, semanticTreeName).last("limit 1");
		return semanticTreeMapper.selectOne(wrapper);
	}
}
