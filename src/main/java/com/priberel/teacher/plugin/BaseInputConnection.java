/*
 * Input connection for MeansWebview that mostly passes calls to the platform base class, but
 * changes a few behaviours. commitText goes to a wrapped connection when one was given. Below
 * KitKat it commits text one character at a time. A single-character backspace is turned into a
 * DEL key press and release. finishComposingText hides the soft keyboard when the webview sets
 * keyboardAble to false, and reportFullscreenMode passes on the inverse of the flag it gets.
 */
package com.priberel.teacher.plugin;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.priberel.teacher.util.UIHelper;

public class BaseInputConnection extends android.view.inputmethod.BaseInputConnection {
	/**
	 * orig is non-null only with the three-argument constructor, and it then takes commitText in
	 * place of the base editable.
	 */
	private InputConnection orig;
	private MeansWebview webview;

    /**
     * targetView is cast to MeansWebview, so any other view type throws ClassCastException here.
     */
    public BaseInputConnection(View targetView, boolean fullEditor, InputConnection orig) {
        super(targetView, fullEditor);
        this.orig = orig;
        webview = (MeansWebview) targetView;
    }

    /**
     * Leaves orig and webview null, so commitText goes through the base class.
     */
    public BaseInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Starting at true means empty text on the pre-KitKat path makes no commit calls and
        // returns true.
        boolean result = true;

        if (this.orig == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                result = super.commitText(text, newCursorPosition);
            } else {
                // Below KitKat, commit one character at a time
                for (int i = 0; i < text.length(); i++) {
                    // The returned value is only that of the last character; for "ab" it is the
                    // result of committing "b".
                    result = super.commitText(text.subSequence(i, i + 1), newCursorPosition);
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // From KitKat on, the whole text is forwarded in one call.
                result = this.orig.commitText(text, newCursorPosition);
            } else {
                // Below KitKat, commit one character at a time
                for (int i = 0; i < text.length(); i++) {
                    result = this.orig.commitText(text.subSequence(i, i + 1), newCursorPosition);
                }
            }
        }

        return result;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Only the (1, 0) case becomes a DEL key press: (1, 0) sends DEL down then up, while (2,
        // 0) or (1, 1) go to the base deletion. Because of the short circuit, the up event is
        // skipped when the down event returns false.
        if (beforeLength == 1 && afterLength == 0) {
            boolean result = true;
            result = result && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            result = result && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            return result;
        } else {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
    
    /**
     * Both events share eventTime as their down time, and the up event gets a fresh event time.
     * Each event is flagged as coming from the soft keyboard on the virtual keyboard device, so it
     * looks like a real key tap.
     */
    private void sendKeyPress(int key) {
        final long eventTime = SystemClock.uptimeMillis();
        sendKeyEvent(new KeyEvent(eventTime, eventTime,
            KeyEvent.ACTION_DOWN, key, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
            KeyEvent.FLAG_SOFT_KEYBOARD));
        sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime,
            KeyEvent.ACTION_UP, key, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
            KeyEvent.FLAG_SOFT_KEYBOARD));
    }

    @Override
    public Editable getEditable() {
        return super.getEditable();
    }

    @Override
    public boolean beginBatchEdit() {
        return super.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit() {
        return super.endBatchEdit();
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return super.clearMetaKeyStates(states);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return super.commitCorrection(correctionInfo);
    }

    @Override
    public boolean finishComposingText() {
        // When the webview turns input off, the keyboard is hidden, but composition still finishes
        // through the base class below.
        if(webview.keyboardAble == false)
        {
            UIHelper.HideKeyboard(webview.getRootView().getContext(), webview, null);
        }
        
    	return super.finishComposingText();
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return super.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return super.getExtractedText(request, flags);
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return super.getTextBeforeCursor(n, flags);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return super.getSelectedText(flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        return super.getTextAfterCursor(n, flags);
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        return super.performEditorAction(actionCode);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return super.performContextMenuAction(id);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return super.performPrivateCommand(action, data);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return super.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean setSelection(int start, int end) {
        return super.setSelection(start, end);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
    	
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        // The base class is told the opposite of what the editor reports: true becomes false and
        // false becomes true.
        return super.reportFullscreenMode(!enabled);
    }
}
