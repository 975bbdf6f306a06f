/*
 * Turns numbers into words, ordinal suffixes, and month and day names for Saxon by using ICU
 * rule-based number and date formats. getNumberer reads the private-use extension, picks this
 * class or a language subclass, and then calls config. config builds a spellout formatter and an
 * ordinal formatter, falling back to the configuration's default language when ICU has no data for
 * the requested one. It then sorts the ICU ruleset names into groups and stores the chosen names
 * in fields. The formatting methods read those fields and pass their results through wordCase and
 * the overridable postProcess hooks. Formatting before config leaves rbnf null, so the word
 * methods return null and ordinalSuffix returns "UNKNOWN".
 */
package com.welromex.config.pe;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.VersionInfo;
import com.welromex.config.ICULibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.AbstractNumberer;

public class ICUNumbererPE extends AbstractNumberer  {

    /**
     * Prefixes matched with startsWith against ICU ruleset names, so a name such as
     * %spellout-ordinal-feminine falls into the ordinal group.
     */
    private static final String spelloutCardinalPattern = "%spellout-cardinal";
    private static final String spelloutOrdinalPattern = "%spellout-ordinal";
    private static final String spelloutNumberingPattern = "%spellout-numbering";
    private static final String numberOrdinalPattern = "%digits-ordinal";

    /**
     * Ruleset names chosen in config. Each stays null when the locale has no ruleset in that
     * group, and the format calls then use the formatter's default ruleset or an empty suffix.
     */
    private String useCardinal;
    private String useOrdinal;
    private String useNumberOrdinal;
    /**
     * Maps an ordinalParam string to the ruleset it selects. config seeds it with each
     * spellout-ordinal name mapped to itself, so a plain ruleset name resolves at once.
     * toOrdinalWords adds "-suffix" and "2=word" keys after it finds a match for them.
     */
    private Map<String, String> ordinalParamIndex = new ConcurrentHashMap<>();

   /**
    * Filled once in config from the ruleset names each ICU formatter reports, in ICU's order; the
    * first entry is the fallback choice.
    */
   private java.util.ArrayList<String> spelloutCardinalRulesets = new java.util.ArrayList<>();
    private java.util.ArrayList<String> spelloutOrdinalRulesets = new java.util.ArrayList<>();
    private java.util.ArrayList<String> spelloutNumberingRulesets = new java.util.ArrayList<>();
    private java.util.ArrayList<String> numberOrdinalRulesets = new java.util.ArrayList<>();

    private Locale locale;
    /**
     * Set only when ICU had no spellout data for the requested language; otherwise it stays null.
     */
    private Locale defaultedLocale;

    // Calendar stuff

    private static final String DAY_FULL = "EEEE";
    /**
     * ICU day-name widths: EEEE gives the full name, EEE the abbreviated name, EEEEEE the short
     * name and EEEEE the narrow name. dayName tries them in that order.
     */
    private static final String DAY_SHORT = "EEE";
    private static final String DAY_NARROW = "EEEEE";
    private static final String DAY_SHORT2 = "EEEEEE";

    /**
     * Month-name widths for monthName, tried in order: full, abbreviated, then narrow.
     */
    private static final String MONTH_FULL = "MMMM";
    private static final String MONTH_SHORT = "MMM";
    private static final String MONTH_NARROW = "MMMMM";

    // Ruleset name suffixes, in order of preference
    private static String[] preferences = new String[]{"-verbose", "", "-native", "-neuter", "-feminine", "-masculine"};

    /**
     * The spellout formatter produces cardinal and ordinal words, and the ORDINAL formatter
     * produces digit ordinals such as 21st. Both are null until config runs.
     */
    private RuleBasedNumberFormat rbnf = null;
    private RuleBasedNumberFormat rbnfNumber = null;

    /**
     * SimpleDateFormat instances are not thread-safe, so each thread keeps its own map from
     * pattern to formatter.
     */
    private ThreadLocal<HashMap<String, SimpleDateFormat>> simpleDateFormats = new ThreadLocal<>();

    /**
     * Creates the thread's map and the formatter for a pattern on first use. The formatter keeps
     * the locale that was current when it was made for this thread and pattern.
     */
    private synchronized DateFormat getDateFormat(String pattern) {
        HashMap<String, SimpleDateFormat> map = simpleDateFormats.get();
        if (map == null) {
            map = new HashMap<>();
            simpleDateFormats.set(map);
        }
        SimpleDateFormat s = map.get(pattern);
        if (s == null) {
            s = new SimpleDateFormat(pattern, locale);
            map.put(pattern, s);
        }
        return s;
    }

    // Short string to proper rule
    private static HashMap<String, String> schemeCodes = new HashMap<>();
    static {
        // Short private-use codes mapped to ICU ruleset names. config applies a code only when the
        // resolved locale actually has that ruleset.
        schemeCodes.put("do", "%digits-ordinal");
        schemeCodes.put("dof", "%digits-ordinal-feminine");
        schemeCodes.put("dom", "%digits-ordinal-masculine");
        schemeCodes.put("doma", "%digits-ordinal-masculine-adjective");
        schemeCodes.put("don", "%digits-ordinal-neuter");
        schemeCodes.put("dor", "%digits-ordinal-reale");
        schemeCodes.put("sc", "%spellout-cardinal");
        schemeCodes.put("sca", "%spellout-cardinal-alternate2");
        schemeCodes.put("scf", "%spellout-cardinal-feminine");
        schemeCodes.put("scfbc", "%spellout-cardinal-feminine-before-consonant");
        schemeCodes.put("scfi", "%spellout-cardinal-financial");
        schemeCodes.put("scm", "%spellout-cardinal-masculine");
        schemeCodes.put("scmbc", "%spellout-cardinal-masculine-before-consonant");
        schemeCodes.put("scn", "%spellout-cardinal-native");
        schemeCodes.put("scna", "%spellout-cardinal-native-attributive");
        schemeCodes.put("scne", "%spellout-cardinal-neuter");
        schemeCodes.put("scr", "%spellout-cardinal-reale");
        schemeCodes.put("scs", "%spellout-cardinal-sinokorean");
        schemeCodes.put("scv", "%spellout-cardinal-verbose");
        schemeCodes.put("sn", "%spellout-numbering");
        schemeCodes.put("snd", "%spellout-numbering-days");
        schemeCodes.put("snv", "%spellout-numbering-verbose");
        schemeCodes.put("sny", "%spellout-numbering-year");
        schemeCodes.put("so", "%spellout-ordinal");
        schemeCodes.put("sof", "%spellout-ordinal-feminine");
        schemeCodes.put("sofp", "%spellout-ordinal-feminine-plural");
        schemeCodes.put("som", "%spellout-ordinal-masculine");
        schemeCodes.put("soma", "%spellout-ordinal-masculine-adjective");
        schemeCodes.put("somp", "%spellout-ordinal-masculine-plural");
        schemeCodes.put("son", "%spellout-ordinal-native");
        schemeCodes.put("sonc", "%spellout-ordinal-native-count");
        schemeCodes.put("sone", "%spellout-ordinal-neuter");
        schemeCodes.put("sor", "%spellout-ordinal-reale");
        schemeCodes.put("sos", "%spellout-ordinal-sinokorean");
        schemeCodes.put("sosc", "%spellout-ordinal-sinokorean-count");
        schemeCodes.put("sov", "%spellout-ordinal-verbose");
    }

    /**
     * Instances need config before use, and getNumberer makes that call.
     */
    ICUNumbererPE() {}

    /**
     * Factory method to create a numberer; English and German get dedicated subclasses,
     * English being unhyphenated unless "hyphen" is requested
     */

    public static synchronized ICUNumbererPE getNumberer(Locale locale, String privateUseExtension, Configuration config) {
        ICUNumbererPE n = new ICUNumbererPE();
        // For example, "hyphen-sof" splits into ["hyphen","sof"], and after the hyphen markers are
        // removed ext becomes "sof". A null extension gives ext "", which matches no scheme code.
        String[] extensions = privateUseExtension == null ? new String[0] : privateUseExtension.split("-");
        List<String> extensionList = new ArrayList<>(Arrays.asList(extensions));
        boolean withHyphen = extensionList.contains("hyphen");
        if (withHyphen) {
            // List.remove(Object) drops only the first occurrence, so "hyphen-hyphen-x" leaves ext
            // as "hyphen-x".
            extensionList.remove("hyphen");
        }
        boolean sansHyphen = extensionList.contains("nohyphen");
        if (sansHyphen) {
            extensionList.remove("nohyphen");
        }
        // Only a remaining string that equals a schemeCodes key as a whole selects a scheme;
        // "sof-x" matches nothing.
        String ext = String.join("-", extensionList);

        // English becomes unhyphenated unless "hyphen" is present, and "nohyphen" acts the same as
        // no marker. German gets its subclass whatever the extension says.
        if (locale.getLanguage().equals("en") && !withHyphen) {
            n = new ICUNumbererEnUnhyphenated();
        } else if (locale.getLanguage().equals("de")) {
            n = new ICUNumberer_de();
        }
        n.config(locale, ext, config);
        return n;
    }

    protected synchronized void config(Locale locale, String privateUseExtension, Configuration config) {

        // ACTUAL_LOCALE reports the locale the ICU rules really came from. If its language differs
        // from the one requested, the formatter is rebuilt for the configuration's default
        // language and that locale is recorded in defaultedLocale.
        rbnf = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
        if (!rbnf.getLocale(ULocale.ACTUAL_LOCALE).getLanguage().equals(locale.getLanguage())) {
            locale = new Locale(config.getDefaultLanguage());
            defaultedLocale = locale;
            rbnf = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
        }
        // Built after the fallback, so digit ordinals, and through this.locale the date names,
        // follow the same resolved locale.
        rbnfNumber = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.ORDINAL);
        this.locale = locale;

        // Sorts each spellout ruleset name into the cardinal, ordinal or numbering group by
        // prefix. Ordinal names are also seeded into ordinalParamIndex.
        String[] rules = rbnf.getRuleSetNames();
        for (String s : rules) {
            if (s.startsWith(spelloutCardinalPattern)) {
                spelloutCardinalRulesets.add(s);
            }
            if (s.startsWith(spelloutOrdinalPattern)) {
                spelloutOrdinalRulesets.add(s);
                ordinalParamIndex.put(s, s);
            }
            if (s.startsWith(spelloutNumberingPattern)) {
                spelloutNumberingRulesets.add(s);
            }
        }

        rules = rbnfNumber.getRuleSetNames();
        for (String s : rules) {
            if (s.startsWith(numberOrdinalPattern)) {
                numberOrdinalRulesets.add(s);
            }
        }

        // The first suffix in preferences that exists wins. For example, when both
        // %spellout-ordinal and %spellout-ordinal-verbose exist, the verbose one is chosen. If no
        // suffix matches, the first name ICU listed is used.
        for (String p : preferences) {
            String n = spelloutOrdinalPattern + p;
            if (spelloutOrdinalRulesets.contains(n)) {
                useOrdinal = n;
                break;
            }
        }

        if (useOrdinal == null && spelloutOrdinalRulesets.size() > 0) {
            useOrdinal = spelloutOrdinalRulesets.get(0);
        }

        for (String p : preferences) {
            String n = spelloutCardinalPattern + p;
            if (spelloutCardinalRulesets.contains(n)) {
                useCardinal = n;
                break;
            }
        }
        if (useCardinal == null && spelloutCardinalRulesets.size() > 0) {
            useCardinal = spelloutCardinalRulesets.get(0);
        }

        for (String p : preferences) {
            String n = numberOrdinalPattern + p;
            if (numberOrdinalRulesets.contains(n)) {
                useNumberOrdinal = n;
                break;
            }
        }
        if (useNumberOrdinal == null && numberOrdinalRulesets.size() > 0) {
            useNumberOrdinal = numberOrdinalRulesets.get(0);
        }

        // When the locale has no spellout ordinals, ordinal words fall back to the cardinal
        // ruleset, so toOrdinalWords then yields cardinal words.
        if (useOrdinal == null) {
            useOrdinal = useCardinal;
        }
        if (!spelloutOrdinalPattern.equals(useOrdinal)) {

        }

        // A digit-ordinal code replaces only useNumberOrdinal. A spellout code replaces both the
        // cardinal and the ordinal choice through setScheme, so "sof" makes toWords produce
        // feminine ordinal words as well. An unmatched scheme is only logged, and only when timing
        // is enabled.
        if (privateUseExtension != null) {
            String scheme = schemeCodes.get(privateUseExtension);
            if (scheme != null) {
                if (numberOrdinalRulesets.contains(scheme)) {
                    useNumberOrdinal = scheme;
                } else if (spelloutCardinalRulesets.contains(scheme) ||
                        spelloutOrdinalRulesets.contains(scheme) ||
                        spelloutNumberingRulesets.contains(scheme)) {
                    setScheme(scheme);
                } else {
                    if (config.isTiming()) {
                        config.getLogger().info("No ICU ruleset" + scheme +  " for " + locale.getLanguage());
                    }
                }
            }
        }

    }

    @Override
    public Locale defaultedLocale() {
        return defaultedLocale;
    }

    /**
     * Sets both fields on purpose, so one private-use scheme drives toWords and toOrdinalWords
     * alike.
     */
    private void setScheme(String s) {
        useCardinal = s;
        useOrdinal = s;
    }

    /**
     * Lists the collator locales as "languageTag;displayName" strings. The display name comes from
     * the JVM's default display locale.
     */
    public static String[] getLocales() {
       ArrayList<String> locales = new ArrayList<>();
        for (Locale l : RuleBasedCollator.getAvailableLocales()) {
            locales.add(ICULibrary.getLanguageTag(l) + ";" + l.getDisplayName());
        }
        return locales.toArray(new String[0]);
    }

    /**
     * Returns the shared static array rather than a copy, so changing its elements changes the
     * order config uses later.
     */
    public static String[] getPreferences() {
        return preferences;
    }

    /**
     * The loc argument is taken as a bare language code through new Locale(loc).
     */
    public static String[] availableSpelloutNumberings(String loc) {
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new Locale(loc), RuleBasedNumberFormat.SPELLOUT);
        return temp.getRuleSetNames();
    }

    public static String[] availableOrdinalNumberings(String loc) {
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new Locale(loc), RuleBasedNumberFormat.ORDINAL);
        return temp.getRuleSetNames();
    }


    // Language is not alway implemented for a language rule
    public static String realLocale(String loc) {
        // Runs the same check as config and returns the language whose ICU rules are really used,
        // which can differ from loc.
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new Locale(loc), RuleBasedNumberFormat.SPELLOUT);
        return temp.getLocale(ULocale.ACTUAL_LOCALE).getLanguage();
    }

    public static String getICUVersion() {
        VersionInfo icu = VersionInfo.ICU_VERSION;
        // Builds a four-part string in the form major.minor.milli.micro.
        return icu.getMajor() + "." + icu.getMinor() + "." + icu.getMilli() + "." + icu.getMicro();
    }

    /**
     * Construct a string containing the suffix (st, nd, rd, th) that can be added to a number to form the
     * required ordinal quantity. Uses RuleBasedNumberFormat supplied by ICU
     * @param ordinalParam ignored
     * @param number The number to be ordinalized.
     * @return The generated suffix
     */

    @Override
    public String ordinalSuffix(String ordinalParam, long number) {
        // Formats with the digit-ordinal ruleset and then strips the leading run of digits and
        // commas that ends in a digit. For example, "1,021st" becomes "st". With no ruleset chosen
        // the result is an empty string.
        if (rbnfNumber != null) {
            String r = useNumberOrdinal != null ? rbnfNumber.format(number, useNumberOrdinal) : "";
            return r.replaceAll("^[,\\d]*\\d","");
        } else {
            return "UNKNOWN";
        }

    }

    @Override
    public String toWords(long number) {
        if (rbnf != null) {
            // Uses the chosen cardinal ruleset, or the formatter's default when the locale has
            // none.
            String s = useCardinal != null ? rbnf.format(number, useCardinal) : rbnf.format(number);
            return postProcess(s);
        } else {
            return null;
        }
    }

    @Override
    public String toWords(long number, int wordCase) {
        // toWords has already applied postProcess, and it is applied again after wordCase, so
        // subclass overrides must give the same result when applied twice.
        return postProcess(wordCase(toWords(number), wordCase));
    }

    @Override
    /**
     *  Generate ordinal words for cardinal
     *  @param ordinalParam may be the name of a ruleset, "-" followed by the ending of the ordinal word for 2,
     *  or "2=" followed by the whole ordinal word for 2
     */
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        if (rbnf != null) {
            String word;
            // With no ordinalParam, the ruleset chosen in config, or picked by a private-use
            // scheme, is used.
            if (ordinalParam == null) {
                word = useOrdinal != null ? rbnf.format(number, useOrdinal) : rbnf.format(number);
            } else {
                // Find the ruleset either by name, by the ending of its word for 2, or by its whole word for 2
                String rule = ordinalParamIndex.get(ordinalParam);

                // On a cache miss, each spellout-ordinal ruleset formats 2 under the instance
                // lock, and the first match in ICU order wins. For example, "-e" picks the first
                // ruleset whose word for 2 ends in "e". Only matches are cached, so an unmatched
                // parameter is searched again on every call.
                if (rule == null) {
                    synchronized (this) {
                        if (ordinalParam.startsWith("-") && ordinalParam.length() >= 2) {
                            String suffix = ordinalParam.substring(1);
                            for (String ruleSet : spelloutOrdinalRulesets) {
                                String two = rbnf.format(2L, ruleSet);
                                if (two.endsWith(suffix)) {
                                    rule = ruleSet;
                                    ordinalParamIndex.put(ordinalParam, rule);
                                    break;
                                }
                            }

                        } else if (ordinalParam.startsWith("2=") && ordinalParam.length() >= 3) {
                            for (String ruleSet : spelloutOrdinalRulesets) {
                                // The "2=" form compares the whole word for 2, ignoring case.
                                String required = ordinalParam.substring(2);
                                String two = rbnf.format(2L, ruleSet);
                                if (two.equalsIgnoreCase(required)) {
                                    rule = ruleSet;
                                    ordinalParamIndex.put(ordinalParam, rule);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Parameters that match nothing, including unknown ruleset names, fall back to the
                // default ordinal ruleset.
                if (rule == null) {
                    rule = useOrdinal;
                }
                word = rbnf.format(number, rule);
            }
            // Case is applied first, then the cardinal hook, then the ordinal hook with the
            // caller's original ordinalParam.
            return postProcessOrdinal(postProcess(wordCase(word, wordCase)), ordinalParam);
        } else {
            return null;
        }
    }

    //<editor-fold desc="English and German overrides" >

    /**
     * Post-processing applied to normal Cardinals
     *
     * @param result preprocessed string
     * @return postprocessed string
     */
    public String postProcess(String result) {
        // Identity here. Subclasses chosen in getNumberer override this and postProcessOrdinal to
        // adjust the ICU output.
        return result;
    }

    /**
     * Post processing applied to Ordinals
     *
     * @param result preprocessed string
     * @param ordinalParam
     * @return postprocessed string
     */
    public String postProcessOrdinal(String result, String ordinalParam) {
        return result;
    }
    //</editor-fold>

    private String wordCase(String s, int wordCase) {
        // Any case value other than upper, lower or title returns the string unchanged.
        if (wordCase == UPPER_CASE) {
            return s.toUpperCase();
        } else if (wordCase == LOWER_CASE) {
            return s.toLowerCase();
        } else if (wordCase == TITLE_CASE) {
            // Text that already starts with an upper-case letter followed by a lower-case one is
            // kept, as in "Twenty-one". Otherwise each run of letters gets a capital first letter,
            // so "twenty-one" becomes "Twenty-One" because the hyphen ends a run.
            if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isLowerCase(s.charAt(1))) {
                return s;
            }
            StringBuilder result = new StringBuilder();
            boolean precedingLetter = false;
            for (char c : s.toCharArray()) {
                boolean isLetter = Character.isLetter(c);
                result.append(isLetter ? (precedingLetter ? Character.toLowerCase(c) : Character.toUpperCase(c)) : c);
                precedingLetter = isLetter;
            }
            String lang = locale.getLanguage();
            switch (lang) {
                case "en":
                    result = new StringBuilder(result.toString().replaceAll("And", "and"));
                    break;
                case "de":
                    result = new StringBuilder(result.toString().replaceAll("Und", "und"));
                    break;
                case "ca":
                    result = new StringBuilder(result.toString().replaceAll("I", "i"));
                    break;
                case "sq":
                    result = new StringBuilder(result.toString().replaceAll("E", "e"));
                    break;
                case "af":
                    result = new StringBuilder(result.toString().replaceAll("En", "en"));
                    break;
                case "nl":
                    result = new StringBuilder(result.toString().replaceAll("Ën", "ën"));
                    break;
                case "fo":
                case "nn":
                case "nb":
                case "da":
                case "is":
                    result = new StringBuilder(result.toString().replaceAll("Og", "og"));
                    break;
                case "ga":
                    result = new StringBuilder(result.toString().replaceAll("A ", "a "));
                    break;
                case "pt":
                    result = new StringBuilder(result.toString().replaceAll("E", "e"));
                    break;
                case "ro":
                    result = new StringBuilder(result.toString().replaceAll("Şi", "şi"));
                    break;
                case "fi":
                    result = new StringBuilder(result.toString().replaceAll("At", "at"));
                    break;
                case "mt":
                    result = new StringBuilder(result.toString().replaceAll("U", "u"));
                    break;
                case "ee":
                    result = new StringBuilder(result.toString().replaceAll("Vɔ", "vɔ"));
                    break;
                case "bg":
                case "sr":
                case "mk":
                    result = new StringBuilder(result.toString().replaceAll("И ", "и "));
                    break;
                case "hr":
                    result = new StringBuilder(result.toString().replaceAll("I", "i"));
                    break;
            }
            return result.toString();
        } else {
            return s;
        }
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        // The month is 1-based and Calendar months are 0-based, so month 1 becomes January. Each
        // narrower width is tried only while the name is longer than maxWidth. The narrow form is
        // returned even if it is still too long.
        GregorianCalendar cal = new GregorianCalendar(locale);
        cal.set(1900, month - 1, 1);
        Date d = cal.getTime();
        String result =  getDateFormat(MONTH_FULL).format(d);

        if (result.length() > (maxWidth)) {
            result = getDateFormat(MONTH_SHORT).format(d);
        }
        if (result.length() > (maxWidth)) {
            result = getDateFormat(MONTH_NARROW).format(d);
        }
        return wordCase(result, TITLE_CASE);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        GregorianCalendar cal = new GregorianCalendar(locale);
        // 1 January 1900 was a Monday, so day 1 gives Monday and day 7 gives Sunday. The widths
        // then shrink in turn until the name fits maxWidth.
        cal.set(1900, 0, day);
        Date d = cal.getTime();

        String result =  getDateFormat(DAY_FULL).format(d);

        if (result.length() > (maxWidth)) {
            result = getDateFormat(DAY_SHORT).format(d);
        }
        if (result.length() > (maxWidth)) {
            result = getDateFormat(DAY_SHORT2).format(d);
        }
        if (result.length() > (maxWidth)) {
            result = getDateFormat(DAY_NARROW).format(d);
        }
        return wordCase(result, TITLE_CASE);
    }
}
