package com.priberel.teacher.ui.renxin;

import java.io.Serializable;

/**
 * A field of a task message template.
 */
public class TemplateBean implements Serializable {

	/**
	 * Primitive fields read 0 when the data lacks them, so multi, not_null, the show flags and the
	 * spacings then count as 0.
	 */
	private int id;

	/**
	 * Position of the field in the template.
	 */
	private int index;

	private String name;

	private String type;

	/**
	 * 1 when several values may be chosen.
	 */
	private int multi;

	private int not_null;

	private int show_icon;

	private int show_label;

	private int top_spacing;

	private int bottom_spacing;

	/**
	 * Texts of the choices, comma separated.
	 */
	private String texts;

	/**
	 * Values of the choices, comma separated.
	 */
	private String values;

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getMulti() {
		return multi;
	}

	public int getNot_null() {
		return not_null;
	}

	public int getShow_icon() {
		return show_icon;
	}

	public int getShow_label() {
		return show_label;
	}

	public int getTop_spacing() {
		return top_spacing;
	}

	public int getBottom_spacing() {
		return bottom_spacing;
	}

	public String getTexts() {
		return texts;
	}

	public String getValues() {
		return values;
	}
}
