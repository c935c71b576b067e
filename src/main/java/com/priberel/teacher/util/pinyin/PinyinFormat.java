package com.priberel.teacher.util.pinyin;

/**
 * 拼音的输出格式
 */
public enum PinyinFormat {
	/** 不带声调 */
	WITHOUT_TONE
}
