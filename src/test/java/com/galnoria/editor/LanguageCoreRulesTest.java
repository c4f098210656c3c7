/*
 * Checks the text rules that the editor's language support rests on. These are where words and
 * lines begin and end in JavaLanguageModel, what prefix it takes at a cursor, how the prefix tree
 * and autocomplete engine list words, how stored scopes shift when text is inserted or removed,
 * and how nested scopes are cut into side-by-side pieces. Two helpers turn tree nodes into their
 * texts and build scopes from a name, bounds and nesting level.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;

import com.galnoria.editor.autocomplete.AutocompleteEngine;
import com.galnoria.editor.autocomplete.IntervalUpdater;
import com.galnoria.editor.autocomplete.PrefixTree;
import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.autocomplete.model.dao.ScopeDisjointer;
import com.galnoria.editor.languages.JavaLanguageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the editor jobs rest on: word and line bounds, the prefix tree walk, scope positions. */
@RunWith(RobolectricTestRunner.class)
public class LanguageCoreRulesTest {

    private static List<String> texts(List<PrefixTree.PTreeNode> nodes) {
        List<String> texts = new ArrayList<String>();
        for (PrefixTree.PTreeNode node : nodes) texts.add(node.getText());
        return texts;
    }

    /**
     * Every scope built here has the same type, so the tests tell scopes apart only by name and
     * bounds.
     */
    private static Scope scope(String name, int start, int end, int level) {
        Scope scope = new Scope();
        scope.scopeName = name;
        scope.scopeType = "t";
        scope.startIndex = start;
        scope.endIndex = end;
        scope.level = level;
        return scope;
    }

    @Test
    public void wordAndLineBounds() {
        JavaLanguageModel java = new JavaLanguageModel();
        // Offset 7 is the end of "int foo" and offset 5 falls inside foo; both give 4, the index
        // just after the space.
        assertEquals(4, java.findWordStart("int foo", 7));
        assertEquals(4, java.findWordStart("int foo", 5));
        assertEquals(3, java.findWordEnd("foo bar", 1));
        // Offset 4 is the c on the third line, so the previous line is "b", which starts at index
        // 2; from offset 0 the next line ends at index 3, its newline.
        assertEquals(2, java.findPrevLineStart("a\nb\nc", 4));
        assertEquals(3, java.findNextLineEnd("a\nb\nc", 0));
        assertEquals("fo", java.getRelevantPrefix("int fo", 6));
        // A space before the cursor leaves no prefix, and in the last case the opening parenthesis
        // bounds the word as a space does.
        assertEquals("", java.getRelevantPrefix("int fo ", 7));
        assertEquals("obj", java.getRelevantPrefix("x(obj", 5));
    }

    @Test
    public void prefixTreeWalksUnbranchedPathsAndCollectsTerminals() {
        AutocompleteEngine engine = new AutocompleteEngine(RuntimeEnvironment.getApplication());
        engine.setLanguageModel(new JavaLanguageModel());
        engine.startAutocomplete("f", 0);
        // The expected list is in the order the engine returns, which is not alphabetical, so the
        // assertion pins that order.
        assertEquals(Arrays.asList("false", "finally", "final", "float", "for"), texts(engine.getNextSuggestions()));

        JavaLanguageModel java = new JavaLanguageModel();
        assertEquals(Arrays.asList("final", "finally"), texts(java.getWeightedSuggestions("int fi", 6)));
        assertEquals(new ArrayList<String>(), texts(java.getWeightedSuggestions("int zz", 6)));

        PrefixTree tree = new PrefixTree();
        tree.addWord("go", false);
        tree.addWord("gone", false);
        // Words added with false stay non-terminal until recalculateTerminals runs over the tree.
        assertEquals(false, tree.getNodeForPrefix("go").isTerminal());
        tree.recalculateTerminals();
        List<PrefixTree.PTreeNode> passed = new ArrayList<PrefixTree.PTreeNode>();
        // From the root the walk follows the unbranched path down to gone, and the passed list
        // receives go, the node it went through on the way.
        assertEquals("gone", tree.getLongestPrefix(tree.getRoot(), passed).getText());
        assertEquals(Arrays.asList("go"), texts(passed));
    }

    @Test
    public void storedScopesFollowEdits() {
        IntervalUpdater updater = new IntervalUpdater(RuntimeEnvironment.getApplication(), "rules.db");
        ArrayList<Scope> scopes = new ArrayList<Scope>(Arrays.asList(scope("file", 0, 100, 0), scope("method", 40, 60, 1)));
        updater.saveScopes(scopes);
        // Inserting 5 characters at offset 10 moves the method scope from 40-60 to 45-65 and the
        // file end from 100 to 105. The file start at 0 lies before the edit and stays.
        updater.updateNodeLocations(10, 5);
        assertEquals(45, updater.getOutermostScope(50).startIndex);
        assertEquals(65, updater.getOutermostScope(50).endIndex);
        assertEquals(105, updater.getOutermostScope(90).endIndex);
        // Removing 3 characters at offset 50 pulls the end from 65 back to 62 but leaves the start
        // at 45, which lies before the edit.
        updater.updateNodeLocations(50, -3);
        assertEquals(62, updater.getOutermostScope(50).endIndex);
        assertEquals(45, updater.getOutermostScope(50).startIndex);
    }

    @Test
    public void nestedScopesBecomeSideBySidePieces() {
        ArrayList<Scope> nested = new ArrayList<Scope>(Arrays.asList(
                scope("html", 0, 100, 0), scope("js", 10, 20, 1), scope("php", 30, 40, 1)));
        List<String> pieces = new ArrayList<String>();
        for (Scope piece : new ScopeDisjointer().makeDisjoint(nested)) {
            pieces.add(piece.scopeName + " " + piece.startIndex + "-" + piece.endIndex);
        }
        // The html scope is split around each child, giving html 0-10, 20-30 and 40-100 between js
        // at 10-20 and php at 30-40.
        assertEquals(Arrays.asList("html 0-10", "js 10-20", "html 20-30", "php 30-40", "html 40-100"), pieces);
    }
}
