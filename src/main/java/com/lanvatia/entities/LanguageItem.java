/*
 * Pairs a language prefix with its display name; both are fixed at construction.
 */
package com.lanvatia.entities;

public class LanguageItem {
    private String prefix;
    private String languageName;

    public LanguageItem(String prefix, String languageName) {
        this.prefix = prefix;
        this.languageName = languageName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLanguageName() {
        return languageName;
    }


}
