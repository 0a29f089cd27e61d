/*
 * Makes a SurfaceView act as a text target for the soft keyboard, passing keyboard input to hook
 * methods that subclasses override. The view creates one EditInputConnection and hands it out
 * again on each onCreateInputConnection call. That connection holds the pending composition in
 * mComposeText and mFinishCompose. It sends composing text to doComposeText, finished text to
 * doCommitText, newline commits to insertParagraph and deletions to deleteLastInputChar; here
 * those hooks only log or do nothing. Keyboard visibility comes in through keyboardStatusChanged,
 * while showKeyboard and hideKeyboard request changes. A back key pressed before the keyboard sees
 * it is passed to MainActivity to close the keyboard.
 */
package com.quatenix.office;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.quatenix.office.utils.KeyboardStatusTracker;
import com.quatenix.office.utils.Util;

public class EditableSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, KeyboardStatusTracker.Listener {
    SurfaceHolder mHolder; // the SurfaceHolder for this surface
    private boolean mShowSoftKeyboard = false;
    private EditInputConnection mEdtInputConnection = null;
    private InputMethodManager  mImm = null;

    /**
     * Set true by a successful showKeyboard and cleared by hideKeyboard or by a back key that
     * closed the keyboard; while true, fling and scroll gestures hide the keyboard.
     */
    protected boolean mEditing = false;
    protected boolean mEvent = true;

    private boolean mKeyboardEnabled = true;
    /**
     * Written and read only through the synchronized setActive and isSurfaceActive: true between
     * surfaceCreated and surfaceDestroyed.
     */
    private boolean active;
    /**
     * Cached result of the keyboard check, refreshed on every surface change and every new input
     * connection; isGoogleKoreanKeyboard returns this cache without checking again.
     */
    private boolean currentKeyboardGoogleKoreanKeyboard;
    /**
     * Changed only by keyboardStatusChanged; showKeyboard returns false without acting while this
     * is true.
     */
    private boolean keyboardShowing = false;
    /**
     * Set when a back key-down closed the keyboard, so that the matching key-up is consumed once
     * and the flag cleared.
     */
    boolean consumePreImeBackkeyUp = false;

    enum TouchEventState
    {
        TOUCH_UNKNOWN,
        TOUCH_MOVE,
        TOUCH_UP,
        TOUCH_DOWN,
    }
 
    private TouchEventState mTouchEventState = TouchEventState.TOUCH_UNKNOWN;

    /**
     * BaseInputConnection in full editor mode, so super keeps its own editable text in step with
     * the calls forwarded to this view's hooks.
     */
    private class EditInputConnection extends BaseInputConnection {
        private static final String TAG = "EditInputConnection";
        private static final boolean DEBUG = true;
        private final EditableSurfaceView mView;

        /**
         * Composition in progress, or "" when there is none; mFinishCompose is false from
         * setComposingText until a commit or finish.
         */
        CharSequence mComposeText= "";
 
        private boolean mFinishCompose = true;

        public EditInputConnection(EditableSurfaceView view) {
            super(view, true);
            mView = view;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            Logger.d("aaaaa [%s] %d",text.toString(),newCursorPosition);

            String t = text.toString();
            if (t.equals("\n") || t.equals("\r") || t.equals("\r\n")) {
                insertParagraph();
            } else {
                // A pending composition is flushed before the new text only if it differs and
                // composing already finished; while composing, e.g. pending "ab" then commit
                // "abc", only "abc" is passed, so the commit replaces the composition.
                if (!mComposeText.equals(text)) {
                    if(mFinishCompose) {
                        mView.doCommitText(mComposeText);
                        mComposeText = "";
                    }
                }
                mView.doCommitText(text);
            }
            
            // Every commit, newline or not, leaves no composition pending.
            mComposeText = "";
            mFinishCompose = true;
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean finishComposingText() {
            Logger.d("aaaaa");
            if (!mComposeText.equals("")) {
                mView.doCommitText(mComposeText);
                mComposeText = "";
            }
            mFinishCompose = true;

            return super.finishComposingText();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            Logger.d("aaaaa %d,%d",beforeLength, afterLength);

            // Only beforeLength is replayed, as one deleteLastInputChar call per character;
            // afterLength reaches super alone.
            for(int i = 0 ; i < beforeLength ; ++i) { 
                mView.deleteLastInputChar();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            Logger.d("aaaaa [%s] %d",text,newCursorPosition);

            // A null composing text is accepted but changes no state and skips super.
            if (text == null) {
                return true;
            }
            
            mComposeText = text;
            mView.doComposeText(mComposeText);
            mFinishCompose = false;

            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            Logger.d("aaaaa %s", event);

            // Key events skip BaseInputConnection and go to the view's sendKeyEvent, whose result
            // is returned.
            return mView.sendKeyEvent(event);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request,
                int flags) {

            Logger.d("aaaaa %s %d",request, flags);

            return super.getExtractedText(request,flags);
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            Logger.d("aaaaa %s %d",length,flags);

            // Some keyboards misbehave unless text appears to exist around the cursor
            if (length == 1) {
                if( Util.isDodolKeyboard(getContext())) {
                    return " ";
                }
            }
             
            else if (length == 140) {
                if (Util.isSamsungKeyboard(getContext())) {
                    return " ";
                }
            }

            return super.getTextBeforeCursor(length, flags);
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            Logger.d("aaaaa %s %d",length,flags);

            // Same single-space answer as before the cursor, but only for one-character requests.
            if (length == 1) {
                if (Util.isDodolKeyboard(getContext())) {
                    return " ";
                }
            }
 

            return super.getTextAfterCursor(length, flags);
        }

        /**
         * Clearing mComposeText elsewhere, as onSingleTapConfirmed does, ends the composition
         * here, because an empty text forces mFinishCompose true before it is tested.
         */
        public boolean isComposing() {

            if (mComposeText.equals("")) {
                mFinishCompose = true;
            }
   
            if (mFinishCompose)
                return false;

            return true;
        }
    }

    public EditableSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();    }

    public EditableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditableSurfaceView(Context context) {
        super(context);
        init();
    }

    /**
     * Focusable in touch mode so that requestFocus in showKeyboard can succeed and the keyboard
     * can attach to this view.
     */
    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        setFocusable(true); // make sure we get key events
        setFocusableInTouchMode(true);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        setActive(true);
    }

    private synchronized void setActive(boolean active) {
        this.active = active;
    }
    public synchronized boolean isSurfaceActive() {
        return active;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        currentKeyboardGoogleKoreanKeyboard = Util.isGoogleKoreanKeyboard(getContext());
    }

    /**
     * The keyboard is hidden whenever the surface goes away, which also drops any composition.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        setActive(false);
        hideKeyboard();
    }

    /**
     * Consumes every touch without passing it to any gesture handling.
     */
    public boolean onTouchEvent(MotionEvent event){
        
        return true;
    } 

    public boolean onDown(MotionEvent e) {
        
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        if (mEditing) {
            hideKeyboard();
        }
        
        return true;
    }

    /**
     * A long press ends composition, so pending text is committed before whatever the press does.
     */
    public void onLongPress(MotionEvent e) {
        if(mEdtInputConnection != null) {
            mEdtInputConnection.finishComposingText() ;
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        if (mEditing) {
            hideKeyboard();
        }

        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {

        return true;
    }

    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {

        if(mEdtInputConnection !=null) {
            // Drops the pending composition without committing it.
            mEdtInputConnection.mComposeText = "";
        }

        return true;
    }

    /**
     * Turns off the extracted-text UI and fullscreen editing, asks for multi-line input and clears
     * the auto-complete and auto-correct flags before returning the shared connection.
     */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        }
    
        outAttrs.inputType |= EditorInfo.TYPE_NULL;
        outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE;
        outAttrs.inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        outAttrs.inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;            

        // Created once and reused, so composition state survives the restartInput calls made by
        // showKeyboard and finishComposingText.
        if (mEdtInputConnection == null) {
            mEdtInputConnection = new EditInputConnection(EditableSurfaceView.this);
        } 

        currentKeyboardGoogleKoreanKeyboard = Util.isGoogleKoreanKeyboard(getContext());

        return mEdtInputConnection;
    }

    public boolean isComposingText() {
        if (mEdtInputConnection == null) {
            return false;
        } else {
            return mEdtInputConnection.isComposing();
        }
    }

    /**
     * Hook for committed text; only logs here, subclasses supply the editing.
     */
    public void doCommitText(CharSequence text) {
        Logger.d("aaaaa [%s]",text);
    }
    public void doComposeText(CharSequence text) {
        Logger.d("aaaaa [%s]",text);

    }

    /**
     * Reports every key event as handled without acting on it.
     */
    public boolean sendKeyEvent(KeyEvent keyevent) {
        Logger.d("aaaaa [%s]", keyevent);
        return true;
    }

    public void finishComposingText() {
        if (mEdtInputConnection == null) {
            Logger.d("mEdtInputConnection null ...");
        }
        else {
            Logger.d("process mEdtInputConnection finishComposingText ...");
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flushes the pending text, then restarts input so the keyboard drops its own
            // composing state too.
            mEdtInputConnection.finishComposingText();
            mgr.restartInput(EditableSurfaceView.this);    
        }
    }

    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
         
        boolean result = true;
        // Back key-down asks the activity to close the keyboard; on success both it and its key-up
        // are consumed. Other keys, and back presses that close nothing, go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                MainActivity activity = (MainActivity) Util.getActivity(getContext());
                boolean success = activity.tryCloseKeyboard();
                if (success) {
                    mEditing = false;
                    consumePreImeBackkeyUp = true;
                    return result;
                }
            }
            else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (consumePreImeBackkeyUp) {
                    consumePreImeBackkeyUp = false;
                    return result;
                }
            }                
        } 

        result = super.onKeyPreIme(keyCode, event); 
        return result;        
    } 

    /**
     * Hook called once per character deleted before the cursor; empty here.
     */
    public void deleteLastInputChar() {}
 
    /**
     * Returns false if the keyboard is already up, is disabled or no input manager exists;
     * otherwise focuses, marks editing, restarts input so a fresh connection is requested, and
     * asks for the keyboard.
     */
    public boolean showKeyboard() {
    
        if (isKeyboardShowing())
            return false;

        if(!mKeyboardEnabled)
            return false;

        mImm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (mImm != null) {
            requestFocus();
            mEditing = true;
            mImm.restartInput(EditableSurfaceView.this);
            mImm.showSoftInput(EditableSurfaceView.this, 0);

            return true;
        }
        return false;
    }

    // Hide the soft keyboard if it is showing.
    public boolean hideKeyboard() {
        
        // The composition is thrown away, not committed, when the keyboard is hidden.
        if (mEdtInputConnection != null) {
            mEdtInputConnection.mComposeText = "";
            mEdtInputConnection.mFinishCompose = true;
        }
        
        boolean result = false;
        mEditing = false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The result is only what the input manager reports about hiding.
            result = imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }

        return result; 
    } 

    final public boolean isKeyboardShowing() {
        return keyboardShowing;
    }
    
    /**
     * Affects only showKeyboard; a keyboard already up and hideKeyboard are unaffected.
     */
    public void setEnableKeyboard(boolean enable) {
        mKeyboardEnabled = enable;
    }

    public void onEvent() {
        mEvent = true;
    }

    public void offEvent() {
        mEvent = false;
    }

    final protected boolean isGoogleKoreanKeyboard() {
    
        Logger.d("isGoogleKoreanKeyboard : %b",currentKeyboardGoogleKoreanKeyboard);    
        return currentKeyboardGoogleKoreanKeyboard;
    }

    /**
     * Hook for a committed newline ("\n", "\r" or "\r\n"); empty here.
     */
    protected void insertParagraph() {}

    @Override
    final public void keyboardStatusChanged(boolean show) {
        boolean prev = keyboardShowing;
        keyboardShowing = show;
        // Only the change from shown to hidden notifies the native side; showing, or a repeat of
        // the same state, is just stored.
        if (prev && !show) {
            MainActivity activity = (MainActivity) Util.getActivity(getContext());
            NativeQuatenixOffice nso = activity.getNativeQuatenixOffice();
            nso.hideKeyboardEvent();
            
            // document type 3 is a spreadsheet
            if (nso.getDocumentType() == 3) {
                nso.setCellSelectionEnable(true);
            }
        }
    }
}
