/*
 * Builds the FAQ accordion markup under different offerings. Under cloud it expects every entry,
 * with only the first section expanded and every targeted link opening in a new tab. Under
 * enterprise it expects the LOCAL_INSTALL entry to be left out. A second cloud build must equal
 * the first.
 */
package com.renvalor.heaphero.entity.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class HeapHeroFAQTest {

    /**
     * Sets the offering property, then builds the FAQ with a mocked request that has nothing
     * stubbed.
     */
    static String build(String offering) {
        System.setProperty("appOffering", offering);
        return HeapHeroFAQ.buildHeapHeroFAQ(mock(HttpServletRequest.class));
    }

    @Test
    void rendersEveryEntryWithTheFirstOpenAndLocalInstallOnlyOutsideEnterprise() {
        String cloud = build("cloud");
        // Splitting on the item class and subtracting one counts the items, because the markup
        // starts with that class and does not end with it.
        assertEquals(HeapHeroFAQ.values().length, cloud.split("class=\"accordion-item\"").length - 1);
        assertTrue(cloud.contains(HeapHeroFAQ.LOCAL_INSTALL.title));
        assertEquals(1, cloud.split("collapse show").length - 1);
        // The single expanded section must come before the HEAP_DUMP body, which puts it in the
        // first open position.
        assertTrue(cloud.indexOf("collapse show") < cloud.indexOf(HeapHeroFAQ.HEAP_DUMP.body));
        // Each anchor that has a target attribute must use _blank; its outer HTML is the failure
        // message.
        Jsoup.parse(cloud).select("a[target]").forEach(link -> assertEquals("_blank", link.attr("target"), link.outerHtml()));
        assertTrue(cloud.startsWith("<div class=\"accordion-item\"><h2 class=\"accordion-header\" id=\"flush-headingOne\"><button class=\"accordion-button\" "));

        // the markup kept from the cloud request is not handed to an enterprise one, nor back
        String enterprise = build("enterprise");
        // Enterprise drops exactly one entry, and the next line confirms that entry is
        // LOCAL_INSTALL.
        assertEquals(HeapHeroFAQ.values().length - 1, enterprise.split("class=\"accordion-item\"").length - 1);
        assertFalse(enterprise.contains(HeapHeroFAQ.LOCAL_INSTALL.title));
        assertEquals(cloud, build("cloud"));
    }
}
