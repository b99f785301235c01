/*
 * Defines the fixed set of entries in a learning-resources menu and turns them into MenuItem
 * objects for a request. buildMenu walks the constants in declaration order and calls build on
 * each one. build returns a MenuItem carrying the display flag, link, new-tab attribute and icon
 * name, and buildMenu keeps only the items flagged for display. The remaining overrides report
 * each constant's label, modal flag and menu id, and fixed false answers for the profile, widget
 * and image-tool flags.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTLearnMenuItem implements MenuItemType {

    Blog("Blog", Boolean.FALSE,  "blog"),
    Training("Training"),
    Video("Video"),
    Documentation("Documentation"),
    FAQ("FAQ", Boolean.FALSE,  "FAQ")
    ;

    private String uiText;
    private Boolean isModal;
    private String menuId;

    /**
     * Used by constants without extra settings: they get a non-modal flag and an empty menu id, so
     * only Blog and FAQ carry a menu id.
     */
    private FTLearnMenuItem(String uiText) {
        this(uiText, Boolean.FALSE, "");
    }

    private FTLearnMenuItem(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    public static List<MenuItem> buildMenu(final HttpServletRequest request) {
        // Capacity is the constant count, the most items the list can hold. For example, with the
        // five constants and Training hidden, four items are returned in declaration order.
        List<MenuItem> result = new ArrayList<>(FTLearnMenuItem.values().length);
        for (FTLearnMenuItem ftLearnMenuItem : FTLearnMenuItem.values()) {
            MenuItem menuItem = ftLearnMenuItem.build(request);
            if (menuItem.display()) {
                result.add(menuItem);
            }
        }

        return result;
    }

    public MenuItem build(final HttpServletRequest request) {
        Boolean isDisplay = Boolean.FALSE;
        String targetURL = null;
        String imageURL = null;
        String pageScroll = null;
        // Holds a raw HTML attribute, not a flag. An empty string means the link opens in the same
        // tab, which FAQ keeps because it points to a section of the local index page.
        String newTab = "";
        String iconName = null;

        switch (this) {
            case Blog:
                isDisplay = Boolean.TRUE;
                targetURL = "https://blog.fastthread.io";
                newTab = "target=\"_blank\"";
                iconName = "header-blog";
                break;

            case Training:
                // Training is the only entry whose display depends on a condition: when this flag
                // is true, isDisplay stays false and buildMenu drops the item.
                if (!FTMenuItemType.IS_ENTERPRISED_HOSTED) {
                    isDisplay = Boolean.TRUE;
                    targetURL = "https://ycrash.io/java-performance-training";
                    newTab = "target=\"_blank\"";
                    iconName = "header-training";
                }
                break;

            case Video:
                isDisplay = Boolean.TRUE;
                targetURL = "https://www.youtube.com/channel/UCM-yObJ7pBjEy1wJMq5bDdw";
                newTab = "target=\"_blank\"";
                iconName = "header-videos";
                break;

            case Documentation:
                isDisplay = Boolean.TRUE;
                targetURL = "https://docs.ycrash.io/";
                newTab = "target=\"_blank\"";
                iconName = "header-docs";
                break;

            case FAQ:
                isDisplay = Boolean.TRUE;
                targetURL = "./index.jsp#section-faq";
                iconName = "header-faq";
                break;

            // Reached only by a constant with no case above; such an item keeps isDisplay false
            // and is filtered out by buildMenu.
            default:
                break;

        }
        // imageURL and pageScroll stay null for every constant here, and the sixth argument is
        // passed as null.
        MenuItem menuItem = new MenuItem(this, isDisplay, targetURL, imageURL, newTab, null, pageScroll, iconName);

        return menuItem;
    }

    @Override
    public String uiText() {
        return uiText;
    }

    @Override
    public boolean isModal() {
        return this.isModal;
    }

    @Override
    public String toString() {
        return this.uiText;
    }

    @Override
    public String menuId() { return this.menuId; }

    @Override
    public boolean profileMenu() {
        return Boolean.FALSE;
    }

    @Override
    public boolean widget() {
        return Boolean.FALSE;
    }

    @Override
    public boolean coolToolImages() {
        return Boolean.FALSE;
    }

}
