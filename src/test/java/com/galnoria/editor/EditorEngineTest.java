/*
 * Drives EditorEngine over an EditText under Robolectric: files written to a temporary folder are
 * loaded, and the test reads back which language model was picked and which color-scheme span
 * covers chosen text. It also exercises incremental and whole-text search, and the scope-based
 * suggestions. Stored scopes follow edits on a background thread, so those tests sleep or poll
 * before reading. Posted work on the main looper is run by idling it after each load and caret
 * move.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.colorschemes.ColorScheme;
import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.CPPLanguageModel;
import com.galnoria.editor.languages.CSharpLanguageModel;
import com.galnoria.editor.languages.HTMLLanguageModel;
import com.galnoria.editor.languages.JavaLanguageModel;
import com.galnoria.editor.languages.JavaScriptLanguageModel;
import com.galnoria.editor.languages.MultiLanguageModel;
import com.galnoria.editor.languages.NoOpLanguageModel;
import com.galnoria.editor.languages.PythonLanguageModel;
import com.galnoria.editor.languages.RubyLanguageModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The language core as the editor joins it: EditorEngine over an EditText, with its Highlighter. */
@RunWith(RobolectricTestRunner.class)
public class EditorEngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private EditText editor;
    private EditorEngine engine;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        editor = new EditText(activity);
        layout.addView(editor);
        activity.setContentView(layout);
        engine = new EditorEngine(layout, editor, activity);
    }

    /**
     * Writes the text to a temporary file, loads it through the engine and idles the main looper
     * so work the load posts has run, then returns what the editor holds.
     */
    private String load(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        engine.loadFile(file.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        return editor.getText().toString();
    }

    /** The kind of the innermost token span over the first occurrence of part, or null. */
    private String kindOf(String text, String part) {
        int at = text.indexOf(part);
        ColorScheme scheme = engine.getHighlighter().getColorScheme();
        Spannable spannable = editor.getText();
        String kind = null;
        // Several spans can cover a part, such as an HTML region and a keyword inside it; the
        // shortest span that fully covers the part wins, and among equal lengths the first one
        // found.
        int shortest = Integer.MAX_VALUE;
        for (CharacterStyle span : spannable.getSpans(at, at + part.length(), CharacterStyle.class)) {
            int start = spannable.getSpanStart(span), end = spannable.getSpanEnd(span);
            if (start <= at && end >= at + part.length() && end - start < shortest) {
                // Spans are compared by their underlying style because a scheme span can be
                // applied through a wrapper; identity with one of the scheme's four fields names
                // the kind, and any other style is ignored.
                CharacterStyle style = span.getUnderlying();
                String current = style == scheme.keywordSpan ? "keyword" : style == scheme.commentSpan ? "comment"
                        : style == scheme.stringSpan ? "string" : style == scheme.attributeSpan ? "attribute" : null;
                if (current != null) {
                    kind = current;
                    shortest = end - start;
                }
            }
        }
        return kind;
    }

    /**
     * A null keyword, comment or string skips that check, while plain must always name a part that
     * has no classified span.
     */
    private void assertLoaded(Class<? extends BaseLanguageModel> model, String name, String source,
            String keyword, String comment, String string, String plain) throws IOException {
        String text = load(name, source);
        assertEquals(model, engine.getLanguageModel().getClass());
        if (keyword != null) assertEquals(keyword, "keyword", kindOf(text, keyword));
        if (comment != null) assertEquals(comment, "comment", kindOf(text, comment));
        if (string != null) assertEquals(string, "string", kindOf(text, string));
        assertNull(plain, kindOf(text, plain));
    }

    @Test
    public void eachLanguageLoadsWithItsModelAndHighlights() throws IOException {
        assertLoaded(JavaLanguageModel.class, "A.java",
                "public class A { // note\n  String s = \"while\"; /* block */ int count; }",
                "public", "// note", "\"while\"", "count");
        // Both Java comment forms are classified: the line comment was checked above and the block
        // comment is checked here.
        assertEquals("comment", kindOf(editor.getText().toString(), "/* block */"));
        assertLoaded(JavaScriptLanguageModel.class, "a.js",
                "function f() { return 'for'; } // done\nvar total = `x`;", "function", "// done", "'for'", "total");
        assertLoaded(PythonLanguageModel.class, "a.py",
                "def f(x):\n    # why\n    return \"\"\"if\nelse\"\"\" + name", "def", "# why", "\"\"\"if\nelse\"\"\"", "name");
        assertLoaded(CPPLanguageModel.class, "a.cpp",
                "#include <x>\nint main() { /* c */ return value; } // end", "#include", "/* c */", null, "value");
        assertLoaded(RubyLanguageModel.class, "a.rb", "def go\n  puts 'x' # say\nend", "def", "# say", null, "puts");
        assertLoaded(CSharpLanguageModel.class, "a.cs", "namespace N { // cs\n}", "namespace", "// cs", null, "N");
        // A .php file gets the HTML model, and the PHP variable inside it is left unclassified.
        assertLoaded(HTMLLanguageModel.class, "a.php", "<p class=\"x\"><?php echo $y; ?></p>", "<p", null, "\"x\"", "$y");
        // A .txt file gets the no-op model, so words that are keywords in other languages get no
        // span.
        assertLoaded(NoOpLanguageModel.class, "notes.txt", "if while // no", null, null, null, "if");
        // Inside script the text is lexed as JavaScript, so var and the line comment are
        // classified while the variable name stays plain, and the tag's id is an attribute.
        assertLoaded(HTMLLanguageModel.class, "page.html",
                "<html><!-- top --><body id=\"main\"><script>var count = 1; // js\n</script></body></html>",
                "<body", "<!-- top -->", "\"main\"", "count");
        String text = editor.getText().toString();
        assertEquals("attribute", kindOf(text, "id"));
        assertEquals("keyword", kindOf(text, "var"));
        assertEquals("comment", kindOf(text, "// js"));
    }

    @Test
    public void unclosedCommentsAndStringsDoNotStopTheLexers() throws IOException {
        // The unclosed string ends at the line break, so int on the next line is still a keyword,
        // while the unclosed block comment runs to the end of the text.
        String text = load("B.java", "class B { String s = \"open\nint x; /* never closed");
        assertEquals("keyword", kindOf(text, "class"));
        assertEquals("keyword", kindOf(text, "int"));
        assertEquals("comment", kindOf(text, "/* never closed"));
        // An unclosed triple-quoted string crosses the line break and covers everything after it.
        text = load("b.py", "x = '''open\nif y");
        assertEquals("string", kindOf(text, "'''open\nif y"));
    }

    @Test
    public void incrementalSearchNextAllAndClear() throws IOException {
        // Offsets: Alpha at 0, alpha at 11, ALPHA at 23; the first result for al at 0 shows that
        // matching ignores case.
        String text = load("s.txt", "Alpha beta alpha gamma ALPHA");
        engine.incrementalSearch("al");
        List<SearchResult> results = engine.getSearchResults();
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getMatchFrom());
        engine.incrementalSearch("alp");
        assertEquals(0, engine.getSearchResults().get(0).getMatchFrom());
        // Next moves past the current match: from 0 it goes to 11, whose end is 11 + 3 = 14, and
        // then to 23.
        engine.incrementalSearchNext("alp");
        assertEquals(11, engine.getSearchResults().get(0).getMatchFrom());
        assertEquals(14, engine.getSearchResults().get(0).getMatchTo());
        engine.incrementalSearchNext("alp");
        assertEquals(23, engine.getSearchResults().get(0).getMatchFrom());
        // After the last match one more next finds nothing, and the next call after that wraps
        // round to 0.
        engine.incrementalSearchNext("alp");
        assertTrue(engine.getSearchResults().isEmpty());
        engine.incrementalSearchNext("alp");
        assertEquals(0, engine.getSearchResults().get(0).getMatchFrom());

        // Whole-text search returns every match and marks each with the scheme's found-text span;
        // clearing removes all three marks, and the text itself stays unchanged.
        engine.searchAll("alpha");
        assertEquals(3, engine.getSearchResults().size());
        CharacterStyle found = engine.getHighlighter().getColorScheme().foundTextSpan;
        assertEquals(3, foundSpans(found));
        engine.clearSearchResults(editor.getText());
        assertEquals(0, foundSpans(found));
        engine.searchAll("delta");
        assertTrue(engine.getSearchResults().isEmpty());
        assertEquals(text, editor.getText().toString());
    }

    private int foundSpans(CharacterStyle found) {
        int count = 0;
        for (CharacterStyle span : editor.getText().getSpans(0, editor.length(), CharacterStyle.class)) {
            if (span.getUnderlying() == found) count++;
        }
        return count;
    }

    @Test
    public void savedJavaFileSuggestsNamesDeclaredBeforeTheCaretInItsScopes() throws Exception {
        String text = load("Calc.java", "package demo;\n"
                + "public class Calc {\n"
                + "\tprivate int total;\n"
                + "\tint add(int amount) {\n"
                + "\t\tint sum = total + amount;\n"
                + "\t\t\n"
                + "\t\tint later = 0;\n"
                + "\t\treturn sum;\n"
                + "\t}\n"
                + "\tvoid other() { int hidden = 1; }\n"
                + "}\n");
        Thread.sleep(1000); // the scope store follows the load's own text change on a thread
        engine.saveFile();
        // Adding 2 puts the caret after the two tabs of the blank line in add, which lies after
        // sum and before later.
        editor.setSelection(text.indexOf("\t\t\n") + 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Expected are the class name, the field, the parameter and sum, all declared before the
        // caret in enclosing scopes; later comes after the caret and hidden is local to other.
        List<String> names = engine.getSuggestions();
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Calc", "total", "amount", "sum")));
        assertFalse(names.toString(), names.contains("later"));
        assertFalse(names.toString(), names.contains("hidden"));

        // Inserting at 0 moves every later offset, and the line is longer than the gap to later,
        // so offsets left unshifted would put later before the caret and fail the check below.
        editor.getText().insert(0, "// a first line, longer than the way to the next declaration\n");
        Thread.sleep(1000); // the stored positions follow the edit on a thread
        editor.setSelection(editor.getText().toString().indexOf("\t\t\n") + 2);
        shadowOf(Looper.getMainLooper()).idle();
        names = engine.getSuggestions();
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("total", "amount", "sum")));
        assertFalse(names.toString(), names.contains("later"));
    }

    @Test
    public void htmlScriptIsAStoredRegionWithItsOwnSuggestions() throws Exception {
        // Three disjoint regions are expected: HTML up to the script body, JavaScript from just
        // after <script> to the start of </script>, and HTML after it.
        String text = load("page.html", "<html>\n<di\n<script>\nfun\n</script>\n</html>\n");
        MultiLanguageModel html = (MultiLanguageModel) engine.getLanguageModel();
        List<Scope> scopes = html.getIntervalUpdater().getScopesDisjoint(0, text.length());
        assertEquals(3, scopes.size());
        int scriptStart = text.indexOf("<script>") + "<script>".length();
        int scriptEnd = text.indexOf("</script>");
        String js = JavaScriptLanguageModel.class.getCanonicalName();
        String htm = HTMLLanguageModel.class.getCanonicalName();
        for (Scope scope : scopes) {
            assertEquals(scope.startIndex == scriptStart ? js : htm, scope.scopeName);
            if (scope.scopeName.equals(js)) assertEquals(scriptEnd, scope.endIndex);
        }

        // Right after fun, inside the script region, the only suggestion is JavaScript's function;
        // after <di in the HTML region the tag names include div.
        editor.setSelection(text.indexOf("fun") + 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("function"), engine.getSuggestions());
        editor.setSelection(text.indexOf("<di") + 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.getSuggestions().contains("div"));

        // Inserting the three characters of <p> should move the script region by 3; the region
        // update runs on its own thread, so the loop polls up to 100 times at 50 ms, about 5
        // seconds, until the start changes.
        editor.getText().insert(0, "<p>");
        Scope script = html.getIntervalUpdater().getOutermostScope(scriptStart + 5);
        for (int i = 0; i < 100 && script.startIndex == scriptStart; i++) {
            Thread.sleep(50); // the regions follow the edit on a thread of their own
            script = html.getIntervalUpdater().getOutermostScope(scriptStart + 5);
        }
        assertEquals(js, script.scopeName);
        assertEquals(scriptStart + 3, script.startIndex);
        assertEquals(scriptEnd + 3, script.endIndex);
    }
}
