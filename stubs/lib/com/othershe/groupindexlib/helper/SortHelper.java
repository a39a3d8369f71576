// Stand-in for the othershe GroupIndexLib library (not served): sorts items by the first letter of
// their sort field (pinyin for Chinese characters, through pinyin4j) and gives each item's tag,
// "#" for anything that is not a letter, sorted last.
package com.othershe.groupindexlib.helper;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SortHelper<T> {
    public abstract String sortField(T data);

    public void sortByLetter(List<T> list) {
        Collections.sort(list, (a, b) -> sortKey(a).compareTo(sortKey(b)));
    }

    public List<String> getTags(List<T> list) {
        List<String> tags = new ArrayList<>();
        for (T data : list) tags.add(tag(data));
        return tags;
    }

    private String tag(T data) {
        String key = spell(sortField(data));
        char first = key.isEmpty() ? '#' : key.charAt(0);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    private String sortKey(T data) {
        String tag = tag(data);
        return ("#".equals(tag) ? "[" : tag) + spell(sortField(data));
    }

    private static String spell(String text) {
        StringBuilder sb = new StringBuilder();
        if (text == null) return "";
        for (char c : text.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
        }
        return sb.toString().toUpperCase();
    }
}
