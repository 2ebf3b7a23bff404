/*
 * Holds one menu entry's title, tag, icon resource ID and link, all public.
 */
package com.bean;

public class Menu {
	public String text;	// 标题
	public String tag;
	public Integer iconResid;	// 图标
    public String link;
}
