package com.priberel.teacher.keyboard.view;

import android.content.Context;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.priberel.teacher.keyboard.utils.EmoticonsRexgexUtils;

/**
 * Input field that shows emoticon codes such as "[微笑]" as their pictures while the text keeps
 * the codes. The delete key removes a whole emoticon before the cursor at once.
 */
public class EmoticonsEditText extends EditText {

	public EmoticonsEditText(Context context) {
		super(context);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		Editable editable = getEditableText();
		if (editable == null)
			return;
		// Spans are rebuilt from the codes, so a code that was cut apart shows as text again.
		for (ImageSpan span : editable.getSpans(0, editable.length(), ImageSpan.class)) {
			editable.removeSpan(span);
		}
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the pictures take this field's font
		// height.
		EmoticonsRexgexUtils.setTextFace(getContext(), this, editable.toString(), editable, -2, -2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			Editable editable = getEditableText();
			int start = getSelectionStart();
			int end = getSelectionEnd();
			// Only a bare cursor is handled here. A selection, or a cursor at the start, goes to
			// the default handling.
			if (editable != null && start == end && start > 0) {
				for (ImageSpan span : editable.getSpans(start, start, ImageSpan.class)) {
					// Only a picture that ends exactly at the cursor is removed whole. Returning
					// true consumes the key, so no further character is deleted.
					if (editable.getSpanEnd(span) == start) {
						editable.delete(editable.getSpanStart(span), start);
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
