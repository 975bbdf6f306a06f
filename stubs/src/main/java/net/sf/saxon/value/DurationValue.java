// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class DurationValue extends AtomicValue {

    private static final Pattern LEXICAL = Pattern.compile(
            "(-)?P(?:([0-9]+)Y)?(?:([0-9]+)M)?(?:([0-9]+)D)?(?:T(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+(?:\\.[0-9]+)?)S)?)?");

    private final long months;
    private final BigDecimal seconds;

    public DurationValue(long months, BigDecimal seconds, AtomicType type) {
        this.months = months;
        this.seconds = seconds;
        this.typeLabel = type;
    }

    /**
     * Bad input throws here, whereas Saxon's makeDuration returns a ValidationFailure.
     */
    public static DurationValue makeDuration(CharSequence in) throws XPathException {
        String s = in.toString().trim();
        Matcher m = LEXICAL.matcher(s);
        if (!m.matches() || s.endsWith("P") || s.endsWith("T")) {
            throw new XPathException("Invalid duration value '" + in + "'", "FORG0001");
        }
        long months = num(m.group(2)) * 12 + num(m.group(3));
        BigDecimal secs = BigDecimal.valueOf(((num(m.group(4)) * 24 + num(m.group(5))) * 60 + num(m.group(6))) * 60);
        if (m.group(7) != null) {
            secs = secs.add(new BigDecimal(m.group(7)));
        }
        boolean negative = m.group(1) != null;
        return new DurationValue(negative ? -months : months, negative ? secs.negate() : secs, BuiltInAtomicType.DURATION);
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DURATION;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new DurationValue(months, seconds, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        boolean negative = months < 0 || seconds.signum() < 0;
        long m = Math.abs(months);
        BigDecimal s = seconds.abs();
        StringBuilder sb = new StringBuilder(negative ? "-P" : "P");
        if (m / 12 > 0) {
            sb.append(m / 12).append('Y');
        }
        if (m % 12 > 0) {
            sb.append(m % 12).append('M');
        }
        long whole = s.longValue();
        BigDecimal frac = s.subtract(BigDecimal.valueOf(whole));
        long days = whole / 86400;
        long hours = whole / 3600 % 24;
        long mins = whole / 60 % 60;
        BigDecimal secs = frac.add(BigDecimal.valueOf(whole % 60)).stripTrailingZeros();
        if (days > 0) {
            sb.append(days).append('D');
        }
        if (hours > 0 || mins > 0 || secs.signum() > 0) {
            sb.append('T');
            if (hours > 0) {
                sb.append(hours).append('H');
            }
            if (mins > 0) {
                sb.append(mins).append('M');
            }
            if (secs.signum() > 0) {
                sb.append(secs.toPlainString()).append('S');
            }
        }
        if (sb.length() <= 2) {
            return months == 0 ? "PT0S" : sb;
        }
        return sb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DurationValue && months == ((DurationValue) other).months
                && seconds.compareTo(((DurationValue) other).seconds) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(months) ^ seconds.stripTrailingZeros().hashCode();
    }
}
