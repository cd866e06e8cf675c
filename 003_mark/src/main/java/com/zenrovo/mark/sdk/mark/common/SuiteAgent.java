/*
 * Lazily creates one shared HTTPAgent, using double-checked locking on the volatile field. The
 * agent URL is read once from "ofd.mark.agentUrl", so the Spring context must already be reachable
 * through ApplicationContextHolder on the first call.
 */
package com.zenrovo.mark.sdk.mark.common;

import com.yh.zenrovo.agent.HTTPAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class SuiteAgent {
    private static final Logger log = LoggerFactory.getLogger(SuiteAgent.class);

    private static volatile HTTPAgent httpAgent;
    public static HTTPAgent getInstance(){
        if(httpAgent == null){
            synchronized (SuiteAgent.class){
                if(httpAgent == null){
                    // 从 Spring 环境配置读取 agent 地址
                    Environment env = ApplicationContextHolder.get().getEnvironment();
                    String agentUrl = env.getProperty("ofd.mark.agentUrl");
                    httpAgent = new HTTPAgent(agentUrl);
                }
            }
        }
        return httpAgent;
    }

}
