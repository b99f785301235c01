/*
 * Immutable view-model for one menu entry. The constructor sets every field and only getters
 * follow, with the entry type supplying its label and placement flags.
 */
package com.renvalor.entity;

/**
 * One entry of a menu as the page shows it. newTab is an HTML attribute fragment
 * (target="_blank") or empty.
 */
public class MenuItem {
    private MenuItemType type;
    /**
     * Boxed, but display() unboxes it, so it must be non-null.
     */
    private Boolean isDisplay;
    /**
     * targetURL, imageURL, onClick, pageScroll and iconName are stored exactly as passed; none is
     * checked for null.
     */
    private String targetURL;
    private String imageURL;
    private String newTab;
    private String onClick;
    private String pageScroll;
    private String iconName;

    public MenuItem(MenuItemType type, Boolean isDisplay, String targetURL, String imageURL, String newTab, String onClick, String pageScroll, String iconName) {
        this.type = type;
        this.isDisplay = isDisplay;
        this.targetURL = targetURL;
        this.imageURL = imageURL;
        this.newTab = newTab;
        this.onClick = onClick;
        this.pageScroll = pageScroll;
        this.iconName = iconName;
    }

    public MenuItemType getType() {
        return type;
    }

    public boolean display() {
        return isDisplay;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getNewTab() {
        return newTab;
    }

    public String getOnClick() {
        return onClick;
    }

    public String getPageScroll() {
        return pageScroll;
    }

    public String getIconName() {
        return iconName;
    }
}
