package com.menu;

/** An entry of the list MenuUtils.getMenuList builds. */
public class MenuInfo {
}
