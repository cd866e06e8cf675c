/*
 * Holds one project's licence terms: a validity window from notBefore to expire, a machine code
 * and a free-form map of extra values. It is Serializable so it can travel inside licence data. It
 * has plain accessors and does no validation.
 */
package com.jalribex.license.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * <pre>
 * 项目授权信息（license 附加数据中按项目名存放）
 * </pre>
 */
public class Project implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date notBefore;  // 生效时间
	private Date expire;     // 截止时间
	private String machineCode; // 机器码
	private Map<String, Object> extra; // 自定义信息

	public Date getNotBefore() {
		return notBefore;
	}
	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}
	public Date getExpire() {
		return expire;
	}
	public void setExpire(Date expire) {
		this.expire = expire;
	}
	public String getMachineCode() {
		return machineCode;
	}
	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}
	public Map<String, Object> getExtra() {
		return extra;
	}
	public void setExtra(Map<String, Object> extra) {
		// The map is stored as given, not copied, so later changes by the caller show up here.
		this.extra = extra;
	}
}
