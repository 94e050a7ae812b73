package com.priratia.svwentrynaviapp.log;

import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 汉语拼音处理类
 */
public class PinyinConverter {

    private static PinyinConverter instance;

    public class PinyinToken {

    }

    private static final String CHINESE_LANGUAGE = Locale.CHINESE.getLanguage().toLowerCase();
    private static final String JAPANESE_LANGUAGE = Locale.JAPANESE.getLanguage().toLowerCase();
    private static final String KOREAN_LANGUAGE = Locale.KOREAN.getLanguage().toLowerCase();

    private String language;
    /**
     * find() succeeds when any single character falls in this range; for example, "Li明" matches
     * and "Lee" does not.
     */
    private Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");

    private final SparseArray<PinyinToken> cache = new SparseArray<PinyinToken>();
    private final PinyinToken token = new PinyinToken();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    private PinyinConverter() {
        setLanguage(null);
    }

    /**
     * A null locale falls back to the default locale, and the language code is stored in lower
     * case.
     */
    public void setLanguage(Locale locale) {
        if (locale == null) {
            language = Locale.getDefault().getLanguage().toLowerCase();
        } else {
            language = locale.getLanguage().toLowerCase();
        }
    }

    /**
     * A null or empty token list gives "". For example, tokens [type 2, pinyin "ZHANG"] and [type
     * 1, raw " A"] give "zhang a".
     */
    public String toPinyin(String name) {
        ArrayList<ImageLoader.Token> list = ImageLoader.getInstance().toTokens(name);
        StringBuilder sb = new StringBuilder();

        if (list != null && list.size() > 0) {
            for (ImageLoader.Token t : list) {
                if (2 == t.type) {
                    sb.append(t.pinyin);
                } else {
                    sb.append(t.raw);
                }
            }
        }
        return sb.toString().toLowerCase();
    }

    public String toCapitalizedPinyin(String name) {
        ArrayList<ImageLoader.Token> list = ImageLoader.getInstance().toTokens(name);
        StringBuilder sb = new StringBuilder();

        if (list != null && list.size() > 0) {
            for (ImageLoader.Token t : list) {
                if (2 == t.type) {
                    sb.append(t.pinyin);
                } else {
                    sb.append(t.raw);
                }
            }
        }
        // A non-empty result has its first character upper-cased and the rest lower-cased.
        // An empty result is returned as "".
        if (sb.length() == 0) {
            return "";
        }
        // For example, "zhangSAN" becomes "Zhangsan".
        return sb.toString().substring(0, 1).toUpperCase() + sb.toString().substring(1).toLowerCase();
    }

    public String convertIfChinese(String name) {
        // Input with no matching character comes back unchanged and is not lower-cased, so "ABC"
        // stays "ABC".
        if (chinesePattern.matcher(name).find()) {
            ArrayList<ImageLoader.Token> list = ImageLoader.getInstance().toTokens(name);
            StringBuilder sb = new StringBuilder();

            if (list != null && list.size() > 0) {
                for (ImageLoader.Token t : list) {
                    if (2 == t.type) {
                        sb.append(t.pinyin);
                    } else {
                        sb.append(t.raw);
                    }
                }
            }
            name = sb.toString().toLowerCase();
        }

        return name;
    }

    public String toPinyinInitials(String nameSpell) {
        // Converts only when the input has a matching character and the collator locales include
        // CHINA or CHINESE; otherwise the input is returned unchanged.
        if (chinesePattern.matcher(nameSpell).find() && (Arrays.asList(Collator.getAvailableLocales()).contains(Locale.CHINA) || Arrays.asList(Collator.getAvailableLocales()).contains(Locale.CHINESE))) {
            ArrayList<ImageLoader.Token> list = ImageLoader.getInstance().toTokens(nameSpell);
            if (list == null || list.size() == 0) {
                // A null or empty token list returns the input unchanged rather than "".
                return nameSpell;
            }
            StringBuffer sb = new StringBuffer();
            for (ImageLoader.Token t : list) {
                if (2 == t.type) {
                    // A type-2 token gives the first character of its pinyin, and any other token
                    // gives "#"; for example, tokens [type 2, "WANG"] and [type 1, "A"] give "w#"
                    // after lower-casing.
                    sb.append(t.pinyin.charAt(0));
                } else {
                    sb.append("#");
                }
            }
            nameSpell = sb.toString().toLowerCase();
        }
        return nameSpell;
    }
}
