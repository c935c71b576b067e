/*
 * Holds the list of emoticon sets given to a Builder; build() wraps it, and the getter returns
 * that same list object, not a copy.
 */
package com.priberel.teacher.keyboard.utils;

import com.priberel.teacher.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/**
 * What an emoticon keyboard shows: its emoticon sets, one tab and one run of pages each.
 */
public class EmoticonsKeyboardBuilder {

	private final ArrayList<EmoticonSetBean> emoticonSetBeanList;

	private EmoticonsKeyboardBuilder(Builder builder) {
		// A Builder whose list was never set, or was set to null, yields an empty list, so callers
		// can loop over the result without a null check.
		this.emoticonSetBeanList = builder.emoticonSetBeanList == null ? new ArrayList<EmoticonSetBean>()
				: builder.emoticonSetBeanList;
	}

	public ArrayList<EmoticonSetBean> getEmoticonSetBeanList() {
		return emoticonSetBeanList;
	}

	public static class Builder {

		private ArrayList<EmoticonSetBean> emoticonSetBeanList;

		public Builder setEmoticonSetBeanList(ArrayList<EmoticonSetBean> emoticonSetBeanList) {
			this.emoticonSetBeanList = emoticonSetBeanList;
			return this;
		}

		public EmoticonsKeyboardBuilder build() {
			return new EmoticonsKeyboardBuilder(this);
		}
	}
}
