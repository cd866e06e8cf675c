/*
 * Binds properties under the ofd.mark prefix into a Lombok data class with getters and setters,
 * covering OCR, question building, excluded content, the AI model, the analysis strategy and file
 * paths. MapDbConfig reads dbMapPath from it to locate its database file.
 */
package com.zenrovo.mark.sdk.mark.config;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 标记服务配置
 */
@ConfigurationProperties(prefix = "ofd.mark")
@Configuration
@Data
public class MarkConfig {

    /**
     * Boxed Boolean, so it is null rather than false when the property is not set.
     */
    private Boolean openOcr;

    /**
     * OCR接口地址
     */
    private String agentUrl;

    /**
     * OFD文件问题构造xml 需要包含字段
     */
    private String questionXml;

    /**
     * OFD文件问题构造模板
     */
    private String questionTemplatePath;

    /**
     * 要排除区域内容
     */
    private List<String> excludeContents;
    
    /**
     * ai 模型
     */
    private AIModel aiModel;
    
    /**
     * 分析策略
     */
    private AnalysisStrategy analysisStrategy;
    
    /**
     * 临时文件路径
     */
    private String tmpFilePath;
    
    /**
     * 持久化数据库文件路径
     */
    private String dbMapPath;

	/**
	 * Binds from ofd.mark.ai-model through Spring's relaxed binding; options is an open map for
	 * model-specific settings.
	 */
	@Data
    @AllArgsConstructor
    @NoArgsConstructor
	public static class AIModel{
		
		private String type;
		
		private String modelName;
		
		private String url;
		
		private String accessToken;
		
		private Map<String, Object> options;
		
	}
	
	/**
	 * The field initializers give strategyName pageContent and pageSize 1 when the no-arg
	 * constructor is used and the properties omit them, while the all-args constructor overwrites
	 * both.
	 */
	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	public static class AnalysisStrategy{
		/**
		 * 分析策略
		 */
		private String strategyName = "pageContent";
		
		/**
		 * 页面分页大小
		 */
		private Integer pageSize = 1;
	}
}
