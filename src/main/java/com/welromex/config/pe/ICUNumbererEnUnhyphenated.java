package com.welromex.config.pe;

/**
 * ICU numberer for English without hyphens: ICU writes "twenty-one" and "twenty-first", this
 * numberer writes "twenty one" and "twenty first".
 */
public class ICUNumbererEnUnhyphenated extends ICUNumbererPE {

    ICUNumbererEnUnhyphenated() {}

    @Override
    public String postProcess(String result) {
        // Every hyphen in the result becomes a space, not only those inside number words; null
        // passes through unchanged.
        return result == null ? null : result.replace('-', ' ');
    }

    @Override
    public String postProcessOrdinal(String result, String ordinalParam) {
        // Ordinals get the same treatment, and ordinalParam has no effect here.
        return postProcess(result);
    }
}
