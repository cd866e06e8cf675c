/*
 * Thin Spring component that sends a single prompt to whichever client LLMClientFactory reports as
 * default, and returns the generated text.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.config.LLMClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeepSeekAI {
     private static final Logger log = LoggerFactory.getLogger(DeepSeekAI.class);

     @Autowired
     private LLMClientFactory llmClientFactory;

     /**
      * 发送消息到 LLM 并获取响应
      *
      * @param content 消息内容
      * @return 响应内容
      */
     String sendMessage(String content) {
          // The default client is looked up on every call rather than kept in a field here.
          return llmClientFactory.getDefaultClient().generateText(content);
     }
}
