/*
 * Runs document-marking tasks. A main task groups sub-tasks, and each sub-task ties one input file
 * to a semantic tag tree. A sub-task run converts the input to OFD when needed, parses its element
 * blocks and has an analysis handler match the tree's leaf tags against them. It then attaches the
 * hits to the tree and writes the tree into a new OFD, which is registered as the next numbered
 * result version. startTask checks all sub-tasks and saves them as PENDING, then runs
 * processMarkTask for each on taskExecutor, keeping the running futures in the in-memory taskStore
 * that cancelTask reads; cancelling only marks the stored record CANCELLED, and processMarkTask
 * checks that record before saving an outcome. Permission checks here test only for a membership
 * row linking the user to the task, and the remaining methods edit, roll back, export, zip,
 * delete, recover or synchronously generate marked files around this same pipeline.
 */
package com.zenrovo.mark.sdk.mark.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.MD5;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrovo.mark.sdk.mark.common.TaskStatus;
import com.zenrovo.mark.sdk.mark.config.MarkConfig;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.constants.RoleType;
import com.zenrovo.mark.sdk.mark.convert.FileConvertRoute;
import com.zenrovo.mark.sdk.mark.license.ProcessInit;
import com.zenrovo.mark.sdk.mark.license.ProductType;
import com.zenrovo.mark.sdk.mark.mapper.TaskFileVersionMapper;
import com.zenrovo.mark.sdk.mark.model.Annotation;
import com.zenrovo.mark.sdk.mark.model.CustomTagTreeNode;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.FileInfo;
import com.zenrovo.mark.sdk.mark.model.MarkContent;
import com.zenrovo.mark.sdk.mark.model.MarkResult;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.OFDMetaInfo;
import com.zenrovo.mark.sdk.mark.model.ObjectRef;
import com.zenrovo.mark.sdk.mark.model.SemanticQuestionVo;
import com.zenrovo.mark.sdk.mark.model.TaskInfo;
import com.zenrovo.mark.sdk.mark.model.entity.SemanticTreeEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SubTaskEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SystemUserEntity;
import com.zenrovo.mark.sdk.mark.model.entity.TaskEntity;
import com.zenrovo.mark.sdk.mark.model.entity.TaskFileVersion;
import com.zenrovo.mark.sdk.mark.model.entity.TaskUserEntity;
import com.zenrovo.mark.sdk.mark.model.request.CreateMarkTaskReqVo;
import com.zenrovo.mark.sdk.mark.model.request.MarkTaskRequestVo;
import com.zenrovo.mark.sdk.mark.model.request.TaskVersionReqVo;
import com.zenrovo.mark.sdk.mark.model.request.UpdateSemanticTreeVo;
import com.zenrovo.mark.sdk.mark.model.rsp.SubTaskInfoVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskFileVersionVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskInfoRespVo;
import com.zenrovo.mark.sdk.mark.util.CustomTagConverter;
import com.zenrovo.mark.sdk.mark.util.OFDMetaInfoReader;
import com.zenrovo.mark.sdk.mark.util.OfdCustomTagUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.NamedNodeMap;

/**
 * 文件标记任务服务
 */
@Service
public class MaskFileTaskService {
    private static final Logger log = LoggerFactory.getLogger(MaskFileTaskService.class);
    /**
     * Supplies the temporary directory under which converted inputs, marked outputs and edited tag
     * files are written.
     */
    @Autowired
    private MarkConfig markConfig;

    @Autowired
    private OFDParseEngine ofdParseEngine;

    @Autowired
    private MarkAnalysisHandlerFactory markAnalysisHandlerFactory;

    @Autowired
    private AsyncTaskRepository asyncTaskRepository;

    /**
     * Holds the file metadata records; every result file created here is registered through it,
     * and the removal paths delete records through it.
     */
    @Autowired
    @Qualifier("sqliteFileInfoRepository")
    private FileInfoRepository fileInfoRepository;

    /**
     * Executor on which startProcess runs each sub-task's analysis; recovered sub-tasks do not go
     * through it.
     */
    @Autowired
    @Qualifier("taskExecutor")
    private ThreadPoolTaskExecutor taskExecutor;

    /**
     * Admission source: canAcceptNewTask and recoverPendingTasks ask it whether one more task
     * fits, while runAsyncTask reads its remaining queue capacity.
     */
    @Autowired
    private ThreadPoolMonitor threadPoolMonitor;

    @Autowired
    private SemanticTreeService semanticTreeService;

    @Autowired
    private TaskUserService taskUserService;
    @Autowired
    private TaskFileVersionMapper fileVersionMapper;
    @Autowired
    private TaskLogService taskLogService;
    @Autowired
    private FileService fileService;

    @Autowired
    private SysMessageService sysMessageService;

    @Autowired
    private UserService userService;
    /**
     * 检查线程池是否可以接受新任务
     * @return true: 可以接受，false: 不可以接受
     */
    public boolean canAcceptNewTask() {
        // Delegates the decision to threadPoolMonitor; only a refusal is logged, together with the
        // current pool status for diagnosis.
        boolean canAcceptTask = threadPoolMonitor.canAcceptTask();
        if (!canAcceptTask) {
            log.warn("线程池已满，无法接受新任务。当前状态: {}", threadPoolMonitor.getPoolStatus());
        }
        return canAcceptTask;
    }

    // 使用并发安全的Map来存储任务
    private final ConcurrentMap<String, OFDMarkTask> taskStore = new ConcurrentHashMap<>();

    /**
     * 处理子任务：分析文件内容并生成带语义树的结果文件
     *
     * @param ofdMarkTask
     */
    public void processMarkTask(OFDMarkTask ofdMarkTask){
        // Runs one sub-task end to end on the calling thread: startProcess calls it on the
        // executor and recoverPendingTasks calls it directly. Failures before the try block below
        // are thrown to the caller, while every failure inside the try is recorded on the sub-task
        // as FAILED instead of being thrown.
        if (ofdMarkTask == null) {
            throw new RuntimeException("任务不存在");
        }

        // The stored copy is read only to confirm the sub-task still exists; the passed-in object,
        // not this copy, is what gets updated and saved from here on.
        OFDMarkTask oldSubTask = asyncTaskRepository.getSubTask(ofdMarkTask.getSubTaskId());
        if (oldSubTask == null){
            throw new RuntimeException("任务已经被删除");
        }

        // PROCESSING is saved before the long analysis starts, so a run that never reaches
        // COMPLETED or FAILED is still found later by recoverPendingTasks.
        ofdMarkTask.setTaskStatus(TaskStatus.PROCESSING.name());
        String subTaskId = ofdMarkTask.getSubTaskId();
        String taskId = ofdMarkTask.getTaskId();
        String operationUserId = ofdMarkTask.getOperationUserId();
        String fileName = ofdMarkTask.getFileName();

        asyncTaskRepository.updateSubTask(ofdMarkTask);

        try {
            String questionXml = ofdMarkTask.getQuestionXml();
            String semanticTreeId = ofdMarkTask.getSemanticTreeId();
            Integer openOcr = ofdMarkTask.getOpenOcr();
            // 1.构建语义树(树的节点表示标记字符)
            CustomTagTreeNode node = CustomTagConverter.parseTagTree(questionXml);

            List<SemanticQuestionVo> questions = buildCustomQuestion(node);
            List<String> excludeContents  = ofdMarkTask.getExcludeContents();
            String fileInputPath = ofdMarkTask.getFileInputPath();
            String fileOutputPath = ofdMarkTask.getFileOutputPath();

            String excludeContent =  null;
            // Every exclusion phrase must be non-blank, and a blank one aborts the run as FAILED.
            // Valid phrases are joined with the enumeration comma, so ["name", "phone"] becomes
            // "name、phone"; a null or empty list leaves excludeContent null.
            if (CollectionUtil.isNotEmpty(excludeContents)){
                excludeContents.forEach(item -> {
                    if (StrUtil.isBlank(item)){
                        throw new RuntimeException("标注内容不能为空");
                    }
                });
                excludeContent = String.join("、", excludeContents);
            }
            // openOcr=1时，ofd文件先进行ocr转换
            process(node, questions, fileInputPath, fileOutputPath, excludeContent,openOcr,semanticTreeId);
            // 子任务已取消时不再写回结果
            if (isCancelled(subTaskId)) {
                // Returning here leaves the CANCELLED record written by cancelTask as it is: no
                // result file record, version row, log entry or notification is produced, even
                // though the output file has already been written by process.
                return;
            }
            // The result file and its version are registered first, so the new file id exists
            // before COMPLETED is saved together with it.
            ofdMarkTask.setCompletedAt(LocalDateTime.now());
            // createSubTaskResultFile throws when fileOutputPath does not exist on disk, which
            // lands in the catch below and marks the sub-task FAILED.
            String fileId = this.createSubTaskResultFile(operationUserId, ofdMarkTask.getTaskId(), subTaskId, fileOutputPath);

            ofdMarkTask.setTaskStatus(TaskStatus.COMPLETED.name());
            ofdMarkTask.setCurrentResultFileId(fileId);
            asyncTaskRepository.updateSubTask(ofdMarkTask);
            taskLogService.createTaskLog(ofdMarkTask,operationUserId, ActionType.AI_ANALYSIS_TASK.name(),"子任务ai分析完成");

            // 发送任务完成消息给用户
            sendTaskSuccessNotification(taskId, fileName, operationUserId);
        } catch (Exception e) {
            // The cancellation check comes first here too, so an exception raised after cancelTask
            // ran does not overwrite CANCELLED with FAILED.
            if (isCancelled(subTaskId)) {
                return;
            }
            ofdMarkTask.setCompletedAt(LocalDateTime.now());
            ofdMarkTask.setTaskStatus(TaskStatus.FAILED.name());
            // The exception message becomes the stored failure reason and is also appended to the
            // log text and the notification; parse failures already carry the prefix added by
            // parseFile.
            ofdMarkTask.setFailedReason(e.getMessage());
            asyncTaskRepository.updateSubTask(ofdMarkTask);
            taskLogService.createTaskLog(ofdMarkTask,operationUserId, ActionType.AI_ANALYSIS_TASK.name(),"子任务ai分析失败："+e.getMessage());
            
            // 发送任务失败消息给用户
            sendTaskFailedNotification(taskId, fileName, operationUserId, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 子任务是否已被取消（取消写入数据库，正在运行的处理不会被中断）
     */
    private boolean isCancelled(String subTaskId) {
        // Reads the stored record, which cancelTask updates through the repository. A deleted
        // sub-task (null record) counts as not cancelled.
        OFDMarkTask latest = asyncTaskRepository.getSubTask(subTaskId);
        return latest != null && TaskStatus.CANCELLED.name().equals(latest.getTaskStatus());
    }

    /**
     * 发送任务成功通知
     *
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param operatorUserId 操作人ID
     */
    private void sendTaskSuccessNotification(String taskId, String taskName, String operatorUserId) {
        // Any failure, including the user lookup, is logged and swallowed so a notification
        // problem never changes the sub-task's recorded outcome.
        try {
            String operatorUserName = getUserName(operatorUserId);
            sysMessageService.sendTaskSuccessNotification(taskId, taskName, operatorUserId, operatorUserName);
        } catch (Exception e) {
            log.error("发送任务成功通知失败: {}", e.getMessage());
        }
    }

    /**
     * 发送任务失败通知
     *
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param operatorUserId 操作人ID
     * @param failedReason 失败原因
     */
    private void sendTaskFailedNotification(String taskId, String taskName, String operatorUserId, String failedReason) {
        // Same swallowing rule as the success notification; the failure reason is forwarded as
        // given, and it may be null.
        try {
            String operatorUserName = getUserName(operatorUserId);
            sysMessageService.sendTaskFailedNotification(taskId, taskName, operatorUserId, operatorUserName, failedReason);
        } catch (Exception e) {
            log.error("发送任务失败通知失败: {}", e.getMessage());
        }
    }

    /**
     * 获取用户名称
     *
     * @param userId 用户ID
     * @return 用户名称，如果用户不存在则返回用户ID
     */
    private String getUserName(String userId) {
        // Resolution order: a blank id gives "系统", then the user's real name, then the login name,
        // and finally the raw id when no user is found or both names are blank. For example, a
        // user with real name "" and username "u01" yields "u01".
        if (StrUtil.isBlank(userId)) {
            return "系统";
        }
        SystemUserEntity userEntity = userService.getById(userId);
        if (userEntity != null && StrUtil.isNotBlank(userEntity.getRealName())) {
            return userEntity.getRealName();
        }
        if (userEntity != null && StrUtil.isNotBlank(userEntity.getUsername())) {
            return userEntity.getUsername();
        }
        return userId;
    }

    /**
     * 添加子任务生成文件和历史版本
     * 
     * 该方法创建一个子任务结果文件并记录其版本信息
     * 具体实现包括：
     * 1. 解析文件路径
     * 2. 调用FileInfoRepository接口，持久化文件的最终路径等
     * 3. 构造生成文件结果
     * 
     * @param userId 用户ID
     * @param taskId 任务ID
     * @param subTaskId 子任务ID
     * @param fileOutputPath 文件输出路径
     * @return 文件ID
     */
    public synchronized String createSubTaskResultFile(String userId,String taskId,String subTaskId,String fileOutputPath){

        // Declared synchronized, so calls on the same service instance register one result at a
        // time, and the version lookup and insert in createVersionFileInfo for two concurrent
        // results cannot read the same highest version.
        Path tmpFilePath = Paths.get(fileOutputPath);
        if (!Files.exists(tmpFilePath)){
            throw new RuntimeException("文件不存在");
        }
        File tmpFile = tmpFilePath.toFile();
        // The stored name is the last path segment, so /data/tmp/ab12_marked.ofd gives
        // ab12_marked.ofd. The record points at fileOutputPath itself, with type "ofd" and the
        // file's current byte length.
        String fileName = FileNameUtil.getName(fileOutputPath);

        // 2.调用FileInfoRepository 接口，永久化文件的最终路径等
        String fileInfoId = IdUtil.getSnowflakeNextIdStr();
        FileInfo fileInfo = new FileInfo(fileInfoId, fileName, fileOutputPath, tmpFile.length(), "ofd",userId,taskId, LocalDateTime.now());
        fileInfoRepository.saveFileInfo(fileInfo);
        // The version row must reference the id just saved, because history, rollback and sub-task
        // removal all match versions by this file id.
        this.createVersionFileInfo(userId,taskId,subTaskId,fileInfoId);
        return fileInfoId;
    }

    /**
     * 子任务处理结果文件历史版本维护
     */
    public  void createVersionFileInfo(String userId,String taskId,String subTaskId,String fileId){

        TaskFileVersion version = new TaskFileVersion();
        version.setFileId(fileId);
        version.setTaskId(taskId);
        version.setSubTaskId(subTaskId);
        version.setUserId(userId);

        QueryWrapper<TaskFileVersion> wrapper = new QueryWrapper<>();
        wrapper.eq("task_id", taskId);
        wrapper.eq("sub_task_id", subTaskId);
        wrapper.orderByDesc("version_number");
        List<TaskFileVersion> taskFileVersions = this.fileVersionMapper.selectList(wrapper);
        // The next number is one more than the highest existing version for this task and sub-task
        // pair, found by sorting descending and taking the first row: rows 1, 2 and 3 give 4, and
        // no rows give 1.
        if (CollectionUtil.isNotEmpty(taskFileVersions)){
            version.setVersionNumber(taskFileVersions.get(0).getVersionNumber()+1);
        }else{
            version.setVersionNumber(1);
        }
        version.setCreatedAt(LocalDateTime.now());
        this.fileVersionMapper.insert(version);

    }

    /**
     * 查询语义树
     *
     * @param customTagTreeNode 节点
     */
    private List<SemanticQuestionVo> buildCustomQuestion(CustomTagTreeNode customTagTreeNode) {
        // Only leaf nodes become questions. Leaves are deduplicated by node name with the first
        // occurrence winning, so leaves A, B, A yield two questions A and B, and the second A's
        // ext attribute is never read.
        List<CustomTagTreeNode> nodes = CustomTagConverter.collectLeafNodes(customTagTreeNode);
        Set<String> nameSet = new HashSet<>();
        return nodes.stream().map(e -> {
            String nodeName = e.getNodeName();
            if (nameSet.contains(nodeName)){
                return null;
            }
            nameSet.add(nodeName);
            NamedNodeMap attributes = e.getAttributes();
            SemanticQuestionVo vo = new SemanticQuestionVo();
            // 判断EXT节点是否为空
            if (Objects.nonNull(attributes) && Objects.nonNull(attributes.getNamedItem("ext"))) {
                // When a leaf carries an ext attribute, its value is handed to the analysis as the
                // question's annotation; without it anno stays unset.
                String anno  = attributes.getNamedItem("ext").getNodeValue();
                vo.setAnno(anno);
            }
            // The question text is the tag name itself. The analysis result is later mapped back
            // onto the tree by looking up each result key with findTreeNode.
            vo.setContent(e.getNodeName());

            return vo;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    }


    /**
     * 初步步构造查询语义
     * 1.解析文件，遍历文件内容，保存到内存中
     * 2.构造查询语义，调用通用分析引擎接口
     * 3.返回分析结果
     *
     * @param customTagTreeNode
     * @param questions
     * @param fileInputPath
     * @param fileOutputPath
     * @param excludeContent
     * @param openOcr
     */
    private void process(CustomTagTreeNode customTagTreeNode, List<SemanticQuestionVo> questions, String fileInputPath, String fileOutputPath, String excludeContent,Integer openOcr,String customSemanticTreePathName) {
        // 1.解析文件，遍历文件内容，保存到内存中（返回字典：分页信息，OFD元素块信息）
        String fileExtName = FileNameUtil.extName(fileInputPath);
        // The extension, without its dot, decides conversion in parseFile. The returned map
        // carries the parsed blocks and the path actually parsed, which differs from fileInputPath
        // whenever a converted temporary OFD was produced.
        Map<String, Object> ofdElementBlockInfo = parseFile(fileInputPath, fileExtName, openOcr);

        if (ofdElementBlockInfo == null ) {
            throw new RuntimeException("文件解析结果为空");
        }
        // The unchecked cast depends on parseFile storing a ConcurrentSkipListSet under this exact
        // key.
        ConcurrentSkipListSet<OFDElementBlock> blocks = (ConcurrentSkipListSet<OFDElementBlock>)ofdElementBlockInfo.get("ofdElementBlocks");
        String inputPath = (String)ofdElementBlockInfo.get("inputFilePath");
        // Both values are checked before the try below, so the finally block can call equals on
        // inputPath without a null check. A failure thrown by parseFile itself happens before that
        // try, so that path has no cleanup here.
        if (blocks == null || StrUtil.isBlank(inputPath)) {
            throw new RuntimeException("文件解析失败：元素块或输入路径为空");
        }
        try {
            // 2.构造查询语义，调用通用分析引擎接口（mark）
            Map<String, Set<MarkResult>> mark = mark(questions, excludeContent, OFDMetaInfoReader.readMetaInfo(inputPath), blocks);
            if (CollectionUtil.isEmpty(mark)) {
                throw new RuntimeException("标记分析结果为空，无法生成语义树");
            }
            //3. 将分析结果转换为语义树（dfs遍历）
            convertMarkInfoToSemanticsTree(customTagTreeNode,mark);
            //4.将语义树写入文件
            OfdCustomTagUtil.addCustomTagWithName(inputPath, fileOutputPath, customSemanticTreePathName,customTagTreeNode);
        } finally {
            // 转换得到的临时OFD文件用完即删
            if (!inputPath.equals(fileInputPath)) {
                // Runs on success and on failure alike, after tagging has either written the
                // output or thrown.
                FileUtil.del(inputPath);
            }
        }
        log.info("语义树生成完成：{}", fileOutputPath);
    }

    /**
     * 解析ofd文件，如果ocr = true,对文件进行ocr识别，识别后生成新的文件
     * @param inputFilePath
     * @param openOcr
     */
    @Deprecated
    public ConcurrentSkipListSet<OFDElementBlock>  parseOFDFile(String inputFilePath,String tmpDoubleLayerOFD,Boolean openOcr){

        // openOcr is unboxed here, so a null argument throws NullPointerException. true takes the
        // OCR overload that writes through tmpDoubleLayerOFD, and false parses the file as is.
        if  (openOcr) {
            return ofdParseEngine.parseOfd(inputFilePath,tmpDoubleLayerOFD,openOcr);
        }else{
            return ofdParseEngine.parseOfd(inputFilePath);
        }
    }

    /**
     * 解析其他各种文件类型文件为ofd,然后解析ofd文件内容到内存中
     * @param inputFilePath 输入文件路径
     * @param ext 扩展名
     * @param openOcr 是否开启ocr
     * @return
     */
    public Map<String, Object> parseFile(String inputFilePath,String ext,Integer openOcr) {
        try {
            // 根据文件类型确定转换操作
            String convertType = null;
            // Routing: an OFD with openOcr exactly 1 is re-rendered through "ofd2ofd", and any
            // other extension, e.g. "docx", looks up "docx2ofd". An OFD with openOcr null or 0 is
            // parsed unchanged. The comparison is case-sensitive, so "OFD" is routed as "OFD2ofd".
            if ("ofd".equals(ext) && Objects.equals(openOcr, 1)) {
                convertType = "ofd2ofd";
            } else if (!"ofd".equals(ext)) {
                convertType = ext + "2ofd";
            }

            // 如果需要转换，则进行格式转换
            String tmpDoubleLayerOFD = markConfig.getTmpFilePath() +File.separator+ UUID.randomUUID() + ".ofd";

            // parseFilePath stays the original path unless a conversion fills the temporary file.
            // process compares the two paths to decide whether to delete the parsed file, and no
            // file is created at the temporary path when nothing is converted.
            String parseFilePath = inputFilePath;
            if (StrUtil.isNotBlank(convertType)) {
                // The converter is looked up by type name and called by reflection. A missing
                // mapping is thrown inside this try, so the caller sees it rewrapped, for example
                // as "文件解析失败: 不支持的文件类型: xyz".
                Method convertMethod = FileConvertRoute.getMethod(convertType);
                if (convertMethod == null) {
                    throw new RuntimeException("不支持的文件类型: " + ext);
                }
                // 执行转换
                try (FileOutputStream fos = new FileOutputStream(tmpDoubleLayerOFD)) {
                    // The converter receives an open stream rather than a path, and
                    // try-with-resources closes that stream before parsing starts, so the whole
                    // file is on disk by then. A converter exception arrives wrapped in
                    // InvocationTargetException, whose own message is null, and that null is what
                    // the catch below puts into its text.
                    convertMethod.invoke(new FileConvertRoute(),
                            inputFilePath,  // 第一个参数：输入文件路径
                            fos,            // 第二个参数：输出流
                            openOcr);       // 第三个参数：OCR开关
                }
                parseFilePath = tmpDoubleLayerOFD;

            }

            // 解析OFD文件
            ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks = ofdParseEngine.parseOfd(parseFilePath);

            // 构造返回结果
            Map<String, Object> result = new HashMap<>(2);
            // 存放元素块信息集合
            result.put("ofdElementBlocks", ofdElementBlocks);
            // 存放输入文件路径
            result.put("inputFilePath", parseFilePath);

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            log.error("文件解析失败，输入路径: {}, 扩展名: {}, openOcr: {}", inputFilePath, ext, openOcr, e);
            // Every failure leaves as a RuntimeException carrying only the message text; the
            // original exception is logged here but not chained as the cause.
            throw new RuntimeException("文件解析失败: " + e.getMessage());
        }
    }

    /**
     * 分析内容,调用拆分的分析任务
     * @param questions
     * @param excludeContent
     * @param ofdMetaInfo
     * @param ofdElementBlockInfo
     */
    public Map<String, Set<MarkResult>> mark(List<SemanticQuestionVo> questions,String excludeContent, OFDMetaInfo ofdMetaInfo, ConcurrentSkipListSet<OFDElementBlock> ofdElementBlockInfo) {
        // The factory picks the handler that analyses the blocks. Each key of the returned map is
        // later looked up in the tag tree, and its value holds the element hits for that key. A
        // null or empty map is turned into an exception, so callers never receive an empty result.
        Map<String, Set<MarkResult>> markInfo = markAnalysisHandlerFactory.getInstance()
                .processAnalysisFileContent( questions,excludeContent, ofdMetaInfo, ofdElementBlockInfo);

        if (CollectionUtil.isEmpty(markInfo)) {
            throw new RuntimeException("语义分析失败，未获取到分析内容");
        }
        return markInfo;
    }
    
    /**
     * 将分析结果转换为语义树
     * @param customTagTreeNode 语义树节点
     * @param markSet 分析结果集合
     */
    private void convertMarkInfoToSemanticsTree(CustomTagTreeNode customTagTreeNode, Map<String, Set<MarkResult>> markSet) {
        // Each hit becomes an ObjectRef of the page id as text plus the element id, so a hit on
        // page 3 gives ("3", its id). A key with no matching node is ignored, and a matched node
        // is given a freshly built list.
        markSet.forEach((k,v) -> {
            // 找到对应的语义树节点
            CustomTagTreeNode findNode = CustomTagConverter.findTreeNode(customTagTreeNode, k);
            if(Objects.nonNull(findNode)){
                // 将对象引用添加到节点中
                findNode.setObjectRefs(v.stream().map(e -> new ObjectRef(e.getPageId()+"",e.getId())).collect(Collectors.toList()));
            }
        });
    }

    /**
     * 启动标记任务
     *
     * @param markTaskRequestVo 任务请求对象
     * @return 任务ID
     */
    public String startTask(MarkTaskRequestVo markTaskRequestVo){
        // Returns the task id as soon as every sub-task has been handed to the executor, not when
        // the analysis finishes.
        return runAsyncTask(markTaskRequestVo);
    }

    /**
     * Checking and preparing every sub-task happen on the caller's thread; only the analysis
     * itself is handed to the executor through startProcess.
     */
    String runAsyncTask(MarkTaskRequestVo markTaskRequestVo) {
        List<String> explain = markTaskRequestVo.getExplain();
        String taskId = markTaskRequestVo.getTaskId();

        List<MarkTaskRequestVo.SubTask> subTasks = markTaskRequestVo.getSubTasks();
        TaskEntity task = asyncTaskRepository.getTaskById(taskId);
        if (Objects.isNull(task)) {
            throw new RuntimeException("任务不存在");
        }
        // 获取线程池剩余可用容量
        int remainingCapacity = threadPoolMonitor.getRemainingQueueCapacity();
        // 计算最多可接受任务数（剩余容量和待处理任务数中的较小值）
        int acceptCount = Math.min(remainingCapacity, subTasks.size());
        // acceptCount falls below the sub-task count only when capacity is short. Capacity 3 with
        // 5 sub-tasks gives 3 and the request is refused; capacity 8 with 5 gives 5 and the
        // request proceeds. Part of a request is never accepted.
        log.info("线程池可用容量: {}, 最大可接受任务数: {}", remainingCapacity, acceptCount);
        // 容量不足以接收全部子任务时，在改动任何状态之前拒绝
        if (acceptCount < subTasks.size()) {
            throw new RuntimeException("当前任务已满，请稍后再试");
        }
        List<OFDMarkTask> ofdMarkTaskList = Lists.newArrayList();
        for (MarkTaskRequestVo.SubTask subTaskReq : subTasks) {
            String semanticTreeId = subTaskReq.getSemanticTreeId();
            String subTaskId = subTaskReq.getSubTaskId();
            // Each sub-task is looked up, checked and saved as PENDING in turn. An exception for a
            // later sub-task ends the loop after earlier ones have already been saved, and
            // startProcess is then not reached.
            OFDMarkTask ofdMarkTask = asyncTaskRepository.getSubTask(subTaskId);
            if (Objects.isNull(ofdMarkTask)){
                throw new RuntimeException("子任务不存在");
            }

            String inputFileId = ofdMarkTask.getInputFileId();
            String lastFileInfoId = ofdMarkTask.getCurrentResultFileId();
            // A sub-task that already has a result analyses that result, so the previous output
            // rather than the original file becomes this run's input.
            if (StrUtil.isNotBlank(lastFileInfoId)){
                //文件有执行过，那么则基于上一次处理的结果执行
                inputFileId = lastFileInfoId;
            }

            Integer openOcr = subTaskReq.getOpenOcr();
            SemanticTreeEntity semanticTreeEntity = semanticTreeService.getById(semanticTreeId);
            if (Objects.isNull(semanticTreeEntity)){
                throw new RuntimeException("语义树不存在");
            }
            String textContent = semanticTreeEntity.getContent();
            if (StrUtil.isBlank(textContent)){
                throw new RuntimeException("语义树内容不能为空");
            }
            FileInfo fileInfo = fileInfoRepository.getFileInfo(inputFileId);
            if (Objects.isNull(fileInfo) || StrUtil.isBlank(fileInfo.getFileSavePath())){
                throw new RuntimeException("文件不存在");
            }
            String fileSavePath = fileInfo.getFileSavePath();
            String fileUUID = IdUtil.fastSimpleUUID();
            // The output name is formed by plain concatenation with no separator added, so a temp
            // path "/data/tmp/" and id "9f3c" give "/data/tmp/9f3c_marked.ofd".
            String fileOutputPath = markConfig.getTmpFilePath()+fileUUID+"_marked.ofd";

            ofdMarkTask.setTaskId(taskId);
            ofdMarkTask.setSubTaskId(subTaskId);
            ofdMarkTask.setFileInputPath(fileSavePath);
            ofdMarkTask.setFileOutputPath(fileOutputPath);
            ofdMarkTask.setSemanticTreeId(semanticTreeId);
            ofdMarkTask.setOpenOcr(openOcr);
            // The request's explain list becomes the exclusion list of every sub-task in this
            // request.
            ofdMarkTask.setExcludeContents(explain);
            ofdMarkTask.setOperationUserId(markTaskRequestVo.getUserId());
            ofdMarkTask.setQuestionXml(textContent);
            ofdMarkTask.setCreatedAt(LocalDateTime.now());
            // Clearing the failure reason and resetting to PENDING gives a previously failed or
            // cancelled sub-task a clean start. Saving now lets recoverPendingTasks find it if the
            // worker never runs.
            ofdMarkTask.setFailedReason("");
            ofdMarkTask.setTaskStatus(TaskStatus.PENDING.name());
            asyncTaskRepository.updateSubTask(ofdMarkTask);
            ofdMarkTaskList.add(ofdMarkTask);
        }
        // The parent task is marked PROCESSING only after every sub-task has passed its checks; no
        // method in this class later moves it to a final status.
        task.setTaskStatus(TaskStatus.PROCESSING.name());

        asyncTaskRepository.updateTask(task);
        startProcess(ofdMarkTaskList);
        return taskId;
    }

    /**
     * Hands each prepared sub-task to taskExecutor and keeps it in taskStore while it runs, so
     * cancelTask can reach it.
     */
    private void startProcess(List<OFDMarkTask> ofdMarkTaskList) {

        // For each sub-task, the future is stored on the task and in taskStore before the
        // completion callback is registered. Because the callback reads taskStore, this order
        // means it always finds the entry and never synchronizes on null.
        ofdMarkTaskList.forEach((ofdMarkTask)->{
            String subTaskId = ofdMarkTask.getSubTaskId();
            // 使用异步执行任务并设置ID
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                // Exceptions from processMarkTask are caught inside this lambda, so the future
                // completes exceptionally only when it is cancelled or when an Error escapes.
                try {
                    processMarkTask(ofdMarkTask);
                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    log.error("subTaskId:{} -任务失败，失败原因：{}", subTaskId, e.getMessage());
                }
            }, taskExecutor);
            ofdMarkTask.setFuture(future);
            // taskStore holds exactly the sub-tasks started here that have not finished. It is the
            // only place cancelTask looks, so sub-tasks rerun by recoverPendingTasks cannot be
            // cancelled through it.
            taskStore.put(subTaskId, ofdMarkTask);
            // 线程安全的任务完成处理
            future.whenCompleteAsync((res, ex) -> {
                // 获取最新的任务信息
                OFDMarkTask completedTask = taskStore.get(subTaskId);
                // The callback runs on CompletableFuture's default asynchronous executor, not on
                // taskExecutor, so it does not take a slot in the analysis pool.
                synchronized (completedTask) {
                    // A cancelled future is not a failure: cancelTask records it as cancelled
                    if (ex != null && !(ex instanceof CancellationException)) {
                        ex.printStackTrace();
                        log.error("subTaskId:{} -任务失败，失败原因：{}", subTaskId, ex.getMessage());
                        completedTask.setTaskStatus(TaskStatus.FAILED.name());
                    } else {
                        log.error("subTaskId:{} -任务完成", subTaskId);
                    }
                }
                // The entry is removed for every outcome; from then on cancelTask finds nothing
                // for this sub-task and answers with the "没有权限" exception.
                taskStore.remove(subTaskId);
            });
        });
    }


    /**
     * 取消任务
     * @param subTaskId 子任务id
     * @param userId 操作用户ID
     * @return 结果
     */
    public boolean cancelTask(String subTaskId, String userId) {
        // Only sub-tasks currently in taskStore can be cancelled. A sub-task that was never
        // started here or has already finished gets the same "没有权限" exception as a non-member.
        OFDMarkTask task = taskStore.get(subTaskId);
        if (!Objects.isNull(task) && checkPermission(task.getTaskId(),userId,ActionType.CANCEL_TASK.name())) {
            CompletableFuture<Void> future = task.getFuture();
            // CompletableFuture.cancel ignores the interrupt flag and succeeds whenever the future
            // is not yet complete, even mid-run. The analysis is then halted only logically,
            // through the CANCELLED record saved next, which processMarkTask reads before saving
            // an outcome.
            if (future.cancel(true)) {
                task.setTaskStatus(TaskStatus.CANCELLED.name());
                task.setFuture(null);
                asyncTaskRepository.updateSubTask(task);
                taskLogService.createTaskLog(task,userId,ActionType.CANCEL_TASK.name(),"取消子任务成功");
                return true;
            }else {
                // false means the future had already completed; the failed attempt is still
                // written to the task log.
                taskLogService.createTaskLog(task,userId,ActionType.CANCEL_TASK.name(),"取消子任务失败");
                return false;
            }
        }else{
            throw new RuntimeException("没有权限");
        }
    }

    /**
     * 获取任务信息
     *
     * @param taskId 任务ID
     * @return 任务信息
     */
    public TaskInfoRespVo getTaskInfo(String taskId,String userId){
        // The membership row is fetched only to report the caller's role; when there is none, the
        // details are still returned with the role left unset.
        TaskInfo task = asyncTaskRepository.getTask(taskId);
        TaskUserEntity userTask = taskUserService.getOne(
                Wrappers.<TaskUserEntity>lambdaQuery().eq(TaskUserEntity::getTaskId, taskId)
                        .eq(TaskUserEntity::getUserId, userId)
        );

        if (Objects.isNull(task)){
            throw new RuntimeException("任务不存在");
        }
        TaskInfoRespVo taskInfoRespVo = new TaskInfoRespVo();
        List<SubTaskInfoVo> subTaskList = asyncTaskRepository.listSubTask(taskId);
        taskInfoRespVo.setTaskId(taskId);
        taskInfoRespVo.setType(task.getType());
        taskInfoRespVo.setRuleType(task.getRuleType());
        taskInfoRespVo.setOpenOcr(task.getOpenOcr());
        taskInfoRespVo.setPath(task.getPath());
        taskInfoRespVo.setSemanticTreeId(task.getSemanticTreeId());
        taskInfoRespVo.setSubTaskList(subTaskList);
        taskInfoRespVo.setName(task.getTaskName());
        taskInfoRespVo.setUserId(task.getUserId());
        taskInfoRespVo.setTaskStatus(task.getTaskStatus());
        // File count and size are derived from the sub-task records, using the size stored on each
        // one when it was created.
        Map<String, Object> fileInfo = this.getTaskFileInfo(taskId);
        if (Objects.nonNull(userTask)){
            taskInfoRespVo.setRole(userTask.getRole());
        }
        // These casts depend on getTaskFileInfo storing an Integer count and a Long size,
        // including the 0 and 0L defaults for a task without sub-tasks.
        taskInfoRespVo.setFileCount((Integer)fileInfo.get("fileCount"));
        taskInfoRespVo.setFileSize((Long)fileInfo.get("fileSize"));

        return taskInfoRespVo;
    }

    /**
     * 获取任务简要信息列表
     *
     * @param userId 用户ID
     * @return 任务简要信息列表
     */

    public List<TaskInfo> getTaskInfoList(String userId){
        // Each listed task triggers its own sub-task query to fill in the count and size.
        List<TaskInfo> taskInfoList = this.asyncTaskRepository.listByUserId(userId);
        taskInfoList.forEach(taskInfo -> {
            Map<String, Object> fileInfo = this.getTaskFileInfo(taskInfo.getTaskId());
            taskInfo.setFileCount((Integer)fileInfo.get("fileCount"));
            taskInfo.setFileSize((Long)fileInfo.get("fileSize"));
        });
        return taskInfoList;
    }
    /**
     * 获取任务的文件大小和数量信息
     *
     * @param taskId 任务ID
     * @return 包含文件大小和数量信息的Map
     */
    public Map<String,Object> getTaskFileInfo(String taskId){
        Map<String,Object> result = new HashMap<>(2);
        List<SubTaskInfoVo> subTaskInfoVos = this.asyncTaskRepository.listSubTask(taskId);
        // Sizes are stored as text and parsed one by one, so "100" and "250" sum to 350. A null or
        // non-numeric size makes Long.parseLong throw NumberFormatException, which fails the whole
        // call.
        if (CollectionUtil.isEmpty(subTaskInfoVos)){
           result.put("fileCount",0);
           result.put("fileSize",0L);
        }else{
           result.put("fileCount",subTaskInfoVos.size());
           result.put("fileSize",subTaskInfoVos.stream().map(SubTaskInfoVo::getFileSize).mapToLong(Long::parseLong).sum());
        }
        return result;
    }

    /**
     * 删除子任务
     *
     * @param subTaskId 子任务ID
     * @param userId 操作用户ID
     * @return true: 删除成功，false: 删除失败
     */
    @Transactional
    public synchronized boolean removeSubTask(String subTaskId, String userId) {

        // 验证子任务存在性和操作权限
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        // Existence and membership are checked before anything is deleted, and both failures
        // produce the same message.
        validateSubTaskAndPermission(task, userId, ActionType.REMOVE_SUB_TASK.name());

        // 清理输入文件信息
        String inputFileId = task.getInputFileId();
        // Records are removed in this order: the input file record, the sub-task, one file record
        // per result version, and finally the version rows.
        fileInfoRepository.removeFileInfo(inputFileId);

        // 删除子任务
        asyncTaskRepository.removeSubTask(subTaskId);

        // 清理文件历史版本
        LambdaQueryWrapper<TaskFileVersion> wrapper = Wrappers.<TaskFileVersion>lambdaQuery()
                .eq(TaskFileVersion::getSubTaskId, subTaskId);

        // The version rows are read first because their file ids are needed to remove the result
        // file records before the rows themselves are deleted.
        List<TaskFileVersion> fileVersions = fileVersionMapper.selectList(wrapper);

        fileVersions.stream().forEach(taskFileVersion -> {
            fileInfoRepository.removeFileInfo(taskFileVersion.getFileId());
        });

        // 删除文件版本记录
        if (CollectionUtil.isNotEmpty(fileVersions))
            fileVersionMapper.delete(Wrappers.<TaskFileVersion>lambdaQuery()
                    .eq(TaskFileVersion::getSubTaskId, subTaskId)
            );


        taskLogService.createTaskLog(task,userId,ActionType.REMOVE_SUB_TASK.name(),"删除子任务成功");
        return true;
    }



    /**
     * 验证子任务和权限
     */
    public void validateSubTaskAndPermission(OFDMarkTask task, String userId, String action) {
        // A missing sub-task and a missing membership produce the same message. checkPermission
        // decides on membership alone, so the action string does not change the result.
        if (Objects.isNull(task) || !checkPermission(task.getTaskId(), userId, action)) {
            throw new RuntimeException("任务不存在或无权限操作");
        }
    }

    /**
     * 校验权限
     *
     * @param taskId 任务ID
     * @param userId 用户ID
     * @return true: 有权限，false: 无权限
     */
    public boolean checkPermission(String taskId, String userId, String action) {
        // 只有任务的用户（创建者及加入任务的用户）可以操作任务
        return taskUserService.count(Wrappers.<TaskUserEntity>lambdaQuery()
                .eq(TaskUserEntity::getTaskId, taskId).eq(TaskUserEntity::getUserId, userId)) > 0;
    }

    /**
     * 更新语义树
     *
     * @param updateSemanticTreeVo 更新语义树请求对象
     * @param userId 操作用户ID
     * @return true: 更新成功，false: 更新失败
     */
    public boolean updateSemanticTreeVo(UpdateSemanticTreeVo updateSemanticTreeVo,String userId){
        String subTaskId = updateSemanticTreeVo.getSubTaskId();
        String semanticTreeId = updateSemanticTreeVo.getSemanticTreeId();
        // Tag name resolution: the request's semanticTreeId wins and is also saved on the
        // sub-task; otherwise the sub-task's stored tree id is used; otherwise the sub-task id
        // itself. A blank request with stored id "t7" gives "t7".
        String semanticTagName  = subTaskId;
        List<Annotation> annotations = updateSemanticTreeVo.getAnnotations();
        Integer docIndex = updateSemanticTreeVo.getDocIndex();
        Integer docVersion = updateSemanticTreeVo.getDocVersion();


        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        if (Objects.isNull(task)){
            throw new RuntimeException("无效的任务文件");
        }
        validateSubTaskAndPermission(task, userId, ActionType.UPDATE_MARK_FILE.name());
        String lastSemanticTreeId = task.getSemanticTreeId();

        if (StrUtil.isNotBlank(semanticTreeId)){
            task.setSemanticTreeId(semanticTreeId);
            semanticTagName = semanticTreeId;
        }else if(StrUtil.isNotBlank(lastSemanticTreeId)){
            semanticTagName = lastSemanticTreeId;
        }

        // 获取当前结果文件ID，如果为空则使用输入文件ID
        String currentResultFileId = task.getCurrentResultFileId();
        // The edit applies to the latest result when one exists and to the original input
        // otherwise, so successive edits build on each other.
        if (StrUtil.isBlank(currentResultFileId)) {
            currentResultFileId = task.getInputFileId();
        }

        FileInfo fileInfo = fileInfoRepository.getFileInfo(currentResultFileId);
        // The edited copy goes to a new temp file and is registered as a new version; a previous
        // result, when there was one, stays available as an older version for resultRollback.
        String tmpFileName = markConfig.getTmpFilePath()+ IdUtil.fastSimpleUUID()+"_update.ofd";
        OfdCustomTagUtil.embedCustomTags(fileInfo.getFileSavePath(),tmpFileName,docIndex,docVersion,semanticTagName,updateSemanticTreeVo.getContent(),annotations);

        // 更新文件ID
        currentResultFileId = createSubTaskResultFile(userId,task.getTaskId(),subTaskId,tmpFileName);
        // 设置子任务状态为完成
        task.setTaskStatus(TaskStatus.COMPLETED.name());
        // Whatever the prior status, including FAILED or CANCELLED, a manual edit leaves the
        // sub-task COMPLETED, which also makes it eligible for batchDownload.
        task.setCurrentResultFileId(currentResultFileId);
        asyncTaskRepository.updateSubTask(task);
        taskLogService.createTaskLog(task,userId,ActionType.UPDATE_MARK_FILE.name(),"更新子任务");

        return true;
    }

    /**
     * 删除任务
     *
     * @param taskId 要删除的任务ID
     * @param userId 操作用户ID
     * @return true: 删除成功，false: 删除失败
     */
    @Transactional
    public boolean removeTask(String taskId,String userId){
        asyncTaskRepository.getTaskById(taskId);
        // Membership in the task is the only gate for deleting it.
        if (!checkPermission(taskId,userId, ActionType.REMOVE_TASK.name())) {
            throw new RuntimeException("没有权限");
        }

        // 删除子任务及关联文件信息
        List<SubTaskInfoVo> subTaskList = asyncTaskRepository.listSubTask(taskId);
        if (CollectionUtils.isNotEmpty(subTaskList)){
            // Each sub-task goes through removeSubTask, repeating the permission check and writing
            // its own log entry. The call is made on this instead of the Spring proxy, so it runs
            // inside removeTask's transaction.
            subTaskList.forEach(e->{
                    this.removeSubTask(e.getSubTaskId(),userId);
            });
        }
        // The main task record is removed only after all of its sub-tasks.
        asyncTaskRepository.removeTask(taskId);
        taskLogService.createTaskLog(taskId,userId,ActionType.REMOVE_TASK.name(),"删除任务成功");


        return true;

    }

    /**
     * 根据用户选择的语义树生成语义树
     * 这个方法逻辑是：将文件存储到/tmp/目录，写入原始文件流
     * @param originFile 原始文件字节数组
     * @param originalFilename 原始文件名
     * @param markContent 标记内容对象，包含语义树等信息
     * @return 处理后的文件字节数组
     */
    public byte[] syncGenerateSemantic(byte[] originFile, String originalFilename, MarkContent markContent) {

        // Runs the whole pipeline synchronously on byte arrays without creating any task,
        // sub-task, file record or version row. The licence steps come before any file is written.
        try {
            // ProcessInit loads the licence library that Process needs first
            new ProcessInit(System.getProperty("user.dir"));
            com.zenrovo.mark.sdk.mark.license.Process.verify(System.getProperty("user.dir"), ProductType.FAST_CONVERT);
            String userSelectSemanticTree = markContent.getSemanticTreeContent();
            Integer openOcr = markContent.getOpenOcr();



            // 1. 文件存储：记录原始文件流写入到/tmp/临时目录
            String extension = FileNameUtil.extName(originalFilename);
            // Both temp names get fresh random ids, and the upload keeps its original extension so
            // parseFile can route it; "a.docx" is written as <id>.docx and converted through
            // "docx2ofd".
            String tmpFilePath = "/tmp/" + File.separator + IdUtil.fastSimpleUUID() + "." + extension;
            String tmpFileStorePath = "/tmp/" + File.separator + IdUtil.fastSimpleUUID() + "_mark.ofd";

            FileUtil.writeBytes(originFile,tmpFilePath);

            // 以语义树内容的MD5值作为语义树路径名
            String semanticTreePathName = MD5.create().digestHex(userSelectSemanticTree);
            // 2.构建语义树(树的节点表示标记字符)
            CustomTagTreeNode node = CustomTagConverter.parseTagTree(userSelectSemanticTree);

            // Questions are built as in processMarkTask, but this path has no exclusion list: null
            // is passed as excludeContent below.
            List<SemanticQuestionVo> questions = buildCustomQuestion(node);
            // 3.处理文件
            process(node, questions, tmpFilePath, tmpFileStorePath, null, openOcr,semanticTreePathName);
            // 上传的临时文件用完即删
            FileUtil.del(tmpFilePath);
            // The output is read into memory and its temp file deleted before returning; a missing
            // output raises an error that the catch below wraps again.
            if (Files.exists(Paths.get(tmpFileStorePath))) {
                // 校验生成结果文件

               byte[] result = FileUtil.readBytes(tmpFileStorePath);
               FileUtil.del(tmpFileStorePath);
               return result;
            } else {
                throw new RuntimeException("生成语义树失败");
            }

        } catch (Exception e) {
            // Every failure is rethrown as a RuntimeException that wraps the original, so the
            // cause chain is kept here, unlike in parseFile.
            log.info("生成语义树失败：e:{}",e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建任务
     *
     * @param createMarkTaskReqVo 创建任务请求对象
     * @param userId 创建用户ID
     * @return 任务ID
     */
    @Transactional
    public String createTask(CreateMarkTaskReqVo createMarkTaskReqVo, String userId){
        // The task id comes from the request rather than being generated here; both create helpers
        // reject an id that already exists.
        String taskId = createMarkTaskReqVo.getTaskId();
        String taskName = createMarkTaskReqVo.getTaskName();
        String type = createMarkTaskReqVo.getType();
        String openOcr = createMarkTaskReqVo.getOpenOcr();
        String ruleType = createMarkTaskReqVo.getRuleType();
        String semanticTreeId = createMarkTaskReqVo.getSemanticTreeId();
        String path = createMarkTaskReqVo.getPath();
        List<CreateMarkTaskReqVo.UserTaskVo> userTaskVoList = createMarkTaskReqVo.getUserTaskVoList();
       //创建任务用户组
        List<TaskUserEntity> userList  = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(userTaskVoList)){
            //校验是否存在重复用户列表或者用户列表是否包含主用户
            Set<String> userIdSet = userTaskVoList.stream()
                    .map(CreateMarkTaskReqVo.UserTaskVo::getUserId)
                    .collect(Collectors.toSet());
            // A set smaller than the list means a repeated user: [u2, u2] gives a set of one
            // against a list of two and is rejected. Listing the creator is rejected too, because
            // the creator is added separately as OWNER; [u2, u3] passes.
            if (userIdSet.size() != userTaskVoList.size() || userIdSet.contains(userId)){
                throw new RuntimeException("用户列表不能重复");
            }
            //非主任务，封装用户列表转userList
            userList = userTaskVoList.stream().map(e -> {
                TaskUserEntity m = new TaskUserEntity();
                m.setTaskId(taskId);
                m.setUserId(e.getUserId());
                m.setRole(e.getRole());
                return m;
            }).collect(Collectors.toList());
        }
        // 主任务创建用户
        TaskUserEntity mainTaskUser = new TaskUserEntity();
        mainTaskUser.setTaskId(taskId);
        mainTaskUser.setUserId(userId);
        mainTaskUser.setRole(RoleType.OWNER.getCode());
        // The creator's OWNER row is appended after any invited users and saved in the same batch.
        userList.add(mainTaskUser);

        // type must be non-null. "1" creates an upload task with no sub-tasks yet; any other value
        // creates a directory-monitoring task whose sub-tasks are created at once by scanning
        // path.
        if (type.equals("1")){
            // 创建上传文件任务
            createUploadFileMainTask(taskId,taskName,userId,type);
        }else{
            // 创建监控路径任务
            createMonitorPathTask(taskId,taskName,userId,type,ruleType
                    ,semanticTreeId,path,openOcr);
        }

        // Membership rows are saved only after task creation, including any directory scan, has
        // completed without an exception.
        taskUserService.saveBatch(userList);
        taskLogService.createTaskLog(taskId,userId,ActionType.CREATE_TASK.name(),"创建任务成功");
        return taskId;
    }

    /**
     * Saves the monitoring task as UN_STARTED with its rule type, tree, path and OCR flag, then
     * creates sub-tasks from the files present in path at this moment.
     */
    private void createMonitorPathTask(String taskId, String taskName, String userId, String type, String ruleType,
                                       String semanticTreeId, String path, String openOcr) {
        //创建主任务
        TaskEntity task = asyncTaskRepository.getTaskById(taskId);
        if (Objects.nonNull(task)){
            throw new RuntimeException("任务已存在");
        }
        task =  new TaskEntity();
        task.setTaskId(taskId);
        task.setTaskName(taskName);
        task.setUserId(userId);
        task.setOpenOcr(openOcr);
        task.setType(type);
        task.setRuleType(ruleType);
        task.setSemanticTreeId(semanticTreeId);
        task.setPath(path);
        task.setTaskStatus(TaskStatus.UN_STARTED.name());
        task.setCreatedAt(LocalDateTime.now());
        asyncTaskRepository.saveTask(task);
        //扫描生成子任务
        scanPathFileAndCreateSubTask(path,ruleType,userId,taskId,semanticTreeId,openOcr);

    }


    /**
     * Lists only the direct entries of path, not subdirectories, and skips anything that is not a
     * regular file. ruleType "1" takes the tree from each file name; any other value applies
     * semanticTreeId to every file, and ruleType must be non-null. An unreadable directory becomes
     * a RuntimeException with the IOException as its cause.
     */
    public void scanPathFileAndCreateSubTask(String path,String ruleType, String userId,String taskId,
                                       String semanticTreeId,String openOcr) {
        //扫描目录中的文件
        try (Stream<Path> paths = Files.list(Paths.get(path))) {
            paths.forEach(filePath -> {
                if (Files.isRegularFile(filePath)) {
                    String fileName = filePath.getFileName().toString();
                    // The size is taken from the source file before it is copied and is later
                    // stored on the sub-task as text.
                    long fileSize = filePath.toFile().length();
                    if (ruleType.equals("1")){//通过文件命名规则制定
                        this.buildSubTaskByFileName(fileName,filePath.toString(),fileSize,userId,taskId
                                ,openOcr);
                    }else{
                        this.buildSubTaskBySemanticTree(fileName,filePath.toString(),fileSize,userId,taskId,semanticTreeId,openOcr);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("扫描目录失败: " + e.getMessage(), e);
        }
    }

    /**
     * A missing tree makes this a silent no-op for the file. Otherwise the file is copied first,
     * and the copy's file id is used to skip creating a second sub-task for the same task and
     * tree; the copy itself happens either way.
     */
    private void buildSubTaskBySemanticTree(String fileName,String path,Long fileSize,
                                            String userId,String taskId,String semanticTreeId,String openOcr){
        //根据语义树id创建子任务
       SemanticTreeEntity semanticTreeEntity = semanticTreeService.getById(semanticTreeId);
       if (Objects.nonNull(semanticTreeEntity)){
           String treeId = semanticTreeEntity.getId();
           //拷贝文件到临时文件
           FileInfo fileInfo  = fileService.copyPathFileToTmpFile(path,taskId,fileName,userId);
           String fileId  = fileInfo.getFileId();
           //判断生成子任务是否存在
           List<SubTaskEntity> subTasks = asyncTaskRepository.getSubTaskByFileId(fileId);
           if (CollectionUtils.isNotEmpty(subTasks)){
               List<SubTaskEntity> subTaskEntities = subTasks.stream().filter(e -> (e.getSemanticTreeId()
                       .equals(treeId) && e.getTaskId().equals(taskId))).collect(Collectors.toList());
               if (CollectionUtils.isNotEmpty(subTaskEntities)){
                   return;
               }
           }
           //创建子任务
           SubTaskEntity subTask = new SubTaskEntity();
           subTask.setSubTaskId(IdUtil.fastSimpleUUID());
           subTask.setTaskId(taskId);
           // openOcr arrives as text and must parse as an integer; null or non-numeric text throws
           // NumberFormatException, which ends the whole directory scan.
           subTask.setOpenOcr(Integer.parseInt(openOcr));
           subTask.setSemanticTreeId(treeId);
           subTask.setInputFileId(fileInfo.getFileId());
           subTask.setLastModifiedUserId(userId);
           subTask.setFileName(fileName);
           subTask.setFileSize(fileSize+"");
           // New sub-tasks start UN_STARTED and are run once startTask is called with their ids,
           // which moves them to PENDING.
           subTask.setTaskStatus(TaskStatus.UN_STARTED.name());
           subTask.setCreatedAt(LocalDateTime.now());
           asyncTaskRepository.saveSubTask(subTask);
       }
    }

    /**
     * The tree name is the text before the first underscore: "contract_v2.ofd" looks up tree
     * "contract", while "report.ofd" has no underscore, yields one piece and is skipped. An
     * unknown tree name is also skipped silently; the rest matches buildSubTaskBySemanticTree.
     */
    private void buildSubTaskByFileName(String fileName, String path, Long fileSize
            , String userId, String taskId, String openOcr) {
        //通过文件名前缀获取语义树id(这里需要按一定的命名规则命名文件)
        List<String> strings = StrUtil.split(fileName, "_");
        if (strings.size()>1){
           String semanticTreeName  = strings.get(0);
            SemanticTreeEntity semanticTreeEntity = semanticTreeService.getSemanticTreeByName(semanticTreeName);
            if (Objects.nonNull(semanticTreeEntity)){
                //获取语义树id
                String semanticTreeId = semanticTreeEntity.getId();
                //拷贝文件到临时文件
                FileInfo fileInfo  = fileService.copyPathFileToTmpFile(path,taskId,fileName,userId);
                String fileId  = fileInfo.getFileId();
                //判断生成子任务是否存在
                List<SubTaskEntity> subTasks = asyncTaskRepository.getSubTaskByFileId(fileId);
                if (CollectionUtils.isNotEmpty(subTasks)){
                    List<SubTaskEntity> subTaskEntities = subTasks.stream().filter(e -> (e.getSemanticTreeId()
                            .equals(semanticTreeId) && e.getTaskId().equals(taskId))).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(subTaskEntities)){
                        return;
                    }
                }
                //创建子任务
                SubTaskEntity subTask = new SubTaskEntity();
                subTask.setSubTaskId(IdUtil.fastSimpleUUID());
                subTask.setTaskId(taskId);
                subTask.setOpenOcr(Integer.parseInt(openOcr));
                subTask.setSemanticTreeId(semanticTreeId);
                subTask.setInputFileId(fileInfo.getFileId());
                subTask.setLastModifiedUserId(userId);
                subTask.setFileName(fileName);
                subTask.setFileSize(fileSize+"");
                subTask.setTaskStatus(TaskStatus.UN_STARTED.name());
                subTask.setCreatedAt(LocalDateTime.now());
                asyncTaskRepository.saveSubTask(subTask);
            }
        }

    }

    /**
     * Upload tasks are saved without OCR, rule, tree or path settings, and this method creates no
     * sub-tasks for them.
     */
    private void createUploadFileMainTask(String taskId, String taskName, String userId, String type) {

        TaskEntity task = asyncTaskRepository.getTaskById(taskId);
        if (Objects.nonNull(task)){
            throw new RuntimeException("任务已存在");
        }
        task =  new TaskEntity();
        task.setTaskId(taskId);
        task.setTaskName(taskName);
        task.setUserId(userId);
        task.setType(type);
        task.setTaskStatus(TaskStatus.UN_STARTED.name());
        task.setCreatedAt(LocalDateTime.now());
        asyncTaskRepository.saveTask(task);



    }

    /**
     * 获取子任务的的历史版本文件
     *
     * @param subTaskId 需要查询的子任务ID
     * @param userId 操作用户ID
     * @return 历史版本文件列表
     */
    public List<TaskFileVersionVo> getSubTaskHistoryVersion(String subTaskId,String userId) {
        // Any member may read the history; the literal "view" is passed as the action label.
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        if (Objects.isNull(task) || !checkPermission(task.getTaskId(),userId,"view")) {
            throw new RuntimeException("任务不存在或无权限操作");
        }
        return fileVersionMapper.getSubTaskHistoryVersion(subTaskId);
    }

    /**
     * 根据历史文件ID回滚子任务结果文件
     * @param taskVersionReqVo 版本回滚请求对象
     * @param userId 操作用户ID
     */
    public void resultRollback(TaskVersionReqVo taskVersionReqVo, String userId) {
        String subTaskId = taskVersionReqVo.getSubTaskId();
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        if (Objects.isNull(task) || !checkPermission(task.getTaskId(),userId, ActionType.ROLLBACK_TASK_HISTORY_VERSION.name())) {
            throw new RuntimeException("任务不存在或无权限操作");
        }
        String fileId = taskVersionReqVo.getFileId();
        LambdaQueryWrapper<TaskFileVersion> fileVersionWrapper = Wrappers.<TaskFileVersion>lambdaQuery()
                .eq(TaskFileVersion::getFileId, fileId)
                .eq(TaskFileVersion::getSubTaskId, subTaskId);


        // The version must belong to this very sub-task, so a file id taken from another
        // sub-task's history is rejected as not existing.
        TaskFileVersion fileVersion = fileVersionMapper.selectOne(fileVersionWrapper);

        if (Objects.isNull(fileVersion)){
            throw new RuntimeException("文件版本不存在");
        }
        // Only the pointer to the current result changes: the status stays as it is and no version
        // row is written, so later edits and re-runs start from the rolled-back file.
        task.setCurrentResultFileId(fileId);
        taskLogService.createTaskLog(task,userId, ActionType.ROLLBACK_TASK_HISTORY_VERSION.name(), "回滚历史文件："+fileId);
        asyncTaskRepository.updateSubTask(task);

    }
    /**
     * 检查指定的文件是否是子任务的历史版本
     * @param subTaskId 子任务ID
     * @param fileId 需要检查的文件ID
     * @return 如果文件是子任务的历史版本则返回true，否则返回false
     */
    public boolean checkHistoryVersionFile(String subTaskId, String fileId) {
        // True when the sub-task and file id pair appears in the version table; no permission
        // check is made here.
        LambdaQueryWrapper<TaskFileVersion> fileVersionWrapper = Wrappers.<TaskFileVersion>lambdaQuery()
                .eq(TaskFileVersion::getSubTaskId, subTaskId)
                .eq(TaskFileVersion::getFileId, fileId);
        TaskFileVersion fileVersion = fileVersionMapper.selectOne(fileVersionWrapper);
        return Objects.nonNull(fileVersion);
    }

    public List<CustomTagVo>  getTaskCustomTags(String subTaskId,String userId,Integer docIndex,Integer docVersion) {
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        if (Objects.isNull(task)) {
            throw new RuntimeException("任务不存在");
        }
        if (!checkPermission(task.getTaskId(),userId, ActionType.PREVIEW_RESULT.name())) {
            throw new RuntimeException("没有权限");
        }

        String lastFileInfoId = task.getCurrentResultFileId();
        // Only null falls back to the input file here; an empty string is passed on unchanged as
        // the file id. The file's suffix is then sent along with the document index and version to
        // read the tag tree.
        if (Objects.isNull(lastFileInfoId)){
            lastFileInfoId = task.getInputFileId();

        }

        FileInfo fileInfo = fileInfoRepository.getFileInfo(lastFileInfoId);

        if (Objects.isNull(fileInfo) || StrUtil.isBlank(fileInfo.getFileSavePath())){
            throw new RuntimeException("文件不存在");
        }
        String fileSavePath = fileInfo.getFileSavePath();

        return  semanticTreeService.getCustomTagTree(fileSavePath,docIndex,docVersion,fileInfo.getSuffix());


    }
    /**
     * 恢复未完成（PENDING或PROCESSING状态）的任务
     */
    public void recoverPendingTasks() {
        log.info("开始恢复未完成的任务...");

        // 1. 查询所有未完成的子任务（状态为PENDING或PROCESSING）
        List<String> statuses = Arrays.asList(TaskStatus.PENDING.name(), TaskStatus.PROCESSING.name());
        // Sub-tasks left PENDING or PROCESSING are rerun; the parent tasks' statuses are not
        // touched.
        List<OFDMarkTask> unfinishedTasks = asyncTaskRepository.findSubTasksByStatus(statuses);

        if (unfinishedTasks.isEmpty()) {
            log.info("没有需要恢复的任务");
            return;
        }

        log.info("发现 {} 个未完成的任务", unfinishedTasks.size());
        int recoveredCount = 0;

        // 2. 遍历每个任务，重新执行
        for (OFDMarkTask subTask : unfinishedTasks) {

            // 2.1 获取语义树
            String semanticTreeId = subTask.getSemanticTreeId();
            SemanticTreeEntity semanticTree = semanticTreeService.getById(semanticTreeId);
            // 无法恢复的子任务记录后跳过，其余任务继续恢复
            if (Objects.isNull(semanticTree)) {
                log.error("恢复任务失败: {} 语义树不存在", subTask.getSubTaskId());
                continue;
            }
            String questionXml = semanticTree.getContent();

            // 2.2 获取输入文件
            String inputFileId = subTask.getInputFileId();
            String lastFileInfoId = subTask.getCurrentResultFileId();
            if (StrUtil.isNotBlank(lastFileInfoId)) {
                // 文件有执行过，那么则基于上一次处理的结果执行
                inputFileId = lastFileInfoId;
            }

            if (StrUtil.isBlank(questionXml)) {
                log.error("恢复任务失败: {} 语义树内容不能为空", subTask.getSubTaskId());
                continue;
            }

            FileInfo fileInfo = fileInfoRepository.getFileInfo(inputFileId);
            if (Objects.isNull(fileInfo) || StrUtil.isBlank(fileInfo.getFileSavePath())) {
                log.error("恢复任务失败: {} 文件不存在", subTask.getSubTaskId());
                continue;
            }

            String fileSavePath = fileInfo.getFileSavePath();
            // 2.3 设置输入路径
            subTask.setQuestionXml(questionXml);
            subTask.setFileInputPath(fileSavePath);
            // Recovered runs are attributed to the fixed operator id "1", which then appears in
            // the log entries, version rows and notifications these runs create. Output path, OCR
            // flag and exclusions are not set here, so processMarkTask uses whatever the returned
            // record holds.
            subTask.setOperationUserId("1");
           
           // 2.4 检查线程池容量，如果可用则重新执行任务
           if (threadPoolMonitor.canAcceptTask()) {
               // processMarkTask runs directly on this thread, one sub-task after another, not on
               // taskExecutor. The capacity check only decides whether to go on, and the first
               // refusal stops recovery of all remaining sub-tasks.
               try {
                   // 处理中的任务重置为待处理状态后重新执行
                   if (TaskStatus.PROCESSING.name().equals(subTask.getTaskStatus())) {
                       subTask.setTaskStatus(TaskStatus.PENDING.name());
                       asyncTaskRepository.updateSubTask(subTask);
                   }
                   
                   processMarkTask(subTask);
                   // The count rises for every run that returned, including runs that
                   // processMarkTask recorded as FAILED; only exceptions thrown before its try
                   // block, such as for a deleted sub-task, are logged here.
                   recoveredCount++;
                   
               } catch (Exception e) {
                   log.error("恢复任务失败: {}", subTask.getSubTaskId(), e);
               }
           } else {
               log.warn("线程池已满，停止恢复剩余任务");
               break;
           }
        }
        log.info("任务恢复完成: 成功恢复 {} 个任务",  recoveredCount);
    }

    /**
     * 导出子任务结果文件中的自定义标记
     *
     * @param subTaskId 子任务ID
     * @param userId 操作用户ID
     * @param ext 文件扩展名
     * @param docIndex 文档索引
     * @param docVersion 文档版本
     * @return 导出的标记文件路径
     */
    public String exportCustomTag(String subTaskId, String userId,String ext,Integer docIndex,Integer docVersion) {
        OFDMarkTask task = asyncTaskRepository.getSubTask(subTaskId);
        // Every status except FAILED and PENDING passes this check, but a current result file is
        // also required below. A null status throws NullPointerException on the first comparison.
        if (Objects.isNull(task) || task.getTaskStatus().equals(TaskStatus.FAILED.name()) || Objects.equals(task.getTaskStatus(),TaskStatus.PENDING.name())) {
            throw new RuntimeException("任务不存在或未完成");
        }
        if (!checkPermission(task.getTaskId(),userId, ActionType.EXPORT_SUBTASK_CUSTOM_TAG.name())) {
            throw new RuntimeException("没有权限");
        }

        String lastFileInfoId = task.getCurrentResultFileId();
        if (StrUtil.isBlank(lastFileInfoId)){
            throw new RuntimeException("任务未完成");
        }

        FileInfo fileInfo = fileInfoRepository.getFileInfo(lastFileInfoId);

        String fileSavePath = fileInfo.getFileSavePath();
        // ext, docIndex and docVersion are passed through unchanged to the export.
        return semanticTreeService.exportCustomTagTree(fileSavePath,docIndex,docVersion,ext);
    }

    
    /**
     * 批量下载任务的结果文件
     * @param taskId 任务ID
     * @return ResponseEntity<Object> 包含zip文件的响应实体
     */
    public ResponseEntity<Object> batchDownload(String taskId) {
        // 1. 验证任务是否存在
        TaskInfo task = asyncTaskRepository.getTask(taskId);
        if (Objects.isNull(task)){
            throw new RuntimeException("任务不存在");
        }
        //2.判断是否存在子任务文件，并且子任务为完成状态
        List<SubTaskInfoVo> subTaskInfoVos = asyncTaskRepository.listSubTask(taskId);

        if (CollectionUtil.isNotEmpty(subTaskInfoVos)){

            // Only COMPLETED sub-tasks are packed, and others are left out silently. A task with
            // no sub-tasks, or none completed, falls through to the 404 response.
            List<SubTaskInfoVo> completedTasks = subTaskInfoVos.stream()
                    .filter(subTaskInfoVo -> subTaskInfoVo.getTaskStatus().equals(TaskStatus.COMPLETED.name()))
                    .collect(Collectors.toList());
            if (!CollectionUtil.isEmpty(completedTasks)){
                File tempZipFile = null;
                try {
                    // 3. 创建ZIP文件
                    tempZipFile = createFilesZip(completedTasks);

                    // 4. 设置响应体
                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
                    // The attachment name is the random zip name chosen by createFilesZip, such as
                    // task-files-<uuid>.zip.
                    headers.setContentDispositionFormData("attachment", tempZipFile.getName());
                    headers.setContentLength(tempZipFile.length());

                    // 读取文件内容到字节数组
                    byte[] fileBytes = Files.readAllBytes(tempZipFile.toPath());

                    log.info("文件下载请求完成: {} 个文件", completedTasks.size());
                    // The whole archive is read into memory before the finally block deletes the
                    // temp zip, so the response no longer depends on the file.
                    return new ResponseEntity<>(fileBytes, headers, HttpStatus.OK);

                } catch (IOException e) {
                    // This also catches the no-files case from createFilesZip, which therefore
                    // answers 500 with that message rather than 404.
                    log.error("文件下载失败", e);
                    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("文件下载失败: " + e.getMessage());
                } finally {
                    deleteTempFile(tempZipFile);
                }
            }
        }
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body("文件下载失败: 未有任务文件生成");
    }
    /**
     * 创建包含所有任务文件的ZIP压缩包
     * @param subTaskInfoVos 子任务列表
     * @return File ZIP文件
     * @throws IOException 创建失败时抛出异常
     */
    public File createFilesZip(List<SubTaskInfoVo> subTaskInfoVos) throws IOException {
        // 创建临时zip文件
        String zipFileName = "task-files-" + UUID.randomUUID() + ".zip";
        // The archive is created in the JVM temp directory under a random name; the caller owns it
        // and must delete it, as batchDownload does.
        Path zipPath = Paths.get(System.getProperty("java.io.tmpdir"), zipFileName);

        try (FileOutputStream fos = new FileOutputStream(zipPath.toFile());
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            int addedFiles = 0;
            for (SubTaskInfoVo task : subTaskInfoVos) {
                Path taskFilePath = getTaskFilePath(task);
                if (Objects.nonNull(taskFilePath) && Files.exists(taskFilePath)) {
                    // Entry names are the sub-task's file name plus ".ofd", so "a.pdf" becomes
                    // "a.pdf.ofd". Two sub-tasks with the same file name give the same entry name,
                    // which ZipOutputStream rejects with a ZipException.
                    addFileToZip(zos, taskFilePath, task.getFileName() + ".ofd");
                    addedFiles++;
                    log.debug("添加文件到压缩包: {}", task.getFileName());
                } else {
                    log.warn("任务文件不存在: {}", task.getSubTaskId());
                }
            }

            // Sub-tasks whose file record or file is missing are skipped with a warning; the
            // archive as a whole fails only when none could be added.
            if (addedFiles == 0) {
                throw new IOException("没有找到可下载的文件");
            }

            log.info("创建压缩包完成: {}, 包含 {} 个文件", zipPath, addedFiles);
        }

        return zipPath.toFile();
    }

    /**
     * 将文件添加到ZIP输出流
     * @param zos ZIP输出流
     * @param filePath 文件路径
     * @param entryName ZIP条目名称
     * @throws IOException 添加失败时抛出异常
     */
    private void addFileToZip(ZipOutputStream zos, Path filePath, String entryName) throws IOException {
        // 创建ZIP条目
        ZipEntry zipEntry = new ZipEntry(entryName);
        // putNextEntry, the copy and closeEntry must run in this order for each file, so one
        // entry's data is finished before the next entry begins.
        zos.putNextEntry(zipEntry);

        // 复制文件内容到ZIP输出流
        Files.copy(filePath, zos);
        zos.closeEntry();
    }

    /**
     * 删除临时文件
     * @param file 要删除的临时文件
     */
    public void deleteTempFile(File file) {
        // A null or already missing file is ignored, and deletion errors are only logged, so this
        // never throws out of the caller's finally block.
        if (file != null && file.exists()) {
            try {
                Files.delete(file.toPath());
                log.debug("删除临时文件: {}", file.getName());
            } catch (IOException e) {
                log.warn("删除临时文件失败: {}", file.getName(), e);
            }
        }
    }

    /**
     * 获取任务文件的路径
     * @param task 任务对象
     * @return Path 文件路径，如果文件信息不存在返回null
     */
    private Path getTaskFilePath(SubTaskInfoVo task) {
        // 根据当前结果文件ID获取文件路径
        String fileId = task.getCurrentResultFileId();
        // Resolves the current result id through fileService rather than fileInfoRepository. A
        // sub-task whose record cannot be resolved yields null and is skipped by createFilesZip.
        FileInfo fileInfo = fileService.getFileInfo(fileId);
        if (Objects.nonNull(fileInfo)){
            return Paths.get(fileInfo.getFileSavePath());
        }
        return null;
    }


    /**
     * 更新主任务基本信息
     * 
     * 该方法更新任务的基本信息和用户权限组
     * 具体实现包括：
     * 1. 更新任务基本信息（任务名称、类型、OCR开关、规则类型、语义树、监控路径）
     * 2. 更新用户角色：批量保存用户列表
     * 3. 重新授权主任务用户为所有者：新增主任务用户,角色设为所有者
     * 4. 执行成功：
     *    - 调用taskLogService.createTaskLog创建任务日志
     *    - 返回任务ID
     * @param markTaskRequestVo 任务创建请求对象
     * @param userId 操作用户ID
     * @return 任务ID
     */
    @Transactional
    public String updateMainTaskBaseInfo(CreateMarkTaskReqVo markTaskRequestVo, String userId) {
        String taskId = markTaskRequestVo.getTaskId();
        if (StrUtil.isBlank(taskId)) {
            throw new RuntimeException("任务ID不能为空");
        }
        
        TaskEntity task = asyncTaskRepository.getTaskById(taskId);

        if (Objects.isNull(task)) {
            throw new RuntimeException("任务不存在");
        }
        
        // 更新任务基本信息（根据请求参数更新，空值不更新）
        if (StrUtil.isNotBlank(markTaskRequestVo.getTaskName())) {
            // Partial update: each blank field in the request keeps its stored value, so a field
            // can be changed but not cleared through this method.
            task.setTaskName(markTaskRequestVo.getTaskName());
        }
        if (StrUtil.isNotBlank(markTaskRequestVo.getType())) {
            task.setType(markTaskRequestVo.getType());
        }
        if (StrUtil.isNotBlank(markTaskRequestVo.getOpenOcr())) {
            task.setOpenOcr(markTaskRequestVo.getOpenOcr());
        }
        if (StrUtil.isNotBlank(markTaskRequestVo.getRuleType())) {
            task.setRuleType(markTaskRequestVo.getRuleType());
        }
        if (StrUtil.isNotBlank(markTaskRequestVo.getSemanticTreeId())) {
            task.setSemanticTreeId(markTaskRequestVo.getSemanticTreeId());
        }
        if (StrUtil.isNotBlank(markTaskRequestVo.getPath())) {
            task.setPath(markTaskRequestVo.getPath());
        }
        
        asyncTaskRepository.updateTask(task);
        
        // 更新权限组：删除原有用户，重新添加
        List<CreateMarkTaskReqVo.UserTaskVo> userTaskVoList = markTaskRequestVo.getUserTaskVoList();
        // A null list leaves membership untouched, while an empty list removes every member and
        // re-adds only the owner.
        if (userTaskVoList != null) {
            // 删除原有用户组
            taskUserService.remove(Wrappers.<TaskUserEntity>lambdaQuery()
                    .eq(TaskUserEntity::getTaskId, taskId));
            
            // 构建新的用户组
            List<TaskUserEntity> userList = new ArrayList<>();
            
            // 主任务拥有者
            TaskUserEntity mainTaskUser = new TaskUserEntity();
            mainTaskUser.setTaskId(taskId);
            // The owner is the task's stored creator, not the caller, so an update made by another
            // member keeps the creator as OWNER.
            mainTaskUser.setUserId(task.getUserId());
            mainTaskUser.setRole(RoleType.OWNER.getCode());
            userList.add(mainTaskUser);
            
            // 其他用户
            if (CollectionUtil.isNotEmpty(userTaskVoList)) {
                Set<String> userIdSet = new HashSet<>();
                userIdSet.add(task.getUserId());
                
                for (CreateMarkTaskReqVo.UserTaskVo userTaskVo : userTaskVoList) {
                    // Repeated users and the creator are skipped silently, with the first
                    // occurrence winning: owner u1 with [u2, u1, u2] saves u1 as OWNER and u2
                    // once. createTask, by contrast, rejects such a list.
                    if (!userIdSet.contains(userTaskVo.getUserId())) {
                        TaskUserEntity taskUser = new TaskUserEntity();
                        taskUser.setTaskId(taskId);
                        taskUser.setUserId(userTaskVo.getUserId());
                        taskUser.setRole(userTaskVo.getRole());
                        userList.add(taskUser);
                        userIdSet.add(userTaskVo.getUserId());
                    }
                }
            }
            
            taskUserService.saveBatch(userList);
        }
        
        // 4. 创建任务日志
        taskLogService.createTaskLog(taskId, userId, ActionType.CREATE_TASK.name(), "更新任务基本信息成功");

        return taskId;
    }

}
