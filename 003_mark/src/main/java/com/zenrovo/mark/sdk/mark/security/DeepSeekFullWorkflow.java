/*
 * Sends a fixed extraction prompt to a chat-completions HTTP endpoint and prints the model's reply
 * as text. The prompt holds a numbered-line document, a list of concepts to find, and the required
 * JSON-array output format. main makes one request through sendApiRequest, then handleResponse
 * parses the reply, throws on an "error" member, prints token usage and returns the message
 * content. When finish_reason is "length", handleTruncatedResponse re-sends the whole prompt plus
 * the tail of the text gathered so far, appending each continuation until the model stops for
 * another reason or MAX_CONTINUATIONS rounds have run. There is no shared mutable state: every
 * value is a static constant, and each request opens and closes its own HTTP client.
 */
package com.zenrovo.mark.sdk.mark.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * DeepSeek API 完整工作流 (Java版)
 * 功能：发送请求 → 处理JSON → 处理截断 → 输出结果
 */
public class DeepSeekFullWorkflow {

    // API配置
    /**
     * The system property deepseek.url points a run at another server, such as the LLM stand-in.
     */
    private static final String API_URL = System.getProperty("deepseek.url", "http://203.0.113.235:8080/api/chat/completions");
    /**
     * Sent as a Bearer token in the Authorization header of every request, the initial one and
     * each continuation alike.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * With 5 continuations allowed, a run makes at most 6 API calls: the initial request plus up
     * to 5 continuation requests.
     */
    private static final int MAX_CONTINUATIONS = 5;               // 续写最大次数

    // 用户输入模板
    private static final String USER_PROMPT_TEMPLATE = "你是一个专业的信息提取助手。请严格遵循以下规则。你将从如下格式的结构化文本中，识别指定的语义概念，并输出它们在原始文本中的位置和内容。\n" +
            "\n" +
            "## 文本格式说明：\n" +
            "- 文本由多个行组成，格式为：\"行号:文字内容\"\n" +
            "- 你需要将所有行连成一体来看总体内容来分析其中的语义概念\n" +
            "\n" +
            "例如：\"1:你好 2:今天天气真好\"分别代表第一行的文字是“你好“，第二行的文字是”今天天气真好“\n" +
            "\n" +
            "## 文本\n" +
            "1:入院记录\n" +
            "2:姓名：张小红性别：女性年龄：34岁科室：妇科住院床号：08档案号：12345678\n" +
            "3:姓名：张小红职业：不便分类的\n" +
            "4:性别：女性工作单位：深圳市示例科技有限公司\n" +
            "5:年龄：34岁住址：广东省深圳市龙华区龙华街道@示例新村100\n" +
            "6:栋101\n" +
            "7:婚姻：已婚供史者：患者及家属可靠\n" +
            "8:出生地：高要市入院时间：2024-02-0818:37:52\n" +
            "9:民族：汉族记录时间：2024-02-0818:45:43\n" +
            "10:主诉：停经25+6周，腹部紧缩感2天，发现宫颈管缩短1天。\n" +
            "11:现病史：患者平素月经规则，孕期周期为2月，2023-08-30于北大深圳医院移植鲜胚2枚，移植后\n" +
            "12:半月复查HCG为阳性，自诉有轻微恶心呕吐早孕反应，孕早期无发热，无毒物及疫水接触史，孕中期\n" +
            "13:检查NT未见明显异常，2024-01-1216:2820-24周II级彩超筛查-有生育险(省免):宫内单活胎，胎\n" +
            "14:儿超声测值评估约孕21W+1d大小，请结合临床。胎儿BPD（-1.8SD）及HC（-1.7SD）小，建议产前门\n" +
            "15:诊咨询及复查。胎盘O级。羊水量正常范围。02-08于深圳市北大深圳医院产前诊断门诊就诊，复查\n" +
            "16:超声提示：宫内单活胎，相当于25周6天大小，羊水量正常范围，胎盘成熟度0级，宫颈管长约\n" +
            "17:15mm，建议住院治疗，患者自诉2天前饱食或憋尿后有下腹紧缩感，小便、大便后缓解，自诉无腹\n" +
            "18:痛、阴道流血、流液不适，无发热、头晕、头痛不适，门诊拟诊“先兆流产”收住院进一步治疗。\n" +
            "19:妊娠食欲可，孕期体重增加11Kg，尿频，大便正常。\n" +
            "20:既往史：既往发现地中海贫血8年，无高血压病、冠心病、糖尿病、脑血管意外，肝肾功能不\n" +
            "21:全、消化性溃疡等慢性病史。无肝炎、伤寒、结核等传染病史，无重大外伤史及无手术，无组织、\n" +
            "22:器官自发性或轻微创伤后出血史，无结缔组织病和肿瘤病史，无输血史，预防接种史不详，无食物\n" +
            "23:及药物过敏史。\n" +
            "24:个人史：高要市出生长大，患者长期居住深圳市，无疫区接触史、无疫水接触史、无新冠流行病\n" +
            "25:学史；无吸烟、无饮酒、无精神、麻醉药品及毒品嗜好；无工业毒物、无粉尘、无放射性物质接触\n" +
            "26:史。无淋病、无尖锐湿疣、无梅毒等性病史。\n" +
            "27:婚育史：已婚，25岁结婚，丈夫体健。孕3产1，足月顺产1次，2022年因右侧输卵管妊娠行药物\n" +
            "28:治疗，现有1子0女，末次妊娠时间：2022年，末次分娩时间：2016年，避孕措施：无。\n" +
            "29:月经史：初潮年龄13岁，月经规律，4-5/60天，末次月经2023年8月10日，经量中等，有血块，\n" +
            "30:无痛经，白带正常，中，无异味。\n" +
            "31:家族史：家族中无相关疾病记载，无传染病及遗传病等病史，无出血性及溶血性等血液系统遗传\n" +
            "32:性疾病。\n" +
            "33:体格检查\n" +
            "34:体温：36.5℃脉搏：85次/分呼吸：20次/分血压：109/75mmHg体重：59kg身高：155cm\n" +
            "35:一般情况：发育正常，营养良好，神志清楚，无病容，表情自如，自主体位，正常步态，检查合\n" +
            "36:作。\n" +
            "37:皮肤黏膜：色泽正常，无皮疹，皮下无出血，毛发分布正常，弹性正常，无水肿，无肝掌，无蜘\n" +
            "38:蛛痣。\n" +
            "39:淋巴结：全身浅表淋巴结未触及肿大。\n" +
            "40:头部：头颅正常，头颅无畸形，无凹陷，无压痛，无包块。\n" +
            "41:眼：眉毛无稀疏，眼睑正常，结膜正常，眼球正常，无震颤，无运动障碍，巩膜无黄染，双侧\n" +
            "42:瞳孔圆，直径约3mm，对光反射灵敏。\n" +
            "43:耳：耳廓正常，无耳前瘘管，双侧外耳道无分泌物，乳突无压痛，双侧无听力粗试障碍。\n" +
            "44:鼻：鼻外形正常，无鼻翼扇动，无出血，鼻窦无压痛。\n" +
            "45:口腔：口唇红润，黏膜正常。伸舌无震颤，居中。齿龈正常，齿列齐，双侧扁桃体无肿大，无脓\n" +
            "46:入院记录\n" +
            "47:姓名：张小红性别：女性年龄：34岁科室：妇科住院床号：08档案号：12345678\n" +
            "48:性分泌物，声音正常。\n" +
            "49:颈部：无抵抗感，双侧颈动脉搏动正常，颈静脉正常，气管居中，肝颈静脉回流征阴性，甲状腺\n" +
            "50:正常，对称。\n" +
            "51:胸部：胸廓对称，无膨隆，无凹陷，心前区无膨隆，胸骨无压痛，乳房正常，左右对称，无包\n" +
            "52:块，无压痛，无乳头分泌物。\n" +
            "53:肺部：双侧呼吸运动一致，肋间隙正常，双侧语颤对称，无胸膜摩擦感，无皮下捻发感，双侧叩\n" +
            "54:诊正常，呼吸规整，双侧呼吸音正常，双侧未闻及啰音，呼吸无延长，双侧语音传导正常。\n" +
            "55:心脏：心尖搏动正常，心前区无隆起，心尖搏动正常，无震颤，无心包摩擦感，心脏心浊音界正\n" +
            "56:常，心率：85次/分，心律规整，无额外心音，各瓣膜听诊区未闻及病理性杂音，无心包摩擦音，周\n" +
            "57:围血管无异常，无脉搏短拙，无奇脉，无交替脉。\n" +
            "58:腹部：腹部平坦，无胃型，无蠕动波，腹式呼吸存在，脐正常，无腹壁静脉曲张，无手术疤痕。\n" +
            "59:腹柔软，全腹无压痛，全腹无反跳痛，无振水声，无液波震颤，全腹未触及包块，肝未触及，胆囊\n" +
            "60:未触及，Murphy征阴性，脾未触及，肾脏未触及，双侧无压痛。肝浊音界存在，肾区无叩痛，移动\n" +
            "61:性浊音阴性。肠鸣音正常，无气过水声，无血管杂音。\n" +
            "62:直肠肛门：未查。\n" +
            "63:外生殖器：未查。\n" +
            "64:脊柱四肢：脊柱正常，棘突无压痛及叩痛，脊柱活动度正常。四肢无畸形，四肢活动度正常，无\n" +
            "65:关节红肿、关节肿胀、关节强直，无肌肉压痛，无肌肉萎缩，无双下肢静脉曲张，无杵状指（\n" +
            "66:趾）。\n" +
            "67:神经系统检查：腹壁反射正常，四肢肌张力正常，四肢肌力V级，肱二头肌反射正常，双侧膝腱反\n" +
            "68:射正常，双侧跟腱反射正常。双侧Babinski征阴性，双侧Oppenheim征阴性，双侧Gordon征阴性，双\n" +
            "69:侧Hoffmann征阴性。无颈强直，Kernig征阴性，双侧Brudzinski征阴性。\n" +
            "70:专科检查：外阴发育正常，阴道通畅，可见大量白色粘稠分泌物，宫颈口未开放，宫颈光滑，子\n" +
            "71:宫增大如孕6+月，未触及宫缩，阴道PH试纸未变色。\n" +
            "72:辅助检查\n" +
            "73:2024-01-1216:2820-24周II级彩超筛查-有生育险(省免):宫内单活胎，胎儿超声测值评估约孕\n" +
            "74:21W+1d大小，请结合临床。胎儿BPD（-1.8SD）及HC（-1.7SD）小，建议产前门诊咨询及复查。胎\n" +
            "75:盘O级。羊水量正常范围。02-08于深圳市北大深圳医院产前诊断门诊就诊，复查超声提示：宫内\n" +
            "76:单活胎，相当于25周6天大小，羊水量正常范围，胎盘成熟度0级，宫颈管长约15mm。2024-02\n" +
            "77:-0612:15，二小时葡萄糖:8.31mmol/L，2024-02-0610:46，一小时葡萄糖:10.58mmol/L\n" +
            "78:，2024-02-0610:11，*葡萄糖:4.80mmol/L。\n" +
            "79:初步诊断：\n" +
            "80:1、先兆流产；2、体外受精胚胎移植术后；3、\n" +
            "81:妊娠期糖尿病；4、地中海贫血\n" +
            "82:上级医师签名：医师签名：王明\n" +
            "83:日期：2024年2月8日\n" +
            "84:修正诊断：\n" +
            "85:1、先兆流产；2、体外受精胚胎移植术后；3、妊娠期糖尿病；4、贫血；5、妊娠合并念珠菌性阴\n" +
            "86:道炎\n" +
            "87:上级医师签名：医师签名：王明\n" +
            "88:日期：2024年2月8日\n" +
            "## 提取目标：\n" +
            "请识别与以下“语义概念”相关的文字短语\n" +
            "- 住院号\n" +
            "- 病区名称\n" +
            "- 科室名称\n" +
            "- 病房号\n" +
            "- 病床号\n" +
            "- 患者姓名\n" +
            "- 性别代码\n" +
            "- 年龄-岁\n" +
            "- 年龄-月\n" +
            "- 民族\n" +
            "- 婚姻状况代码\n" +
            "- 地址-省-自治区-直辖市\n" +
            "- 地址-市-地区-州\n" +
            "- 地址-县-区\n" +
            "- 地址-乡-镇-街道办事处\n" +
            "- 地址-村-街-路-弄等\n" +
            "- 地址-门牌号码\n" +
            "- 职业类别代码\n" +
            "- 入院日期时间\n" +
            "- 病史陈述者姓名\n" +
            "- 陈述者与患者的关系代码\n" +
            "- 陈述内容可靠标志\n" +
            "- 主诉\n" +
            "- 现病史\n" +
            "- 一般健康状况标志\n" +
            "- 疾病史-含外伤\n" +
            "- 患者传染性标志\n" +
            "- 传染病史\n" +
            "- 预防接种史\n" +
            "- 手术史\n" +
            "- 输血史\n" +
            "- 过敏史\n" +
            "- 个人史\n" +
            "- 婚育史\n" +
            "- 月经史\n" +
            "- 家族史\n" +
            "- 体格检查-体温\n" +
            "- 体格检查-脉率-次-min\n" +
            "- 体格检查-呼吸频率-次-min\n" +
            "- 体格检查-收缩压-mmHg\n" +
            "- 体格检查-舒张压-mmHg\n" +
            "- 体格检查-身高-cm\n" +
            "- 体格检查-体重-kg\n" +
            "- 体格检查-一般状况检查结果\n" +
            "- 体格检查-皮肤和黏膜检查结果\n" +
            "- 体格检查-全身浅表淋巴结检查结果\n" +
            "- 体格检查-头部及其器官检查结果\n" +
            "- 体格检查-颈部检查结果\n" +
            "- 体格检查-胸部检查结果\n" +
            "- 体格检查-腹部检查结果\n" +
            "- 体格检查-肛门指诊检查结果描述\n" +
            "- 体格检查-外生殖器检查结果\n" +
            "- 体格检查-脊柱检查结果\n" +
            "- 体格检查-四肢检查结果\n" +
            "- 体格检查-神经系统检查结果\n" +
            "- 专科情况\n" +
            "- 辅助检查结果\n" +
            "- 中医-四诊-观察结果\n" +
            "- 治则治法\n" +
            "- 初步诊断-西医诊断名称\n" +
            "- 初步诊断-西医诊断编码\n" +
            "- 初步诊断-中医病名名称\n" +
            "- 初步诊断-中医病名代码\n" +
            "- 初步诊断-中医证候名称\n" +
            "- 初步诊断-中医证候代码\n" +
            "- 初步诊断日期\n" +
            "- 修正诊断-西医诊断名称\n" +
            "- 修正诊断-西医诊断编码\n" +
            "- 修正诊断-中医病名名称\n" +
            "- 修正诊断-中医病名代码\n" +
            "- 修正诊断-中医证候名称\n" +
            "- 修正诊断-中医证候代码\n" +
            "- 修正诊断日期\n" +
            "- 确定诊断-西医诊断名称\n" +
            "- 确定诊断-西医诊断编码\n" +
            "- 确定诊断-中医病名名称\n" +
            "- 确定诊断-中医病名代码\n" +
            "- 确定诊断-中医证侯名称\n" +
            "- 确定诊断-中医证候代码\n" +
            "- 确定诊断日期\n" +
            "- 补充诊断名称\n" +
            "- 补充诊断编码\n" +
            "- 补充诊断日期\n" +
            "- 人院诊断顺位\n" +
            "- 接诊医师签名\n" +
            "- 住院医师签名\n" +
            "- 主治医师签名\n" +
            "- 主任医师签名\n" +
            "- 年龄-岁\n" +
            "- 年龄-月\n" +
            "- 民族\n" +
            "- 婚姻状况代码\n" +
            "- 地址-省-自治区-直辖市\n" +
            "- 地址-市-地区-州\n" +
            "- 地址-县-区\n" +
            "- 地址-乡-镇-街道办事处\n" +
            "- 地址-村-街-路-弄等\n" +
            "- 地址-门牌号码\n" +
            "- 职业类别代码\n" +
            "- 病史陈述者姓名\n" +
            "- 陈述者与患者的关系代码\n" +
            "- 陈述内容可靠标志\n" +
            "- 人院日期时间\n" +
            "- 出院日期时间\n" +
            "- 主诉\n" +
            "- 现病史\n" +
            "- 人院情况\n" +
            "- 症状名称\n" +
            "- 症状描述\n" +
            "- 中医-四诊-观察结果\n" +
            "- 治则治法\n" +
            "- 入院诊断-西医诊断名称\n" +
            "- 人院诊断-西医诊断编码\n" +
            "- 人院诊断-中医病名名称\n" +
            "- 人院诊断-中医病名代码\n" +
            "- 人院诊断-中医证侯名称\n" +
            "- 人院诊断-中医证候代码\n" +
            "- 诊疗过程描述\n" +
            "- 出院情况\n" +
            "- 出院诊断-西医诊断名称\n" +
            "- 出院诊断-西医诊断编码\n" +
            "- 出院诊断-中医病名名称\n" +
            "- 出院诊断-中医病名代码\n" +
            "- 出院诊断-中医证候名称\n" +
            "- 出院诊断-中医证候代码\n" +
            "- 出院医嘱\n" +
            "- 出院医嘱开立人签名\n" +
            "- 出院医嘱开立日期时间\n" +
            "- 接诊医师签名\n" +
            "- 住院医师签名\n" +
            "- 主治医师签名\n" +
            "- 主任医师签名\n" +
            "- 住院号\n" +
            "- 患者姓名\n" +
            "- 性别代码\n" +
            "- 年龄-岁\n" +
            "- 年龄-月\n" +
            "- 民族\n" +
            "- 婚姻状况代码\n" +
            "- 地址-省-自治区-直辖市\n" +
            "- 地址-市-地区-州\n" +
            "- 地址-县-区\n" +
            "- 地址-乡-镇-街道办事处\n" +
            "- 地址-村-街-路-弄等\n" +
            "- 地址-门牌号码\n" +
            "- 职业类别代码\n" +
            "- 病史陈述者姓名\n" +
            "- 陈述者与患者的关系代码\n" +
            "- 陈述内容可靠标志\n" +
            "- 入院日期时间\n" +
            "- 死亡日期时间\n" +
            "- 入院情况\n" +
            "- 中医-四诊-观察结果\n" +
            "- 治则治法\n" +
            "- 入院诊断-西医诊断名称\n" +
            "- 入院诊断-西医诊断编码\n" +
            "- 入院诊断-中医病名名称\n" +
            "- 入院诊断-中医病名代码\n" +
            "- 入院诊断-中医证候名称\n" +
            "- 入院诊断-中医证候代码\n" +
            "- 诊疗过程描述\n" +
            "- 死亡原因\n" +
            "- 死亡诊断-西医诊断名称\n" +
            "- 死亡诊断-西医诊断编码\n" +
            "- 死亡诊断-中医病名名称\n" +
            "- 死亡诊断-中医病名代码\n" +
            "- 死亡诊断-中医证候名称\n" +
            "- 死亡诊断-中医证候代码\n" +
            "- 接诊医师签名\n" +
            "- 住院医师签名\n" +
            "- 主治医师签名\n" +
            "- 主任医师签名\n\n" +
            "## 提取要求：\n" +
            "1. 精确输出每个匹配概念的：概念名、行号、此行内的起始索引、此行内结束索引、原始内容。\n" +
            "2. 最小单位为行号，如果有跨行的情况下，分别使用不同行号标出，并分别标出匹配的内容在行内的准确索引的位置。\n" +
            "3. 如果有多个匹配项，请逐一输出，不要合并。\n" +
            "4. 使用下方格式输出结果。\n" +
            "5. 必须保留原文中的空格、标点和大小写\n" +
            "6. 仅返回要求的json文本，不要额外解释。\n" +
            "\n" +
            "## 输出格式（JSON 数组）：\n" +
            "```json\n" +
            "[\n" +
            "  {\n" +
            "    \"concept\": \"概念名称\",\n" +
            "    \"line\": \"行号\",\n" +
            "    \"start_index\": \"起始索引\",\n" +
            "    \"end_index\": \"结束索引\",\n" +
            "    \"content\": \"提取内容\"\n" +
            "  }\n" +
            "]";

    /**
     * The template is used unchanged as the whole user message. Any exception from parsing, HTTP
     * or continuation ends in the single catch below, so nothing is printed as a result on
     * failure.
     */
    public static void main(String[] args) {
        String documentText = USER_PROMPT_TEMPLATE;
        try {
            System.out.println("发送初始请求...");
            // This system message differs from the one used for continuation requests in
            // handleTruncatedResponse.
            String apiResponse = sendApiRequest(
                    "你是一个高精度的信息提取助手,请确保提取到的语义准确无误", documentText);

            System.out.println("处理响应...");
            // This may issue further HTTP requests when the first reply was cut off, so it can
            // take several round trips before returning.
            String result = handleResponse(apiResponse);

            System.out.println("\n=== 完整提取结果 ===");
            System.out.println(result);

        } catch (Exception e) {
            // Exceptions without a message, such as a NullPointerException from a missing JSON
            // member, print "null" here, so the stack trace below is the useful part.
            System.err.println("流程出错: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 智能响应处理器
     */
    public static String handleResponse(String apiResponse) throws Exception {
        // Gson throws JsonSyntaxException if the body is not valid JSON, and getAsJsonObject
        // throws IllegalStateException if the top level is an array or a primitive.
        JsonObject root = JsonParser.parseString(apiResponse).getAsJsonObject();
        // 检查API错误
        if (root.has("error")) {
            // The error member must be an object with a string "message"; any other shape makes
            // this line throw instead of producing the API error text.
            String errorMsg = root.getAsJsonObject("error").get("message").getAsString();
            throw new Exception("API返回错误: " + errorMsg);
        }

        // Only the first choice is read. An empty choices array throws IndexOutOfBoundsException,
        // and a missing one makes getAsJsonArray return null and the call fail.
        JsonObject choice = root.getAsJsonArray("choices").get(0).getAsJsonObject();
        // A missing finish_reason makes get return null, and the getAsString call then throws
        // NullPointerException.
        String finishReason = choice.get("finish_reason").getAsString();
        String content = choice.getAsJsonObject("message").get("content").getAsString();

        // 打印Token统计
        JsonObject usage = root.getAsJsonObject("usage");
        // The usage object and its three counts are required, so a reply without them fails here,
        // before the truncation check is reached.
        System.out.printf("Token使用: 输入=%d, 输出=%d, 总计=%d\n",
                usage.get("prompt_tokens").getAsInt(),
                usage.get("completion_tokens").getAsInt(),
                usage.get("total_tokens").getAsInt());

        // 自动处理截断
        if ("length".equals(finishReason)) {
            // "length" is the finish reason reported when the max_tokens limit set in
            // sendApiRequest cut the reply short.
            System.out.println("检测到响应截断，启动续写流程...");
            // The raw response string is passed on and parsed again inside, where its content
            // becomes the start of the accumulated text.
            return handleTruncatedResponse(apiResponse);
        }

        // Any other finish reason returns the content exactly as the model wrote it, with no JSON
        // validation.
        return content;
    }

    /**
     * 处理截断响应
     */
    private static String handleTruncatedResponse(String jsonResponse) throws Exception {
        // 初始化内容
        JsonObject root = JsonParser.parseString(jsonResponse).getAsJsonObject();
        // This reads the same path as handleResponse and has already succeeded there, so it is
        // expected not to throw here.
        String initialContent = root.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();

        StringBuilder fullContent = new StringBuilder(initialContent);
        // Seeding with "length" makes the loop run at least once, matching the fact that this
        // method is only reached after a truncated first reply.
        String finishReason = "length"; // 初始设为需要续写
        int continueCount = 0;

        // The loop ends either when a continuation finishes for a reason other than "length" or
        // after MAX_CONTINUATIONS requests, whichever comes first.
        while (continueCount < MAX_CONTINUATIONS && "length".equals(finishReason)) {
            // 获取末尾最多300字符作为上下文
            int contextLength = Math.min(300, fullContent.length() / 2);
            // This takes the last contextLength characters; the start index is never negative
            // because contextLength is at most half the length.
            String contextSnippet = fullContent.substring(fullContent.length() - contextLength);

            // 构建续写请求：带上原任务与文档，以及已输出回答的末尾
            String contPrompt = USER_PROMPT_TEMPLATE + "\n\n## 已输出的回答（末尾）：\n" + contextSnippet
                    + "\n\n继续完成之前的回答，确保JSON格式完整：\n";

            // The counter is still zero-based here, so the first continuation prints as 1/5.
            System.out.printf("发送续写请求 %d/%d...\n", continueCount + 1, MAX_CONTINUATIONS);
            // Each continuation is a fresh request containing the full original prompt, so its
            // input token count is at least that of the initial call.
            String contResponse = sendApiRequest(
                    "你正在续写之前的回答，请保持JSON结构完整", contPrompt);

            // Continuation replies are read straight for their first choice without the "error"
            // check that handleResponse does, so an error reply fails on the missing choices.
            JsonObject contJson = JsonParser.parseString(contResponse).getAsJsonObject();
            JsonObject contChoice = contJson.getAsJsonArray("choices").get(0).getAsJsonObject();
            String contContent = contChoice.getAsJsonObject("message").get("content").getAsString();

            // 合并内容
            fullContent.append(contContent);
            // Only the latest continuation's finish reason decides whether another round is sent.
            finishReason = contChoice.get("finish_reason").getAsString();
            // Incremented after the request, so once the fifth continuation completes, the loop
            // condition fails even if that reply was still cut off.
            continueCount++;

            // 打印续写统计
            JsonObject contUsage = contJson.getAsJsonObject("usage");
            // This prints total_tokens for this one response only; the values are not summed
            // across rounds.
            System.out.printf("续写 %d/%d 完成: 新增 %d 字符, 累计Token: %d\n",
                    continueCount, MAX_CONTINUATIONS, contContent.length(),
                    contUsage.get("total_tokens").getAsInt());
        }

        // The accumulated text is returned even when the last round still ended with "length", so
        // the result may be incomplete.
        return fullContent.toString();
    }

    /**
     * 发送API请求
     */
    public static String sendApiRequest(String systemMessage, String userMessage) throws Exception {
        // try-with-resources closes the client when the method returns, so the body is read inside
        // this block and no connection is reused between calls.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(API_URL);
            post.setHeader("Authorization", "Bearer " + API_KEY);
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");


            // The max_tokens value of 8192 caps each reply, and reaching it is what yields
            // finish_reason "length" and triggers continuation. The low temperature of 0.1 keeps
            // output close to deterministic.
            JsonObject payload = new JsonObject();
            payload.addProperty("model", "deepseek-r1:14b-qwen-distill-q4_K_M");
            payload.addProperty("max_tokens", 8192);
            payload.addProperty("temperature", 0.1);

            // The system message always precedes the user message, in that fixed order.
            JsonArray messages = new JsonArray();
            messages.add(createMessage("system", systemMessage));
            messages.add(createMessage("user", userMessage));
            payload.add("messages", messages);

            // The entity is encoded as UTF-8 so the Chinese prompt text reaches the server intact;
            // the Content-Type header above does not name a charset.
            post.setEntity(new StringEntity(payload.toString(), "UTF-8"));

            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than exactly 200, including other 2xx codes, throws without reading
            // the response body.
            if (statusCode != 200) {
                throw new Exception("HTTP错误: " + statusCode);
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new Exception("API返回空响应");
            }

            // The body is decoded as UTF-8 and returned as a raw string; callers do all JSON
            // parsing.
            return EntityUtils.toString(entity, "UTF-8");
        }
    }

    // 创建消息对象
    private static JsonObject createMessage(String role, String content) {
        // This builds one chat message object of the form {"role": role, "content": content}, as
        // expected in the messages array.
        JsonObject msg = new JsonObject();
        msg.addProperty("role", role);
        msg.addProperty("content", content);
        return msg;
    }

    // 检查JSON完整性
    private static boolean isJsonComplete(String json) {
        // This returns true as soon as the text parses as a JSON object. Text that parses to an
        // array or a primitive makes getAsJsonObject throw IllegalStateException, which this catch
        // does not handle.
        try {
            JsonParser.parseString(json).getAsJsonObject();
            return true;
        } catch (JsonSyntaxException e) {
            // 解析失败时检查必须字段
            String[] requiredFields = {
                    "\"份号\"", "\"密级\"",
                    "\"保密期限\"", "\"发文机关\"",
                    "\"发文字号\"", "\"标题\"",
                    "\"主送机关\"", "\"成文日期\""
            };

            // For text that fails to parse, every listed quoted key must appear, and the first
            // missing one returns false. After that, the text passes if some '}' follows the first
            // '{'; text with a '}' but no '{' also passes, because indexOf returns -1.
            for (String field : requiredFields) {
                if (!json.contains(field)) {
                    return false;
                }
            }
            // 检查基本结构
            return json.contains("}") && json.indexOf("{") < json.lastIndexOf("}");
        }
    }

}
