/*
 * A single shared parser that turns each Chinese character into its pinyin without tone marks and
 * keeps every other character as it is; a null input gives "".
 */
package com.views.country;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/** Spells Chinese characters in pinyin; other characters stay as they are. */
public class CharacterParser {
	private static CharacterParser instance = new CharacterParser();
	private final HanyuPinyinOutputFormat _format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		_format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static CharacterParser getInstance() {
		return instance;
	}

	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		if (chs == null) {
			return "";
		}
		for (char c : chs.toCharArray()) {
			String[] py = null;
			try {
				// pinyin4j returns null for characters that are not Chinese, and a conversion
				// exception is swallowed, so either way the character itself is kept.
				py = PinyinHelper.toHanyuPinyinStringArray(c, _format);
			} catch (Exception e) {
			}
			// A character with several readings uses the first one.
			sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
		}
		return sb.toString();
	}
}
