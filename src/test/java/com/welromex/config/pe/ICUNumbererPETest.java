package com.welromex.config.pe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import net.sf.saxon.Configuration;
import org.junit.jupiter.api.Test;

class ICUNumbererPETest {

    private final Configuration config = new Configuration();

    @Test
    void spellsNumbersInEnglishAndGerman() {
        assertEquals("twenty one", ICUNumbererPE.getNumberer(Locale.ENGLISH, null, config).toWords(21));
        assertEquals("zweihundertdrei", ICUNumbererPE.getNumberer(Locale.GERMAN, null, config).toWords(203));
    }

    @Test
    void appliesHyphenCaseAndOrdinalRules() {
        ICUNumbererPE en = ICUNumbererPE.getNumberer(Locale.ENGLISH, null, config);
        ICUNumbererPE de = ICUNumbererPE.getNumberer(Locale.GERMAN, null, config);
        assertEquals("twenty-one", ICUNumbererPE.getNumberer(Locale.ENGLISH, "hyphen", config).toWords(21));
        // The second argument sets capitalisation; English adds "and" after hundred, as the
        // expected value shows.
        assertEquals("One Hundred and Twenty One", en.toWords(121, 2));
        assertEquals("Zweihundertdritte", de.toOrdinalWords("%spellout-ordinal", 203, 2));
        // 1002 takes the suffix of its last digit, 2, so "nd" and not "th".
        assertEquals("nd", en.ordinalSuffix(null, 1002));
        // A language without spellout rules falls back to English.
        assertEquals("en", ICUNumbererPE.getNumberer(new Locale("xx"), null, config).defaultedLocale().getLanguage());
    }

    @Test
    void digitsOrdinalSchemeSetsOnlyTheOrdinalSuffix() {
        Locale es = new Locale("es");
        ICUNumbererPE feminine = ICUNumbererPE.getNumberer(es, "dof", config);
        // "dof" changes only the ordinal suffix, here the Spanish feminine marker; spelled-out
        // words stay those of the default numberer.
        assertEquals(".ª", feminine.ordinalSuffix(null, 2));
        assertEquals(ICUNumbererPE.getNumberer(es, null, config).toWords(21), feminine.toWords(21));
    }

    @Test
    void shortensMonthAndDayNamesToFit() {
        ICUNumbererPE en = ICUNumbererPE.getNumberer(Locale.ENGLISH, null, config);
        // The last argument is the widest name allowed: the full name when it fits, else an
        // abbreviation.
        assertEquals("March", en.monthName(3, 1, 20));
        assertEquals("Mar", en.monthName(3, 1, 3));
        assertEquals("Mo", en.dayName(1, 1, 2));
        assertEquals("März", ICUNumbererPE.getNumberer(Locale.GERMAN, null, config).monthName(3, 1, 20));
    }
}
