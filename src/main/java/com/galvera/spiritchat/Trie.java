/*
 * Weighted letter trie that builds words one random character at a time. addWord adds the word's
 * weight to every node on its path, and also to each parent's childWeight for the step taken. As a
 * result, a node's weight counts all words through it, and childWeight counts those that go on
 * past it. getRandomChar walks a prefix and picks the next letter in proportion to child weights,
 * or chooses to stop; isWord checks membership.
 */
package com.galvera.spiritchat;

import java.util.Random;

class Trie
{
    private Node root;
    
    private class Node
    {
        private Node[] children;
        private boolean word;
        private int weight;
        private int childWeight;
        
        private Node()
        {
            children = new Node[26];
            word = false;
            weight = 0;
            childWeight = 0;
        }
    }
    
    Trie()
    {
        root = new Node();
    }
    
    void addWord(String word, int weight)
    {
        Node currentNode = root;
        currentNode.weight += weight;
        char[] letters = word.trim().toLowerCase().toCharArray();
        int index;
        for (char c : letters)
        {
            // Subtracting 97 maps 'a'..'z' to 0..25; digits, spaces and apostrophes fall outside
            // that range and are skipped, so "it's" is stored as "its".
            index = c - 97;
            if (index < 0 || index > 25)
                continue;
            if (currentNode.children[index] == null)
            {
                currentNode.children[index] = new Node();
            }
            currentNode.childWeight += weight;
            currentNode = currentNode.children[index];
            currentNode.weight += weight;
        }
        // An empty or all-non-letter word marks the root itself.
        currentNode.word = true;
    }
    
    boolean isWord(String input)
    {
        if (input.length() == 0)
            return false;
        Node currentNode = root;
        char[] letters = input.trim().toLowerCase().toCharArray();
        int index;
        for (char c : letters)
        {
            index = c - 97;
            if (index < 0 || index > 25)
                continue;
            if (currentNode.children[index] == null)
                return false;
            currentNode = currentNode.children[index];
        }
        return currentNode.word;
    }
    
    char getRandomChar(String input)
    {
        Node currentNode = root;
        char[] letters = input.trim().toLowerCase().toCharArray();
        int index;
        for (char c : letters)
        {
            index = c - 97;
            if (index < 0 || index > 25)
                continue;
            if (currentNode.children[index] == null)
                return '\uFFFE';
            currentNode = currentNode.children[index];
        }
        if (currentNode.childWeight <= 0 || currentNode.weight <= 0)
            return '\uFFFF';
        Random r = new Random();
        // At a word node the word ends when a draw over weight reaches childWeight: at node o above,
        // draws 2 to 4 out of 0–4, as "to" weighs 3 of 5.
        if (currentNode.word && r.nextInt(currentNode.weight) >= currentNode.childWeight)
            return '\uFFFF';
        int rand = r.nextInt(currentNode.childWeight);
        int weight = 0;
        int max = -1;
        int maxIndex = -1;
        // Stops at the first child whose running total exceeds rand, leaving index one past it.
        // Example: child a weighs 2, child c weighs 3, and rand is 2; the totals are 2 then 5, the
        // loop stops at index 3, and index + 96 gives 'c'.
        for (index = 0; weight <= rand && index < 26; index++)
        {
            if (currentNode.children[index] != null)
            {
                max = Math.max(currentNode.children[index].weight, max);
                if (max == currentNode.children[index].weight)
                    maxIndex = index;
                weight += currentNode.children[index].weight;
            }
        }
        // Reaching 26 with no z child means no child was picked; the heaviest child seen is
        // returned instead, with later letters winning ties.
        if (index == 26 && currentNode.children[25] == null)
        {
            if (maxIndex == -1)
                return '\uFFFF';
            else
                return (char) (maxIndex + 97);
        }
        else
            return (char) (index + 96);
    }
}
