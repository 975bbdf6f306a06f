// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.number;

import java.util.Locale;

/** English numbers and dates in words. */
public class Numberer_en extends AbstractNumberer {

    private static final String[] ONES = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
            "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
            "Eighteen", "Nineteen"};
    private static final String[] TENS = {"", "Ten", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy",
            "Eighty", "Ninety"};
    private static final String[] ORDINAL_ONES = {"", "First", "Second", "Third", "Fourth", "Fifth", "Sixth",
            "Seventh", "Eighth", "Ninth", "Tenth", "Eleventh", "Twelfth", "Thirteenth", "Fourteenth",
            "Fifteenth", "Sixteenth", "Seventeenth", "Eighteenth", "Nineteenth"};
    private static final String[] ORDINAL_TENS = {"", "Tenth", "Twentieth", "Thirtieth", "Fortieth", "Fiftieth",
            "Sixtieth", "Seventieth", "Eightieth", "Ninetieth"};
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
            "Sunday"};

    private String tensUnitsSeparatorCardinal = " ";
    private String tensUnitsSeparatorOrdinal = "-";

    public Numberer_en() {
    }

    public void setTensUnitsSeparatorCardinal(String separator) {
        this.tensUnitsSeparatorCardinal = separator;
    }

    @Override
    public Locale defaultedLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public String ordinalSuffix(String ordinalParam, long number) {
        int penult = (int) (number % 100) / 10;
        int ult = (int) (number % 10);
        if (penult == 1) {
            return "th";
        } else if (ult == 1) {
            return "st";
        } else if (ult == 2) {
            return "nd";
        } else if (ult == 3) {
            return "rd";
        } else {
            return "th";
        }
    }

    @Override
    public String toWords(long number) {
        if (number == 0) {
            return "Zero";
        } else if (number < 0) {
            return "Minus " + toWords(-number);
        } else if (number >= 1_000_000_000L) {
            long rem = number % 1_000_000_000L;
            return toWords(number / 1_000_000_000L) + " Billion" + join(rem);
        } else if (number >= 1_000_000) {
            long rem = number % 1_000_000;
            return toWords(number / 1_000_000) + " Million" + join(rem);
        } else if (number >= 1000) {
            long rem = number % 1000;
            return toWords(number / 1000) + " Thousand" + join(rem);
        } else if (number >= 100) {
            long rem = number % 100;
            return toWords(number / 100) + " Hundred" + (rem == 0 ? "" : " and " + toWords(rem));
        } else if (number < 20) {
            return ONES[(int) number];
        } else {
            int units = (int) (number % 10);
            return TENS[(int) (number / 10)] + (units == 0 ? "" : tensUnitsSeparatorCardinal + ONES[units]);
        }
    }

    private String join(long rem) {
        if (rem == 0) {
            return "";
        }
        return (rem < 100 ? " and " : " ") + toWords(rem);
    }

    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        if (number >= 100) {
            long rem = number % 100;
            s = rem == 0 ? toWords(number) + "th" : toWords(number - rem) + " and " + toOrdinalWords(ordinalParam, rem, TITLE_CASE);
        } else if (number < 20) {
            s = ORDINAL_ONES[(int) number];
        } else {
            int units = (int) (number % 10);
            s = units == 0 ? ORDINAL_TENS[(int) (number / 10)]
                    : TENS[(int) (number / 10)] + tensUnitsSeparatorOrdinal + ORDINAL_ONES[units];
        }
        return wordCase(s, wordCase);
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        return abbreviate(MONTHS[month - 1], minWidth, maxWidth);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        return abbreviate(DAYS[day - 1], minWidth, maxWidth);
    }

    private static String abbreviate(String name, int minWidth, int maxWidth) {
        if (name.length() > maxWidth) {
            name = name.substring(0, Math.max(maxWidth, 1));
        }
        StringBuilder sb = new StringBuilder(name);
        while (sb.length() < minWidth) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
