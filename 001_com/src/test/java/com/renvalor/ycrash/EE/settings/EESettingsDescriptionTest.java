package com.renvalor.ycrash.EE.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Checks that every EESettingsDescription text contains an anchor href, failing with the
 * constant's name, and that DISCARD's text starts with its fixed opening words.
 */
class EESettingsDescriptionTest {

    @Test
    void everySettingHasItsTextWithADocumentationLink() {
        for (EESettingsDescription setting : EESettingsDescription.values()) {
            assertTrue(setting.getDescription().contains("<a href=\""), setting.name());
        }
        assertTrue(EESettingsDescription.DISCARD.getDescription().startsWith("The Discard Settings feature"));
    }
}
