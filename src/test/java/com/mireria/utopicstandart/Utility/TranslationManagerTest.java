/*
 * Scans the main sources for translation keys and checks that TranslationManager gives a real word
 * for each key in every language id from 0 to 12. The keys come from one regex run over each
 * file's text. tm holds the singleton, so the chosen language is shared state, and the @After
 * method sets it back to id 1 for the tests that follow.
 */
package com.mireria.utopicstandart.Utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

public class TranslationManagerTest {

    private final TranslationManager tm = TranslationManager.getInstance();

    @After
    public void backToEnglish() {
        tm.selectLanguage(1);
    }

    /** Keys: every getWord("...") literal, plus the template names Database stores as values. */
    @Test
    public void everyKeyInTheSourcesHasAWordInAllLanguages() throws Exception {
        // Group 1 takes the literal key of a getWord call, and group 2 takes a string constant
        // whose value starts with act. Each match sets only one of the two groups.
        Pattern key = Pattern.compile("getWord\\(\"([^\"]+)\"\\)|static final String \\w+ = \"(act\\w+)\"");
        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        // The path is relative to the working directory, so the test must run from the module
        // root.
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path p : sources) {
            Matcher m = key.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            while (m.find())
                keys.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        // A floor on the key count fails the test if the regex finds far fewer keys than expected.
        assertTrue("keys found: " + keys.size(), keys.size() >= 211);

        for (int lang = 0; lang <= 12; lang++) {
            tm.selectLanguage(lang);
            for (String k : keys) {
                String w = tm.getWord(k);
                assertFalse(k + " in " + lang, w.isEmpty());
                // An empty word fails, and so does a word equal to its own key.
                assertNotEquals(k + " in " + lang, k, w);
            }
            // formats the callers rely on
            assertTrue(tm.getWord("actSmartLockKeySettingB1").contains("\n"));
            assertTrue(tm.getWord("actSmartLockKeySettingB2").contains("\n"));
            // The word for no limit must contain no dot or colon.
            assertFalse(tm.getWord("actSetUnlimited").matches(".*[.:].*"));
        }
    }
}
