/*
 * Orders countries by sort letter with "#" after every other letter; equal letters fall back to
 * the English name, or to the pinyin of the Chinese name when the English name is empty, ignoring
 * case.
 */
package com.views.country;

import java.util.Comparator;

/** Orders by the sort letter, "#" last, then by name. */
public class PinyinComparator implements Comparator<CountryBean> {
	@Override
	public int compare(CountryBean o1, CountryBean o2) {
		String l1 = o1.getSortLetters(), l2 = o2.getSortLetters();
		if (!l1.equals(l2)) {
			if (l1.equals("#")) {
				return 1;
			}
			if (l2.equals("#")) {
				return -1;
			}
			return l1.compareTo(l2);
		}
		CharacterParser p = CharacterParser.getInstance();
		String n1 = o1.getEn_name().equals("") ? p.getSelling(o1.getCn_name()) : o1.getEn_name();
		String n2 = o2.getEn_name().equals("") ? p.getSelling(o2.getCn_name()) : o2.getEn_name();
		return n1.compareToIgnoreCase(n2);
	}
}
