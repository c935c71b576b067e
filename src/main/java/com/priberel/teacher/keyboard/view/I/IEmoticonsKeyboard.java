package com.priberel.teacher.keyboard.view.I;

import com.priberel.teacher.keyboard.utils.EmoticonsKeyboardBuilder;

/**
 * A keyboard that shows the emoticon sets of a builder.
 */
public interface IEmoticonsKeyboard {

	/**
	 * Gives the keyboard the builder whose emoticon sets it shows.
	 */
	public void setBuilder(EmoticonsKeyboardBuilder builder);
}
