/*
 * Holds a license user's identity as four strings and prints them as a comma-separated CN, OU, O,
 * C name, filling a blank country with "cn".
 */
package com.jalribex.license.domain;

import java.io.Serializable;

/**
 * <pre>
 * 使用者
 * </pre>
 */
public class Holder implements Serializable{

	private static final long serialVersionUID = 7020759913429067142L;

	private String cn;  // 用户名
	private String o;   // 公司名
	private String ou; // 部门名
	private String c;  // 国家

	public Holder(){}

	public Holder(String cn, String o, String ou){
		this.cn = cn;
		this.o = o;
		this.ou = ou;
	}

	public Holder(String cn, String o, String ou, String c){
		this.cn = cn;
		this.o = o;
		this.ou = ou;
		this.c = c;
	}
	public String getCn() {
		return cn;
	}
	public void setCn(String cn) {
		this.cn = cn;
	}
	public String getO() {
		return o;
	}
	public void setO(String o) {
		this.o = o;
	}
	public String getOu() {
		return ou;
	}
	public void setOu(String ou) {
		this.ou = ou;
	}
	public String getC() {
		// 未设置时默认为 "cn"
		if(c == null || "".equals(c)){
			// The default is written back into the field, so later getC calls and serialization
			// see "cn".
			this.c = "cn";
		}
		return c;
	}
	public void setC(String c) {
		this.c = c;
	}

	@Override
	public String toString() {
		// Null parts print as "null"; new Holder("a","b","c") gives CN=a,OU=c,O=b,C=cn.
		return "CN=" + this.getCn() +",OU=" + this.getOu() +",O=" + this.getO() + ",C=" + this.getC();
	}

}
