/*
 * Checks the learn menu built when the offering is not enterprise: five items in a fixed order
 * including Training, external items opening in a new tab, and FAQ pointing at a section of the
 * index page.
 */
package com.renvalor.fastthread.ui.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvalor.entity.MenuItem;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class FTLearnMenuItemTest {

    /**
     * Maps each built MenuItem to its type, so whole menus can be compared as one list; the mocked
     * request has nothing stubbed.
     */
    static List<Object> types() {
        return FTLearnMenuItem.buildMenu(mock(HttpServletRequest.class)).stream().map(MenuItem::getType).collect(Collectors.toList());
    }

    @Test
    void buildMenuWithTrainingOutsideEnterprise() {
        // This expectation holds only if no enterprise offering property is set in this JVM.
        assertEquals(List.of(FTLearnMenuItem.Blog, FTLearnMenuItem.Training, FTLearnMenuItem.Video, FTLearnMenuItem.Documentation, FTLearnMenuItem.FAQ), types());
        List<MenuItem> menu = FTLearnMenuItem.buildMenu(mock(HttpServletRequest.class));
        assertEquals("target=\"_blank\"", menu.get(0).getNewTab());
        assertEquals("", menu.get(4).getNewTab()); // FAQ opens in the current page
        assertEquals("./index.jsp#section-faq", menu.get(4).getTargetURL());
    }
}
