/*
 * Converts Chinese text to toneless lower-case pinyin through pinyin4j, one character at a time.
 * Both public methods build one output format and pass each character to toPinyin, which returns
 * the first reading, or null for a character pinyin4j does not know. The full form puts the
 * separator between syllables and between a syllable and the other text next to it; the short form
 * keeps only each syllable's first letter. Any other character is copied unchanged.
 */
package com.priberel.teacher.util.pinyin;

import android.content.Context;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（由pinyin4j完成），多音字取第一个读音，非汉字原样保留
 */
public class PinyinHelper {

	/**
	 * 转为拼音，各汉字的拼音之间用separator分隔
	 * @param str 要转换的字符串
	 * @param separator 分隔符
	 * @param format 拼音格式
	 * @param context 上下文
	 */
	public static String convertToPinyinString(String str, String separator, PinyinFormat format, Context context) {
		// The same format object is reused for every character of the string.
		HanyuPinyinOutputFormat outputFormat = createFormat(format);
		StringBuilder sb = new StringBuilder();
		// Tracks whether the last output was a syllable, so that a separator also goes between a
		// syllable and the text after it. For "a张三b" with " ": "a", then "a zhang", "a zhang san",
		// "a zhang san b". Runs of other characters such as "ab" get no separator.
		boolean lastIsPinyin = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String pinyin = toPinyin(c, outputFormat);
			if (pinyin != null) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(pinyin);
				lastIsPinyin = true;
			} else {
				if (lastIsPinyin) {
					sb.append(separator);
				}
				sb.append(c);
				lastIsPinyin = false;
			}
		}
		return sb.toString();
	}

	/**
	 * 拼音首字母，如"张三"为"zs"
	 */
	public static String getShortPinyin(String str, Context context) {
		HanyuPinyinOutputFormat outputFormat = createFormat(PinyinFormat.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String pinyin = toPinyin(c, outputFormat);
			// For example, "张三1" gives "zs1", since the digit has no pinyin and is kept.
			if (pinyin != null && pinyin.length() > 0) {
				sb.append(pinyin.charAt(0));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static HanyuPinyinOutputFormat createFormat(PinyinFormat format) {
		HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
		outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// With WITH_V, ü is written as v, so 绿 becomes "lv".
		outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		return outputFormat;
	}

	/**
	 * 单个汉字的拼音，不是汉字时返回null
	 */
	private static String toPinyin(char c, HanyuPinyinOutputFormat outputFormat) {
		try {
			String[] array = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, outputFormat);
			if (array == null || array.length == 0) {
				return null;
			}
			return array[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// The format is fixed in createFormat, so a bad combination surfaces as an unchecked
			// exception rather than a checked one.
			throw new IllegalArgumentException(e);
		}
	}
}
