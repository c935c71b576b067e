package com.priberel.teacher.ui.mail;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Address field of MailSendActivity. The text is the addresses separated by spaces;
 * appendContent adds one and shows it as a single chip (MailEditTextEntity with its
 * MailEditTextDrawable). Deleting into a chip removes the whole address.
 */
public class MailEditText extends EditText {

	/**
	 * entities and spans are parallel lists: index i of one belongs to index i of the other, so
	 * they are always added and removed together.
	 */
	private List<MailEditTextEntity> entities = new ArrayList<MailEditTextEntity>();
	private List<ImageSpan> spans = new ArrayList<ImageSpan>();
	/**
	 * Set while this class edits the text itself, so the watcher does not run checkEntities on
	 * those edits.
	 */
	private boolean updating = false;

	private final TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!updating) {
				checkEntities(s);
			}
		}
	};

	public MailEditText(Context context) {
		super(context);
		addTextChangedListener(watcher);
	}

	public MailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(watcher);
	}

	public MailEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(watcher);
	}

	/**
	 * Adds an address after the current text, separated by a space, as one chip.
	 */
	public void appendContent(String address) {
		Editable text = getText();
		updating = true;
		// A space is added only when the text does not already end with one; empty text gets none.
		if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
			text.append(" ");
		}
		MailEditTextEntity entity = new MailEditTextEntity();
		entity.name = address;
		entity.outKey = address;
		entity.start = text.length();
		text.append(address);
		entity.end = text.length();
		entity.drawable = new MailEditTextDrawable(address, getTextSize());
		ImageSpan span = new ImageSpan(entity.drawable, ImageSpan.ALIGN_BOTTOM);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the chip, so its length
		// stays the address length.
		text.setSpan(span, entity.start, entity.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		entities.add(entity);
		spans.add(span);
		updating = false;
		setSelection(text.length());
	}

	/**
	 * Brings the chips' ranges up to date; a chip whose text was cut is removed with the rest of
	 * its address.
	 */
	private void checkEntities(Editable text) {
		updating = true;
		// Walks backwards so that removing index i leaves the lower, not yet visited indices in
		// place.
		for (int i = entities.size() - 1; i >= 0; i--) {
			MailEditTextEntity entity = entities.get(i);
			ImageSpan span = spans.get(i);
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			// A span the editor dropped (start -1), or one whose text no longer has the address's
			// length, was partly deleted; whatever is left of the address is deleted too.
			if (start < 0 || end - start != entity.name.length()) {
				text.removeSpan(span);
				if (start >= 0 && end > start) {
					text.delete(start, end);
				}
				entities.remove(i);
				spans.remove(i);
			} else {
				entity.start = start;
				entity.end = end;
			}
		}
		updating = false;
	}

	/**
	 * Called by the screen when it closes: lets go of the chips.
	 */
	public void onDestroy() {
		removeTextChangedListener(watcher);
		entities.clear();
		spans.clear();
	}
}
