/*
 * Splits text into tokens in one left-to-right pass. Each HAN character ends the current run and
 * becomes its own token, transliterated by one shared ICU Transliterator, while other characters
 * gather into runs that close whenever their ASCII or non-ASCII class changes. The single lazily
 * created instance builds the transliterator once. For "ab中1é" the tokens are LATIN "ab", PINYIN
 * for 中, LATIN "1" and UNKNOWN "é".
 */
package com.priratia.svwentrynaviapp.log;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音的分词器。Each Chinese character becomes one token of type 2 with its pinyin (no tone
 * marks, lower case); runs of other characters become one token each, type 1 for ASCII and 3 for
 * anything else.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private Transliterator transliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String raw;
        /**
         * For non-Han runs this equals raw.
         */
        public String pinyin;

        Token(int type, String raw, String pinyin) {
            this.type = type;
            this.raw = raw;
            this.pinyin = pinyin;
        }
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
        transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
    }

    public ArrayList<Token> toTokens(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null || input.length() == 0) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // 0 matches neither type, so the first non-Han character always starts a new run.
        int runType = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Classified per char; a Han character closes the run in progress so that token order
            // follows the input.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                addRun(tokens, run, runType);
                String raw = String.valueOf(c);
                // trim removes any whitespace left around the transliterated syllable.
                tokens.add(new Token(Token.PINYIN, raw, transliterator.transliterate(raw).trim()));
            } else {
                // Chars below 128 are ASCII, so letters, digits, punctuation and spaces all join
                // LATIN runs.
                int type = c < 128 ? Token.LATIN : Token.UNKNOWN;
                if (type != runType) {
                    addRun(tokens, run, runType);
                    runType = type;
                }
                run.append(c);
            }
        }
        // Flushes the last run; a string ending in a Han character leaves the run empty and adds
        // nothing.
        addRun(tokens, run, runType);
        return tokens;
    }

    private void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        // Empty runs are skipped, so a type change with nothing collected adds no token.
        if (run.length() > 0) {
            tokens.add(new Token(type, run.toString(), run.toString()));
            run.setLength(0);
        }
    }
}
