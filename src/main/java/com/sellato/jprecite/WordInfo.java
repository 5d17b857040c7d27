package com.sellato.jprecite;

/**
 * One word: the six fields of a word_jp row and of a saved record in MyWordBank, in that order.
 */
public class WordInfo {
	public String word = "";
	public String hybrid = "";
	public String desc_eng = "";
	public String desc_zh = "";
	public String type = "";
	public String extra = "";
}
