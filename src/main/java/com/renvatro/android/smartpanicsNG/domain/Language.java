package com.renvatro.android.smartpanicsNG.domain;

/**
 * A language: its display name and its code (e.g. "es").
 */
public class Language {
    private final String language;
    private final String code;

    /**
     * The display name comes first, then the code. Both are strings, so a swap still compiles.
     */
    public Language(String language, String code) {
        this.language = language;
        this.code = code;
    }

    public String getLanguage() { return language; }
    public String getCode() { return code; }
}
