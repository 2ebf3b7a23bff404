/*
 * A holder of a country's Chinese and English names, nc, ac and sort letter. The strings start out
 * empty, so a getter returns null only after a setter has stored null.
 */
package com.views.country;

/** A country of the region list (get_dict). */
public class CountryBean {
	private String cn_name = "";
	private String en_name = "";
	private String nc = "";
	private int ac;
	/**
	 * SortAdapter reads the first character, so it must not be empty when the bean is shown.
	 */
	private String sortLetters = "";

	public String getCn_name() {
		return cn_name;
	}

	public void setCn_name(String cn_name) {
		this.cn_name = cn_name;
	}

	public String getEn_name() {
		return en_name;
	}

	public void setEn_name(String en_name) {
		this.en_name = en_name;
	}

	public String getNc() {
		return nc;
	}

	public void setNc(String nc) {
		this.nc = nc;
	}

	public int getAc() {
		return ac;
	}

	public void setAc(int ac) {
		this.ac = ac;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
