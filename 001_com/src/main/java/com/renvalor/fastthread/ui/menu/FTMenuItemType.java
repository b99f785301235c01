package com.renvalor.fastthread.ui.menu;

import com.renvalor.util.AppOffering;

/**
 * What the menus of the thread dump pages depend on.
 */
public class FTMenuItemType {

    /** True under the enterprise offering (-DappOffering=enterprise). */
    public static final boolean IS_ENTERPRISED_HOSTED = AppOffering.isEnterprise();
}
