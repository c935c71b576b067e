/*
 * Limits an amount field to digits and one decimal point, with no leading point, nothing typed
 * after a lone "0", at most two decimals, and a value up to Integer.MAX_VALUE. Returning ""
 * rejects the typed text, while returning the replaced part of dest keeps the field as it was.
 */
package com.priberel.teacher.wxapi;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检查输入金额的正确性
 */
public class CashierInputFilter implements InputFilter {
	Pattern mPattern;

	private static final String POINTER = ".";
	private static final int POINTER_LENGTH = 2;
	private static final String ZERO = "0";
	private static final int MAX_VALUE = Integer.MAX_VALUE;

	public CashierInputFilter() {
		mPattern = Pattern.compile("([0-9]|\\.)*");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String sourceText = source.toString();
		String destText = dest.toString();

		// 验证删除等按键
		if (TextUtils.isEmpty(sourceText)) {
			return ""; 
		}

		Matcher matcher = mPattern.matcher(source);
		// 已经存在小数点的情况下，只能输入数字
		if (destText.contains(POINTER)) {
			if (!matcher.matches()) {
				return "";
			} else {
				if (POINTER.equals(source.toString())) { // 只能输入一个小数点
					return "";
				}
			}

			// 验证小数点精度，保证小数点后只能输入两位
			int index = destText.indexOf(POINTER);
			// Counts characters from the point to the edit end; e.g. dest "12.34" has its point at
			// 2, and typing at 5 gives 3 > 2, so it is rejected.
			int length = dend - index;
			if (length > POINTER_LENGTH) {
				return dest.subSequence(dstart, dend);
			}
		} else {
			// 没有输入小数点的情况下，只能输入小数点和数字，但首位不能输入小数点和0
			if (!matcher.matches()) {
				return "";
			} else {
				if (POINTER.equals(source.toString())
						&& TextUtils.isEmpty(destText)) {
					return "";
				}
			}

			if (!POINTER.equals(source.toString())) {
				if (ZERO.equals(destText)) {
					return "";
				}
			}
		}

		// 验证输入金额的大小
		double sumText;
		try {
			// The typed text is appended to the end for this check, whatever the real cursor
			// position.
			sumText = Double.parseDouble(destText + sourceText);
		} catch (NumberFormatException e) {
			return dest.subSequence(dstart, dend);
		}
		if (sumText > MAX_VALUE) {
			return dest.subSequence(dstart, dend);
		}

		// For a plain insertion dstart equals dend, so only the typed text is returned.
		return dest.subSequence(dstart, dend) + sourceText;
	}
}
