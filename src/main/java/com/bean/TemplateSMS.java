package com.bean;

/**
 * Plain holder for the fields of one templated SMS request.
 */
public class TemplateSMS {
	/**
	 * 手机号码
	 */
	public String to;
	/**
	 * 模版ID
	 */
	public String templateId;	
	/**
	 * 模板参数
	 */
	public String param;	
	/**
	 * APPID
	 */
	public String appId;
}
