/*
 * Drives ProgrammerKeyboard through onKey the way the input-method framework would, with the
 * service bound to the live input connection of a focused multi-line EditText, and checks the text
 * that results. setUp builds that binding once per test. press feeds each code and drains the main
 * looper so posted work lands before the next key. typed reads the editor back. The tests cover
 * plain characters and delete, shift once against caps lock, the alt layer once against locked,
 * the symbols layout, and swipe-down clearing alt.
 */
package com.galnoria.programmerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.galnoria.editor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The keyboard as the system runs it, typing into a real input connection of an EditText. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammerKeyboardTest {
    private ProgrammerKeyboard ime;
    private EditText editor;
    private KeyboardView view;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window that can
        // host and focus the editor.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        editor = new EditText(controller.get());
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        controller.get().setContentView(editor);
        controller.windowFocusChanged(true);
        editor.requestFocus();
        EditorInfo info = new EditorInfo();
        // The connection comes from the EditText itself, so anything the keyboard commits lands in
        // the Editable that typed() reads.
        InputConnection connection = editor.onCreateInputConnection(info);
        ime = Robolectric.setupService(ProgrammerKeyboard.class);
        InputMethod method = (InputMethod) ime.onCreateInputMethodInterface();
        // The service is bound to this connection and then started on it, so its key handling
        // writes into this EditText.
        method.bindInput(new InputBinding(connection, null, 0, 0));
        method.startInput(connection, info);
        ime.onInitializeInterface();
        // The input view is created and installed by hand, as the framework does when it shows the
        // keyboard; the tests read keyboards and key states from this view.
        view = (KeyboardView) ime.onCreateInputView();
        ime.setInputView(view);
        // The system shows the keyboard's window; it needs a window token that only it can give.
        ReflectionHelpers.setField(ime, "mDecorViewVisible", true);
        // Runs any work that setup posted, so each test starts from a settled keyboard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int... codes) {
        for (int code : codes) {
            ime.onKey(code, new int[] { code });
            // Draining after every key lets posted work such as key events finish before the next
            // press, which keeps the typed order intact.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String typed() {
        return editor.getText().toString();
    }

    @Test
    public void keysTypeTheirCharactersAndTheEditingKeysWork() {
        press('a', 'b', ';', ' ', 'c');
        assertEquals("ab; c", typed());
        // Delete removes the last character, so "ab; c" becomes "ab; ".
        press(Keyboard.KEYCODE_DELETE);
        assertEquals("ab; ", typed());
        // Only ACTION_DOWN codes are recorded. The listener returns false, so the editor still
        // handles each event.
        final List<Integer> keyEvents = new ArrayList<Integer>();
        editor.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) keyEvents.add(keyCode);
            return false;
        });
        // '7', newline and tab reach the editor as key events, as the recorded list shows, while
        // 'x' leaves no event; the tab adds no character, so the text becomes "ab; 7\nx".
        press('7', '\n', '\t', 'x');
        assertEquals("ab; 7\nx", typed());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_TAB), keyEvents);
    }

    @Test
    public void shiftOnceAndCapsLock() throws InterruptedException {
        // Confirms that setUp left the input view counted as shown before the test relies on shift
        // state.
        assertTrue(ime.isInputViewShown());
        // One shift press capitalises only the next letter, so 'a' becomes "A" and 'b' stays lower
        // case.
        press(Keyboard.KEYCODE_SHIFT, 'a', 'b');
        assertEquals("Ab", typed());
        Thread.sleep(900); // two presses within 800 ms are a double tap
        // Two shift presses close together lock capitals, so 'c' and 'd' both come out upper case,
        // giving "AbCD".
        press(Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT, 'c', 'd');
        assertEquals("AbCD", typed());
    }

    @Test
    public void altMapsOnceOrLockedByADoubleTap() throws InterruptedException {
        // The alt key is found by the index LatinKeyboard reports, and its on flag shows whether
        // alt is active.
        LatinKeyboard qwerty = (LatinKeyboard) view.getKeyboard();
        Keyboard.Key alt = qwerty.getKeys().get(qwerty.getAltKeyIndex());
        assertEquals(Keyboard.KEYCODE_ALT, alt.codes[0]);
        press(Keyboard.KEYCODE_ALT);
        assertTrue(alt.on);
        // With alt on once, the first 'q' gives '*' and switches alt off, so the second 'q' stays
        // plain: "*q".
        press('q', 'q');
        assertEquals("*q", typed());
        assertFalse(alt.on);
        Thread.sleep(900);
        // A double tap locks alt, so q, w, o and ',' map to '*', '-', '{' and '/', and alt is
        // still on afterwards.
        press(Keyboard.KEYCODE_ALT, Keyboard.KEYCODE_ALT, 'q', 'w', 'o', ',');
        assertEquals("*q*-{/", typed());
        assertTrue(alt.on);
        Thread.sleep(900);
        // A single press while alt is locked turns it off, so this 'q' is typed plainly.
        press(Keyboard.KEYCODE_ALT, 'q');
        assertEquals("*q*-{/q", typed());
    }

    @Test
    public void modeKeySwitchesToSymbolsAndBack() {
        Keyboard qwerty = view.getKeyboard();
        // The mode key swaps in a keyboard whose first key is '1', and its keys type their own
        // characters.
        press(Keyboard.KEYCODE_MODE_CHANGE);
        Keyboard symbols = view.getKeyboard();
        assertEquals('1', symbols.getKeys().get(0).codes[0]);
        press('1', '#', '(');
        assertEquals("1#(", typed());
        press(Keyboard.KEYCODE_MODE_CHANGE);
        // A second mode press brings back the same qwerty object, and the view keeps its
        // R.id.keyboard id.
        assertEquals(qwerty, view.getKeyboard());
        assertEquals(R.id.keyboard, view.getId());
    }

    @Test
    public void swipeDownClosesTheKeyboardWithAltOff() {
        LatinKeyboard qwerty = (LatinKeyboard) view.getKeyboard();
        press(Keyboard.KEYCODE_ALT);
        assertTrue(qwerty.getKeys().get(qwerty.getAltKeyIndex()).on);
        // swipeDown closes the keyboard and switches alt off, so the later 'q' is not mapped.
        ime.swipeDown();
        assertFalse(qwerty.getKeys().get(qwerty.getAltKeyIndex()).on);
        press('q');
        assertEquals("q", typed());
    }
}
