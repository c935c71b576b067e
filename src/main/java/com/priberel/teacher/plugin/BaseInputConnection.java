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
	private InputConnection orig;
	private MeansWebview webview;

    public BaseInputConnection(View targetView, boolean fullEditor, InputConnection orig) {
        super(targetView, fullEditor);
        this.orig = orig;
        webview = (MeansWebview) targetView;
    }

    public BaseInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean result = true;

        if (this.orig == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                result = super.commitText(text, newCursorPosition);
            } else {
                // Below KitKat, commit one character at a time
                for (int i = 0; i < text.length(); i++) {
                    result = super.commitText(text.subSequence(i, i + 1), newCursorPosition);
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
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
        if (beforeLength == 1 && afterLength == 0) {
            boolean result = true;
            result = result && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            result = result && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            return result;
        } else {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
    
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
        Editable result = super.getEditable();
        return result;
    }

    @Override
    public boolean beginBatchEdit() {
        boolean result = super.beginBatchEdit();
        return result;
    }

    @Override
    public boolean endBatchEdit() {
        boolean result = super.endBatchEdit();
        return result;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        boolean result = super.clearMetaKeyStates(states);
        return result;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        boolean result = super.commitCompletion(text);
        return result;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        boolean result = super.commitCorrection(correctionInfo);
        return result;
    }

    @Override
    public boolean finishComposingText() {
        if(webview.keyboardAble == false)
        {
            UIHelper.HideKeyboard(webview.getRootView().getContext(), webview, null);
        }
        
    	boolean result = super.finishComposingText();
        return result;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        int result = super.getCursorCapsMode(reqModes);
        return result;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        ExtractedText result = super.getExtractedText(request, flags);
        return result;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        CharSequence result = super.getTextBeforeCursor(n, flags);
        return result;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        CharSequence result = super.getSelectedText(flags);
        return result;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        CharSequence result = super.getTextAfterCursor(n, flags);
        return result;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        boolean result = super.performEditorAction(actionCode);
        return result;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        boolean result = super.performContextMenuAction(id);
        return result;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        boolean result = super.performPrivateCommand(action, data);
        return result;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        boolean result = super.requestCursorUpdates(cursorUpdateMode);
        return result;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean result = super.setComposingText(text, newCursorPosition);
        return result;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        boolean result = super.setComposingRegion(start, end);
        return result;
    }

    @Override
    public boolean setSelection(int start, int end) {
        boolean result = super.setSelection(start, end);
        return result;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
    	
        boolean result = super.sendKeyEvent(event);
        return result;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        boolean result = super.reportFullscreenMode(!enabled);
        return result;
    }
}
