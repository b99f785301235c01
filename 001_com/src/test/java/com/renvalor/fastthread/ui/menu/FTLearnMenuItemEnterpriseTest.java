/*
 * Sets the offering property to enterprise and expects the learn menu to keep Blog, Video,
 * Documentation and FAQ in that order while dropping Training.
 */
package com.renvalor.fastthread.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.util.AppOffering;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Own class, so its JVM loads FTMenuItemType under the enterprise offering.
 */
class FTLearnMenuItemEnterpriseTest {

    @Test
    void buildMenuWithoutTrainingWhenEnterpriseHosted() {
        System.setProperty(AppOffering.APP_OFFERING_PROPERTY, AppOffering.ENTERPRISE);
        assertEquals(List.of(FTLearnMenuItem.Blog, FTLearnMenuItem.Video, FTLearnMenuItem.Documentation, FTLearnMenuItem.FAQ), FTLearnMenuItemTest.types());
    }
}
