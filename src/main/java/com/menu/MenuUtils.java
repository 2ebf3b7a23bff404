/*
 * Holds integer codes for menu actions and a factory for the menu entry list.
 */
package com.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuUtils {
	public static final int MENU_AUDIO = 1;
	public static final int MENU_TALK = 2;
	public static final int MENU_HELP = 3;
	public static final int MENU_PTZ = 4;
	public static final int MENU_EXIT = 5;

	/**
	 * Builds a new ArrayList on each call, so callers never share one list.
	 */
	public static List<MenuInfo> getMenuList(int menuItemState1, int menuItemState2) {
		List<MenuInfo> menuInfos = new ArrayList<MenuInfo>();
		return menuInfos;
	}
}
