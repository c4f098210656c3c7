/*
 * A transparent view laid over a text editor that decides whether each touch gesture scrolls the
 * surrounding vertical and horizontal scroll views or places the cursor in the editor.
 * onTouchEvent records the gesture's events in motions, feeds a GestureDetector whose long press
 * opens the editor's context menu, and then hands the gesture to a performer. The scroll performer
 * takes over once the finger has moved past a squared-distance threshold and forwards events to
 * both scroll views. Otherwise the select performer, on finger up, replays a tap into the editor
 * at coordinates shifted by the scroll offsets. The editor and both scroll view fields are public
 * and must be set before touches arrive, because several paths dereference them without a null
 * check.
 */
package com.galnoria.editor.components;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class ScrollTouchOverlay extends View {
    private static String TAG = "ScrollTouchOverlay";
    public ScrollView verticalScrollView;
    public HorizontalScrollView horizontalScrollView;
    public EditText editor;

    /**
     * Parsed from the platform's SDK string, and compared in initPointerMethods to choose whether
     * the multi-touch methods are looked up.
     */
    int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Copies made with MotionEvent.obtain, so they stay valid after the system recycles the
     * original event; lastDown is the reference point for every distance and duration in the
     * alternate handlers.
     */
    MotionEvent lastMove, lastDown, lastUp;
    private long touchDuration = 0;
    private long touchDistance = 0;
    /**
     * Thresholds on squared pixel distance; init overwrites these starting values with the dip
     * values below scaled by density.
     */
    private float maxTouchDistanceSquared = 40f;
    private float maxLongTouchDistanceSquared = 70f;
    private float maxMoveDistanceSquared = 70f;
    private float longPressDelta = 800f;

    /**
     * Base values in dip. At density 2.0, 55 becomes (int)(110 + 0.5) = 110 squared pixels, about
     * a 10.5 pixel radius.
     */
    private float maxTouchDistanceSquaredDip = 55f;
    private float maxLongTouchDistanceSquaredDip = 70f;
    private float maxMoveDistanceSquaredDip = 100f;

    /**
     * State of onTouchEvent_fullyFunctional and onTouchEvent2; ignoreLongTouch and isScrolling are
     * also read by the performers and cleared by resetGesture.
     */
    public boolean isConsumingEvents = true;
    public boolean consumingChanged = false;
    public boolean isScrolling = false;
    public boolean isSelecting = false;
    public boolean isLongPress = false;
    public boolean ignoreLongTouch = false;

    /**
     * Copies of the current gesture's events in arrival order, starting with its DOWN;
     * onTouchEvent treats an empty list as "no gesture in progress".
     */
    private LinkedList<MotionEvent> motions = new LinkedList<MotionEvent>();

    private GestureDetector gestureDetector;
    private ScrollPerformer scrollPerformer = new ScrollPerformer();
    private LongTouchPerformer longTouchPerformer = new LongTouchPerformer();
    private SelectPerformer selectPerformer = new SelectPerformer();
    /**
     * Performer that has claimed the current gesture; null until the scroll performer claims it.
     */
    private Performer currPerformer = null;

    /**
     * Set by the detector's long-press callback and cleared by the next event that reaches
     * onTouchEvent.
     */
    private boolean wasLongPress = false;

    public class ScrollPerformer extends Performer {
        private String TAG = "ScrollPerformer";

        /**
         * Decides once per gesture whether it is a scroll, and after that forwards every new event
         * to both scroll views; returns itself when it handled the event so onTouchEvent keeps it
         * as currPerformer.
         */
        @Override
        public Performer run() {
            boolean consumed = false;

            if (!isScrolling) {
                // Requires the DOWN plus at least two later events before judging, so a single
                // jitter sample does not start a scroll.
                if (motions.size() > 2) {
                    MotionEvent currEvent = motions.getLast();
                    MotionEvent firstEvent = motions.getFirst();

                    float deltaDistance = getDeltaDistance(currEvent, firstEvent);

                    // Example at density 2.0: a move of 8 px right and 7 px down gives 64 + 49 =
                    // 113 > 110, so the gesture becomes a scroll.
                    if (deltaDistance > maxTouchDistanceSquared) {
                        isScrolling = true;

                        // The DOWN was already sent to both scroll views when it arrived, so only
                        // the buffered later events are replayed to catch them up; each is a fresh
                        // copy.
                        for (MotionEvent event : motions) {
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                sendEvent(verticalScrollView, MotionEvent.obtain(event));
                                sendEvent(horizontalScrollView, MotionEvent.obtain(event));
                            }
                        }

                        consumed = true;
                    }
                }
            } else {
                sendEvent(verticalScrollView, MotionEvent.obtain(motions.getLast()));
                sendEvent(horizontalScrollView, MotionEvent.obtain(motions.getLast()));

                consumed = true;
            }

            return consumed ? this : null;
        }
    }

    /**
     * Opens the context menu when the first finger has stayed within the long-touch radius for
     * longer than the long-press timeout; moving past the radius disables this until resetGesture.
     */
    public class LongTouchPerformer extends Performer {
        private String TAG = "LongTouchPerformer";

        @Override
        public Performer run() {

            if (!ignoreLongTouch) {
                MotionEvent currEvent = motions.getLast();
                MotionEvent firstEvent = motions.getFirst();

                float deltaDistance = getDeltaDistance(firstEvent, currEvent);

                if (deltaDistance > maxLongTouchDistanceSquared) {
                    ignoreLongTouch = true;
                } else {
                    // Measured from the gesture's down time, so the hold counts from the first
                    // contact.
                    long timeDiff = currEvent.getEventTime() - firstEvent.getDownTime();

                    if (timeDiff > longPressDelta) {
                        editor.showContextMenu();
                        // Clearing motions makes onTouchEvent drop the rest of this gesture,
                        // because later events find no preceding down.
                        resetGesture();
                        return this;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Turns a gesture that was not claimed as a scroll into a tap in the editor when the finger
     * lifts; it returns null, so it never becomes currPerformer.
     */
    public class SelectPerformer extends Performer {
        private String TAG = "SelectPerformer";

        @Override
        public Performer run() {
            MotionEvent currEvent = motions.getLast();

            if (currEvent.getAction() == MotionEvent.ACTION_UP) {
                MotionEvent eventDown = wrapEventOffset(currEvent, MotionEvent.ACTION_DOWN);
                MotionEvent eventUp = wrapEventOffset(currEvent, MotionEvent.ACTION_UP);

                // A DOWN/UP pair at overlay coordinates ends any drag the scroll views started
                // from the gesture's initial DOWN.
                sendEvent(horizontalScrollView, wrapEvent(currEvent, MotionEvent.ACTION_DOWN));
                sendEvent(horizontalScrollView, wrapEvent(currEvent, MotionEvent.ACTION_UP));
                sendEvent(verticalScrollView, wrapEvent(currEvent, MotionEvent.ACTION_DOWN));
                sendEvent(verticalScrollView, wrapEvent(currEvent, MotionEvent.ACTION_UP));

                regainFocus(editor);

                // The editor gets the tap at content coordinates (touch point plus scroll
                // offsets), so the caret lands under the finger even when the text is scrolled.
                editor.onTouchEvent(eventDown);
                editor.onTouchEvent(eventUp);
            }
            return null;
        }
    }

    public ScrollTouchOverlay(Context context) {
        super(context);
        init(context);
    }

    public ScrollTouchOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Must run before any touch, since it fills the reflection handles and the pixel thresholds
     * that onTouchEvent and the performers read.
     */
    private void init(Context context) {
        initPointerMethods();

        ViewConfiguration.get(context);
        this.longPressDelta = ViewConfiguration.getLongPressTimeout();
        final float scale = context.getResources().getDisplayMetrics().density;
        this.maxLongTouchDistanceSquared = (int) (maxLongTouchDistanceSquaredDip * scale + 0.5f);
        this.maxTouchDistanceSquared = (int) (maxTouchDistanceSquaredDip * scale + 0.5f);
        this.maxMoveDistanceSquared = (int) (maxMoveDistanceSquaredDip * scale + 0.5f);
    }

    /**
     * Drops the event when it lies right of or below the view's bounds, so a touch outside one
     * scroll view's area is not delivered to it.
     */
    private void sendEvent(View scrollView, MotionEvent event) {
        if (scrollView != null) {
            if (event.getX() < scrollView.getWidth() && event.getY() < scrollView.getHeight()) {
                scrollView.onTouchEvent(event);
            }
        }
    }

    /**
     * Squared Euclidean distance with no square root; for dx = 3, dy = 4 it returns 25, so
     * thresholds it is compared with are squared as well.
     */
    private float getDeltaDistance(MotionEvent event, MotionEvent otherEvent) {
        float deltaX = otherEvent.getX() - event.getX();
        float deltaY = otherEvent.getY() - event.getY();

        return deltaX * deltaX + deltaY * deltaY;
    }

    /**
     * Same measure, taken from lastDown, which must be set by a prior DOWN.
     */
    private float getDeltaDistance(MotionEvent event) {
        float deltaX = lastDown.getX() - event.getX();
        float deltaY = lastDown.getY() - event.getY();

        return deltaX * deltaX + deltaY * deltaY;
    }

    /**
     * Used by onTouchEvent2. When the finger leaves the touch radius and events were not being
     * consumed before, the scroll views jump by the whole offset from the down point and the event
     * is reported as handled; inside the radius consumption is turned off.
     */
    private boolean checkDelta(MotionEvent event, String tag) {
        float deltaX = lastDown.getX() - event.getX();
        float deltaY = lastDown.getY() - event.getY();
        float delta = deltaX * deltaX + deltaY * deltaY;
        if (delta > maxTouchDistanceSquared) {
            consumingChanged = !isConsumingEvents;
            isConsumingEvents = true;

            if (consumingChanged) {
                verticalScrollView.scrollBy(0, Math.round(deltaY));
                horizontalScrollView.scrollBy(Math.round(deltaX), 0);
                return true;
            }
        } else {
            consumingChanged = !isConsumingEvents;
            isConsumingEvents = false;
        }

        return false;
    }

    /**
     * Alternate handler driven by the isScrolling, isSelecting and isLongPress flags instead of
     * performers; it returns true for every event.
     */
    public boolean onTouchEvent_fullyFunctional(MotionEvent event) {
        // After a long press, every event until the next DOWN is swallowed.
        if (isLongPress && event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }

        isLongPress = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ignoreLongTouch = false;
                lastDown = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_UP:
                lastUp = MotionEvent.obtain(event);

                float delta = getDeltaDistance(event);
                long timeDiff = event.getEventTime() - lastDown.getDownTime();

                // A scroll that ends within the touch radius of its start is treated as a
                // selection.
                if (isScrolling && delta < maxTouchDistanceSquared) {
                    isScrolling = false;
                    isSelecting = true;
                }

                if (!ignoreLongTouch && !isScrolling && timeDiff > longPressDelta) {
                    isLongPress = true;
                    editor.showContextMenu();
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                lastMove = MotionEvent.obtain(event);

                delta = getDeltaDistance(event);
                timeDiff = event.getEventTime() - lastDown.getDownTime();

                if (delta > maxLongTouchDistanceSquared) {
                    ignoreLongTouch = true;
                }

                // Switching from selecting to scrolling first sends a synthetic DOWN at the
                // original down point, so the scroll views measure the drag from where the finger
                // first landed.
                if (isSelecting && delta > maxTouchDistanceSquared) {
                    isScrolling = true;
                    isSelecting = false;

                    sendEvent(verticalScrollView,
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, lastDown.getX(), lastDown.getY(), lastDown.getMetaState()));
                    sendEvent(horizontalScrollView,
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, lastDown.getX(), lastDown.getY(), lastDown.getMetaState()));
                }

                // A hold longer than the timeout without leaving the long-touch radius counts as a
                // long press even while the finger is still down.
                if (!ignoreLongTouch && timeDiff > longPressDelta && delta < maxLongTouchDistanceSquared) {
                    // The scroll views receive an UP first so they end the drag they were
                    // tracking.
                    if (isScrolling) {
                        sendEvent(verticalScrollView,
                                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_UP, lastDown.getX(), lastDown.getY(), lastDown.getMetaState()));
                        sendEvent(horizontalScrollView,
                                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_UP, lastDown.getX(), lastDown.getY(), lastDown.getMetaState()));
                    }

                    isLongPress = true;

                    sendEvent(editor,
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, event.getX(), event.getY(), event.getMetaState()));

                    editor.showContextMenu();

                    return true;
                }

                break;
        }

        if (isScrolling) {
            sendEvent(horizontalScrollView, event);
            sendEvent(verticalScrollView, event);
        }

        if (isSelecting) {
            MotionEvent eventDown = wrapEventOffset(event, MotionEvent.ACTION_DOWN);
            MotionEvent eventUp = wrapEventOffset(event, MotionEvent.ACTION_UP);

            editor.onTouchEvent(eventDown);
            editor.onTouchEvent(eventUp);
        }

        return true;
    }

    /**
     * Both overloads build a new event stamped with the current uptime as down and event time,
     * keeping x, y and meta state; only the action can differ.
     */
    public MotionEvent wrapEvent(MotionEvent event) {
        return this.wrapEvent(event, event.getAction());
    }

    public MotionEvent wrapEvent(MotionEvent event, int eventAction) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), eventAction, event.getX(), event.getY(), event.getMetaState());
    }

    /**
     * Maps overlay coordinates to editor content coordinates; a touch at x = 50 with a horizontal
     * scroll of 200 becomes x = 250.
     */
    public MotionEvent wrapEventOffset(MotionEvent event, int eventAction) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), eventAction, getXOffset(event.getX()), getYOffset(event.getY()), event.getMetaState());
    }

    private float getXOffset(float x) {
        return (float) horizontalScrollView.getScrollX() + x;
    }

    private float getYOffset(float y) {
        return (float) verticalScrollView.getScrollY() + y;
    }

    /**
     * Line is the rounded quotient of the scrolled y by line height: y 45, scroll 300, height 30
     * gives 345 / 30 = 11.5, rounded to 12. Lines past the end clamp to the last one, and an
     * editor with no lines yields offset 0.
     */
    private int getXYToOffset(float x, float y) {
        Layout l = editor.getLayout();
        int lineHeight = editor.getLineHeight();
        int line = Math.round(getYOffset(y) / lineHeight);
        if (line >= l.getLineCount()) {
            line = l.getLineCount() - 1;
            if (line < 0)
                return 0;
        }

        return l.getOffsetForHorizontal(line, getXOffset(x));
    }

    /**
     * Ends the gesture for onTouchEvent: clearing motions makes its later events fail the
     * preceding-down check until a new DOWN arrives.
     */
    public void resetGesture() {
        motions.clear();
        ignoreLongTouch = false;
        isScrolling = false;
        currPerformer = null;
    }

    /**
     * The selection is read before requestFocus and written back afterwards, so taking focus
     * leaves the caret where it was.
     */
    protected void regainFocus(EditText editText) {
        if (!editText.hasFocus()) {
            int origSelStart = editText.getSelectionStart();
            int origSelEnd = editText.getSelectionEnd();
            editText.requestFocus();
            editText.setSelection(origSelStart, origSelEnd);
        }
    }

    /**
     * Created lazily on the first touch; of all its callbacks only onLongPress does anything.
     */
    protected void initGestureDetector() {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    // Fires from the detector's own delayed timer rather than from a touch call,
                    // which is why it only sets a flag and clears the gesture for onTouchEvent to
                    // act on.
                    @Override
                    public void onLongPress(MotionEvent e) {
                        wasLongPress = true;
                        resetGesture();

                        editor.showContextMenu();
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                }
            );
        }
    }

    /**
     * Consumes every event. The detector sees each accepted event before the overlay's own
     * handling, so a pending long press can cancel the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Any other action value, including ones that carry pointer-index bits for additional
        // fingers, is consumed without effect.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_OUTSIDE && action != MotionEvent.ACTION_CANCEL)
        {
            return true;
        }

        initGestureDetector();
        gestureDetector.onTouchEvent(event);

        // The first event after a long press is swallowed, and because resetGesture emptied
        // motions the rest of that gesture is dropped too.
        if (wasLongPress) {
        	wasLongPress = false;
        	return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetGesture();
                motions.addLast(MotionEvent.obtain(event));
                this.regainFocus(editor);
                // The scroll views get a DOWN right away so they are ready to drag if the scroll
                // performer later claims the gesture.
                sendEvent(horizontalScrollView, wrapEvent(event, MotionEvent.ACTION_DOWN));
                sendEvent(verticalScrollView, wrapEvent(event, MotionEvent.ACTION_DOWN));
                initPointerId(event);
                break;

            // Without the reflection methods findPointerIndex returns 0, so on such platforms this
            // check reduces to the preceding-down test.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // ignore events without the first pointer or without a preceding down
                if (findPointerIndex(event, firstPointerId) < 0 || motions.size() <= 0) {
                    return true;
                }
                motions.addLast(MotionEvent.obtain(event));
                break;
        }

        // Until a performer claims the gesture, each event first goes to the scroll performer and,
        // if it declines, to the select performer; once claimed, only the claiming performer runs
        // and its result is ignored.
        if (currPerformer == null) {
            currPerformer = scrollPerformer.run();

            if (currPerformer == null) {
                currPerformer = selectPerformer.run();
            }
        } else {
            currPerformer.run();
        }

        // UP and CANCEL end the gesture after the performers ran, so they still saw the final
        // event.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            resetGesture();
        }

        return true;
    }

    /**
     * Alternate handler built on checkDelta: events are forwarded to the scroll views only while
     * consuming is on and did not just change.
     */
    public boolean onTouchEvent2(MotionEvent event) {
        boolean consumed = false;
        String tag = "ScrollTouchOverlay.onTouch";

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastDown = MotionEvent.obtain(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            lastUp = MotionEvent.obtain(event);
            if (checkDelta(event, tag)) {
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            lastMove = MotionEvent.obtain(event);
            if (checkDelta(event, tag)) {
                return true;
            }
        }

        if (isConsumingEvents && !consumingChanged) {
            sendEvent(verticalScrollView, event);
            sendEvent(horizontalScrollView, event);

            consumed = true;
        }

        return consumed;
    }

    /**
     * run returns the performer that should keep handling the gesture, or null to let the next
     * candidate try.
     */
    public abstract class Performer {
        public abstract Performer run();
    }

    /**
     * Id of the pointer that started the gesture; later events lacking it are ignored.
     */
    private int firstPointerId = 0;
    private Method getPointerIdMethod = null;
    private Method getPointerCountMethod = null;
    private Method findPointerIndexMethod = null;

    private int getFirstPointerId(MotionEvent event) {
        return this.getPointerCount(event) > 0 ? this.getPointerId(event, 0) : 0;
    }

    /**
     * Each reflective helper returns 0 when its method was not found or the invocation throws, so
     * callers see pointer 0 or index 0 by default.
     */
    private int getPointerCount(MotionEvent event_) {
        int res = 0;

        if (this.getPointerCountMethod != null) {
            try {
                res = (Integer) this.getPointerCountMethod.invoke(event_);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    private int getPointerId(MotionEvent event_, int index) {
        int res = 0;

        if (this.getPointerIdMethod != null) {
            try {
                res = (Integer) this.getPointerIdMethod.invoke(event_, index);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    private int findPointerIndex(MotionEvent event_, int pointerId) {
        int res = 0;

        if (this.findPointerIndexMethod != null) {
            try {
                res = (Integer) this.findPointerIndexMethod.invoke(event_, pointerId);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    // multi-touch methods are looked up by reflection, they only exist from API level 5 on
    private void initPointerMethods() {
        // If one lookup throws, handles assigned before it stay set and the later ones stay null.
        if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
            try {
                this.getPointerIdMethod = MotionEvent.class.getMethod("getPointerId", new Class[] {int.class});
                this.getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
                this.findPointerIndexMethod = MotionEvent.class.getMethod("findPointerIndex", new Class[] {int.class});
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            this.getPointerIdMethod = null;
            this.getPointerCountMethod = null;
            this.findPointerIndexMethod = null;
        }
    }

    /**
     * Called on each DOWN, so the filter follows whichever finger began the current gesture.
     */
    public void initPointerId(MotionEvent event_) {
        this.firstPointerId = this.getFirstPointerId(event_);
    }

}
