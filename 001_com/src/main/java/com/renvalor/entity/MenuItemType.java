/*
 * Contract that each menu entry type implements: its text, its id and its display flags.
 */
package com.renvalor.entity;

/**
 * An entry type of a menu of the web pages.
 */
public interface MenuItemType {

    String uiText();

    boolean isModal();

    String menuId();

    boolean profileMenu();

    boolean widget();

    boolean coolToolImages();
}
