/*
 * Turns key presses from an on-screen keyboard into text and key events for the focused editor,
 * with Shift and an Alt layer that remaps letter codes to other characters. onKey receives each
 * press, applies the Alt remapping first, then sends the resulting code to a handler for
 * separators, backspace, Shift, Alt, close, mode change or plain characters. Two LatinKeyboard
 * layouts are built in onInitializeInterface and swapped by handleModeChange, and currentKeyboard
 * records which one Shift and Alt act on. Shift and Alt share one timing rule: two presses within
 * 800 ms lock the modifier until it is pressed again.
 */
package com.galnoria.programmerkeyboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.HashMap;

public class ProgrammerKeyboard extends InputMethodService
    implements KeyboardView.OnKeyboardActionListener {

    /**
     * The view inflated in onCreateInputView; methods that call into it directly, such as
     * handleShift and handleModeChange, need it to exist.
     */
    private KeyboardView mInputView;
    private LatinKeyboard symbolsKeyboard;
    private LatinKeyboard programmerQwerty;

    private LatinKeyboard currentKeyboard;

    /**
     * Maps a pressed primary code to the code sent while Alt is on, filled once in onCreate; codes
     * not in it pass through unchanged.
     */
    private HashMap<Integer, Integer> altKeysMapping = new HashMap<Integer, Integer>();
    private boolean isAlt = false;
    private boolean mAltLock = false;
    /**
     * Time of the last Alt press that did not toggle the lock; it is reset to 0 after a toggle so
     * a third quick press starts a new pair.
     */
    private long mLastAltTime = 0;
    /**
     * Both this and latinKeyboardView are looked up lazily in setAlt while -1, and
     * onCreateInputView resets them so each new view is looked up again.
     */
    private int altKeyIndex = -1;
    private LatinKeyboardView latinKeyboardView = null;
    
    private String mWordSeparators;
    private long mLastShiftTime;
    private boolean mCapsLock;
    int mLastDisplayWidth;

    
    /**
     * Main initialization of the input method component.  Be sure to call
     * to super class.
     */
    @Override public void onCreate() {
        super.onCreate();
        mWordSeparators = getResources().getString(R.string.word_separators);
        fillAltKeysMapping();
    }
    
    /**
     * The example pair 113 to 42 means a press reported as 113 with Alt on is handled as 42.
     */
    public void fillAltKeysMapping() {
        altKeysMapping.put(113, 42);
        altKeysMapping.put(119, 45);
        altKeysMapping.put(101, 43);
        altKeysMapping.put(114, 55);
        altKeysMapping.put(116, 56);
        altKeysMapping.put(121, 57);
        altKeysMapping.put(117, 40);
        altKeysMapping.put(105, 41);
        altKeysMapping.put(111, 123);
        altKeysMapping.put(112, 125);
        altKeysMapping.put(97, 63);
        altKeysMapping.put(115, 33);
        altKeysMapping.put(100, 52);
        altKeysMapping.put(102, 53);
        altKeysMapping.put(103, 54);
        altKeysMapping.put(104, 61);
        altKeysMapping.put(106, 60);
        altKeysMapping.put(107, 62);
        altKeysMapping.put(108, 34);
        altKeysMapping.put(122, 48);
        altKeysMapping.put(120, 49);
        altKeysMapping.put(99, 50);
        altKeysMapping.put(118, 51);
        altKeysMapping.put(98, 39);
        altKeysMapping.put(110, 58);
        altKeysMapping.put(109, 95);
        altKeysMapping.put(44, 47);
        altKeysMapping.put(59, 91);
        altKeysMapping.put(46, 93);
    }

    
    /**
     * Stores the Alt flag, marks it on the current keyboard, and on the qwerty layout redraws
     * every key so the keys show their Alt state.
     */
    private void setAlt(boolean isOn) {
        isAlt = isOn;
        if (currentKeyboard != null) {
            currentKeyboard.setAltKeyOn(isAlt);
            if (currentKeyboard == programmerQwerty) {
                if (altKeyIndex == -1) {
                    altKeyIndex = currentKeyboard.getAltKeyIndex();
                    latinKeyboardView = (LatinKeyboardView) mInputView.findViewById(R.id.keyboard);
                }
                latinKeyboardView.invokeInvalidateAllKeysMethod();
            }
        }
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The InputMethodService already takes care of the back
            // key for us, to dismiss the input method if it is shown.
            // However, our keyboard could be showing a pop-up window
            // that back should dismiss, so we first allow it to do that.
            if (event.getRepeatCount() == 0 && mInputView != null) {
                // A true result means the view consumed Back, such as by closing a popup, so the
                // service does not hide the keyboard.
                if (mInputView.handleBack()) {
                    return true;
                }
            }
            break;
            
        case KeyEvent.KEYCODE_DEL:
            // Let the underlying text editor always handle these.
            return false;
            
        case KeyEvent.KEYCODE_ENTER:
            // Let the underlying text editor always handle these.
            return false;
        case KeyEvent.KEYCODE_SPACE:
            // Alt is cleared before sendKey runs, so sendKey takes its non-Alt path for this code.
            if (isAlt) {
                setAlt(false);
                sendKey(KeyEvent.KEYCODE_SPACE);
                return true;
            }
            break;
            
        default:
            break;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    public void onKey(int primaryCode, int[] keyCodes) {
        // The remapping runs before dispatch, so a mapped result is then treated like any other
        // code; presses with no mapping leave Alt on, and a mapped press turns Alt off unless it
        // is locked.
        if (isAlt) {
           
            if (altKeysMapping.containsKey(primaryCode)) {
                primaryCode = altKeysMapping.get(primaryCode);
                if (!mAltLock) {
                    setAlt(false);
                }

            }

        }
        // Separators are checked before the special key codes, so a code found in the separator
        // string goes to sendKey and never reaches the later branches.
        if (isWordSeparator(primaryCode)) {

            sendKey(primaryCode);
        }

        else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift();
        } else if (primaryCode == Keyboard.KEYCODE_ALT) {
            handleAlt();
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            handleClose();
        } else if (primaryCode == -100) {
            // options key: no action
        }  else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                && mInputView != null) {
            handleModeChange();
        } else {
            handleCharacter(primaryCode, keyCodes);
        }
    }

    public void onText(CharSequence text) {
        
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        // When shifted, the character is upper-cased and Shift is released unless caps lock holds
        // it, so a single Shift affects one character.
        if (isInputViewShown()) {
            if (mInputView.isShifted()) {
                primaryCode = Character.toUpperCase(primaryCode);
                if (!mCapsLock) {
                    mInputView.setShifted(false);
                }
            }
        }
        sendKeyChar((char) primaryCode);
    }

    private void handleBackspace() {
        keyDownUp(KeyEvent.KEYCODE_DEL);
    }

    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        // A second press within 800 ms flips caps lock; for example, presses at 1000 and 1500 ms
        // give 1800 > 1500, so caps lock turns on and the stored time resets to 0.
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
            mCapsLock = false;
        }
    }

    private void handleShift() {
        if (programmerQwerty == currentKeyboard) {
            checkToggleCapsLock();
            // On qwerty, shifted becomes caps lock OR the opposite of its current state: a single
            // press toggles Shift, a quick second press keeps it on as a lock, and a later press
            // turns both off.
            mInputView.setShifted(mCapsLock || !mInputView.isShifted());
        } else {
            mInputView.setShifted(!mInputView.isShifted());
        }
    }
    
    private void handleAlt() {
        if (mInputView == null) {
            return;
        }
        // Alt uses the same double-press lock as Shift, but only on the qwerty layout; on symbols
        // each press simply toggles it.
        if (programmerQwerty == currentKeyboard) {
            checkToggleAltLock();
            setAlt(mAltLock || !isAlt);
        } else {
            setAlt(!isAlt);
        }
    }
    
    private void checkToggleAltLock() {
        long now = System.currentTimeMillis();
        if (mLastAltTime + 800 > now) {
            mAltLock = !mAltLock;
            mLastAltTime = 0;
        } else {
            mLastAltTime = now;
            mAltLock = false;
        }
    }

    private void handleModeChange() {
        Keyboard current = mInputView.getKeyboard();

        // The keyboard actually shown in the view decides the switch, so any other keyboard leads
        // to symbols.
        if (current == symbolsKeyboard) {
            current = programmerQwerty;
        } else {
            current = symbolsKeyboard;
        }
        
        mInputView.setKeyboard(current);
        if (current == symbolsKeyboard) {
            current.setShifted(false);
            // setAlt still sees the previous keyboard here, because currentKeyboard is updated
            // only afterwards, so the Alt indicator is cleared on the qwerty layout being left.
            setAlt(false);
        }
        // from here on shift and alt act on the keyboard shown
        currentKeyboard = (LatinKeyboard) current;
    }

    /**
     * Sends a press and release pair for one key code through the current input connection.
     */
    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    private void sendKey(int keyCode) {
        InputConnection inputConn = getCurrentInputConnection();
        switch (keyCode) {
        // Newline is sent as an Enter key event rather than as committed text, so the editor can
        // apply its own Enter action.
        case '\n':
            keyDownUp(KeyEvent.KEYCODE_ENTER);
            break;
        case '\t':
            if (isAlt) {

                // in Alt mode, tab switches to the symbols keyboard
                setAlt(false);
                handleModeChange();
            } else
                keyDownUp(KeyEvent.KEYCODE_TAB);
            break;
        case ' ':
            if (isAlt) {
                
                setAlt(false);
                if (inputConn != null) {

                    // Both events carry META_ALT_ON and uptime timestamps, so the editor receives
                    // Alt+Space as a key combination instead of a plain space character.
                    KeyEvent keyEvent = new KeyEvent(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_SPACE, 0,
                            KeyEvent.META_ALT_ON);
                    inputConn.sendKeyEvent(keyEvent);
                    
                    keyEvent = new KeyEvent(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_SPACE, 0,
                            KeyEvent.META_ALT_ON);
                    inputConn.sendKeyEvent(keyEvent);
                    
                }

                break;
            }
            // no break here on purpose
        default:
            // Digits go out as key events: '7' gives KEYCODE_0 + 7, the code for 7. Other codes
            // are committed as one character with the cursor placed after it, and are dropped when
            // there is no input connection.
            if (keyCode >= '0' && keyCode <= '9') {
                keyDownUp(KeyEvent.KEYCODE_0 + keyCode - '0');
            } else if (inputConn != null) {
                inputConn.commitText(String.valueOf((char) keyCode), 1);
            }
            break;
        }
    }
   
    public void onPress(int primaryCode) {
    }
    
    public void onRelease(int primaryCode) {
    }


    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    /**
     * A downward swipe closes the keyboard like the cancel key.
     */
    public void swipeDown() {
        handleClose();
    }

    public void swipeUp() {
     
    }
    
    /**
     * Called by the framework when your view for creating input needs to
     * be generated.  This will be called the first time your input method
     * is displayed, and every time it needs to be re-created such as due to
     * a configuration change.
     */
    @Override public View onCreateInputView() {
        mInputView = (KeyboardView) getLayoutInflater().inflate(
                R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        // Shows the qwerty layout built in onInitializeInterface and clears Alt, so a recreated
        // view never starts with Alt on.
        mInputView.setKeyboard(programmerQwerty);
        currentKeyboard = programmerQwerty;
        latinKeyboardView = null;
        altKeyIndex = -1;
        setAlt(false);
        return mInputView;
    }
    
    @Override public void onExtractingInputChanged(EditorInfo ei)
    {
        super.onExtractingInputChanged(ei);
        // The extract view stays hidden, and fullscreen mode below is never chosen.
        setExtractViewShown(false);
    }
    
    @Override public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override public void onInitializeInterface() {
        // On the first call the layouts do not exist yet, so they are built without checking
        // width; later calls rebuild them only when the maximum width has changed.
        if (programmerQwerty != null) {
            // Configuration changes can happen after the keyboard gets recreated,
            // so we need to be able to re-build the keyboards if the available
            // space has changed.
            int displayWidth = getMaxWidth();
            if (displayWidth == mLastDisplayWidth) return;
            mLastDisplayWidth = displayWidth;
        }
        
        programmerQwerty = new LatinKeyboard(this, R.xml.qwerty);
        symbolsKeyboard = new LatinKeyboard(this, R.xml.symbols);
    }

    /**
     * Alt is cleared before hiding, so the keyboard does not reopen with Alt on.
     */
    private void handleClose() {
        setAlt(false);
        requestHideSelf(0);
        mInputView.closing();
       
    }
    
    public boolean isWordSeparator(int code) {
        // The code is cast to a char and looked up in the word_separators string resource.
        return mWordSeparators.contains(String.valueOf((char)code));
    }

    public void onAppPrivateCommand(String action, Bundle data) {
        
        super.onAppPrivateCommand(action, data);
    }

}
