/*
 * Unit tests of Trie that run without Android. Words are stored with weights, and the tests cover
 * isWord, which answers only for whole stored words, and getRandomChar, which picks a next letter
 * after a prefix and favours heavier words.
 */
package com.galvera.spiritchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TrieTest {
    @Test
    public void isWordKnowsWholeWordsOnlyAndSkipsOtherCharacters() {
        Trie trie = new Trie();
        trie.addWord("to", 3);
        trie.addWord("Top", 2);
        assertTrue(trie.isWord("to"));
        // Matching ignores case and characters other than letters, so T-O-P counts as the stored
        // word Top.
        assertTrue(trie.isWord("T-O-P"));
        assertFalse(trie.isWord("t"));
        assertFalse(trie.isWord("tops"));
        assertFalse(trie.isWord(""));
    }

    @Test
    public void getRandomCharEndsWordsAndMarksUnknownPrefixes() {
        Trie trie = new Trie();
        trie.addWord("to", 3);
        trie.addWord("top", 2);
        // An unknown prefix and a word with no longer continuation return two different special
        // characters.
        assertEquals('\uFFFE', trie.getRandomChar("x"));
        assertEquals('\uFFFF', trie.getRandomChar("top"));
        trie.addWord("in", 1);
        trie.addWord("inn", 1);
        Set<Character> afterTo = new HashSet<>(), afterIn = new HashSet<>();
        // 200 draws make it all but certain that each outcome with a real chance shows up at least
        // once.
        for (int i = 0; i < 200; i++) {
            assertEquals('o', trie.getRandomChar("t"));
            afterTo.add(trie.getRandomChar("to"));
            afterIn.add(trie.getRandomChar("in"));
        }
        assertEquals(Set.of('p', '\uFFFF'), afterTo);
        assertEquals(Set.of('n', '\uFFFF'), afterIn); // a word of weight 1 ends too
    }

    @Test
    public void heavierWordsAreChosenMoreOften() {
        Trie trie = new Trie();
        trie.addWord("a", 10);
        trie.addWord("b", 990);
        int b = 0;
        for (int i = 0; i < 1000; i++)
            if (trie.getRandomChar("") == 'b')
                b++;
        // With weights 10 and 990, b is expected about 990 times in 1000 draws, and the bound of
        // 900 leaves room for chance.
        assertTrue(b > 900);
    }
}
