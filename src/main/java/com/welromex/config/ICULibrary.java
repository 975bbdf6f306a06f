package com.welromex.config;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.Locale;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * Access to the ICU library: whether it is present, language tags, and UCA collators made from
 * the parameters of a collation URI such as
 * http://www.w3.org/2013/collation/UCA?lang=de;strength=primary.
 */
public class ICULibrary {

    /**
     * Test whether the ICU collation classes are on the class path
     *
     * @return true if ICU collators can be made
     */

    public static boolean isICUCollatorAvailable() {
        return isClassAvailable("com.ibm.icu.text.RuleBasedCollator");
    }

    /**
     * Test whether the ICU number formatting classes are on the class path
     *
     * @return true if ICU numberers can be made
     */

    public static boolean hasNumberer() {
        return isClassAvailable("com.ibm.icu.text.RuleBasedNumberFormat");
    }

    private static boolean isClassAvailable(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Get the BCP 47 language tag of a locale, for example "en-US"
     *
     * @param locale the locale
     * @return the language tag
     */

    public static String getLanguageTag(Locale locale) {
        return ULocale.forLocale(locale).toLanguageTag();
    }

    /**
     * Make a UCA collator from the parameters of a collation URI
     *
     * @param collationURI the collation URI
     * @param config       the configuration, whose default language applies when lang is absent
     * @return the collator, or null if ICU is not available
     * @throws XPathException if a parameter is invalid, or if fallback=no and ICU cannot honour the
     *                        collation exactly
     */

    public static StringCollator makeICUCollator(String collationURI, Configuration config) throws XPathException {
        if (!isICUCollatorAvailable()) {
            return null;
        }
        int q = collationURI.indexOf('?');
        String[] params = q < 0 ? new String[0] : collationURI.substring(q + 1).split(";");
        boolean fallback = !Arrays.asList(params).contains("fallback=no");
        String lang = config.getDefaultLanguage();
        for (String p : params) {
            if (p.startsWith("lang=")) {
                lang = p.substring(5);
            }
        }
        ULocale locale = ULocale.forLanguageTag(lang);
        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(locale);
        if (!fallback && Arrays.stream(Collator.getAvailableULocales()).noneMatch(l -> l.getLanguage().equals(locale.getLanguage()))) {
            throw new XPathException("No UCA collation is available for language " + lang, "FOCH0002");
        }
        for (String p : params) {
            int eq = p.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = p.substring(0, eq);
            String value = p.substring(eq + 1);
            boolean yes = value.equals("yes");
            switch (key) {
                case "strength":
                    collator.setStrength(strength(value));
                    break;
                case "alternate":
                    collator.setAlternateHandlingShifted(!value.equals("non-ignorable"));
                    break;
                case "backwards":
                    collator.setFrenchCollation(yes);
                    break;
                case "normalization":
                    collator.setDecomposition(yes ? Collator.CANONICAL_DECOMPOSITION : Collator.NO_DECOMPOSITION);
                    break;
                case "caseLevel":
                    collator.setCaseLevel(yes);
                    break;
                case "caseFirst":
                    if (value.equals("upper")) {
                        collator.setUpperCaseFirst(true);
                    } else if (value.equals("lower")) {
                        collator.setLowerCaseFirst(true);
                    }
                    break;
                case "numeric":
                    collator.setNumericCollation(yes);
                    break;
                default:
                    if (!fallback && !key.equals("fallback") && !key.equals("lang") && !key.equals("version")) {
                        throw new XPathException("Unsupported UCA collation parameter " + key, "FOCH0002");
                    }
            }
        }
        collator.freeze();
        return new ICUCollator(collationURI, collator);
    }

    private static int strength(String value) throws XPathException {
        switch (value) {
            case "primary":
            case "1":
                return Collator.PRIMARY;
            case "secondary":
            case "2":
                return Collator.SECONDARY;
            case "tertiary":
            case "3":
                return Collator.TERTIARY;
            case "quaternary":
            case "4":
                return Collator.QUATERNARY;
            case "identical":
            case "5":
                return Collator.IDENTICAL;
            default:
                throw new XPathException("Invalid UCA collation strength " + value, "FOCH0002");
        }
    }

    /**
     * A StringCollator that compares strings with an ICU collator
     */

    public static class ICUCollator implements StringCollator {

        private final String uri;
        private final Collator collator;

        ICUCollator(String uri, Collator collator) {
            this.uri = uri;
            this.collator = collator;
        }

        @Override
        public String getCollationURI() {
            return uri;
        }

        public int compareStrings(CharSequence a, CharSequence b) {
            return collator.compare(a.toString(), b.toString());
        }

        public boolean comparesEqual(CharSequence a, CharSequence b) {
            return compareStrings(a, b) == 0;
        }
    }
}
