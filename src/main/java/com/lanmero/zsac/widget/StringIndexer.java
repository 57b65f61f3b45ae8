/*
 * SectionIndexer that treats each character of the alphabet string as a section and locates it in
 * the sort-key list by its upper-cased letter. Both lookups use indexOf, so a letter absent from
 * the list, or a key absent from the alphabet, yields -1.
 */
package com.lanmero.zsac.widget;

import android.widget.SectionIndexer;

import java.util.List;

public class StringIndexer implements SectionIndexer {

    private List<String> sortKeys;
    private CharSequence alphabetStr;

    public StringIndexer(List<String> sortKeys, CharSequence alphabet) {
        this.sortKeys = sortKeys;
        this.alphabetStr = alphabet;
    }

    @Override
    public Object[] getSections() {
        Object[] objs = new Object[alphabetStr.length()];
        char[] charArr = alphabetStr.toString().toCharArray();
        for (int i = 0; i < objs.length; i++) {
            objs[i] = charArr[i];
        }

        return objs;
    }

    @Override
    public int getPositionForSection(int section) {

        int positionToFind = -1;

        // A section past the end falls back to the last alphabet character. For example, with
        // "ABC", section 5 looks up "C".
        if (section < alphabetStr.length()) {
            char c = alphabetStr.charAt(section);// 取得索引处对应的字符
            positionToFind = sortKeys.indexOf(String.valueOf(c).toUpperCase());// 查询此字符第一次出现的位置
        } else {
            char c = alphabetStr.charAt(alphabetStr.length() - 1);// 取得索引处对应的字符
            positionToFind = sortKeys.indexOf(String.valueOf(c).toUpperCase());// 查询此字符第一次出现的位置
        }

        return positionToFind;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first index of the key within the alphabet string. For example, key "B" in
        // "#ABC" gives 2.
        String currentLetter = sortKeys.get(position);
        return alphabetStr.toString().indexOf(currentLetter);
    }
}
