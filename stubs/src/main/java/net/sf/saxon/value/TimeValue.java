// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class TimeValue extends CalendarValue {

    private static final Pattern LEXICAL =
            Pattern.compile("([0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?)(Z|[+-][0-9]{2}:[0-9]{2})?");

    private final LocalTime time;

    public TimeValue(LocalTime time, java.time.ZoneOffset zone, AtomicType type) {
        this.time = time;
        this.zone = zone;
        this.typeLabel = type;
    }

    public static TimeValue makeTimeValue(CharSequence in) throws XPathException {
        Matcher m = LEXICAL.matcher(in.toString().trim());
        if (!m.matches()) {
            throw new XPathException("Invalid time value '" + in + "'", "FORG0001");
        }
        return new TimeValue(LocalTime.parse(m.group(1)), parseZone(m.group(3)), BuiltInAtomicType.TIME);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.TIME;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new TimeValue(time, zone, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return time.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + formatFraction(time.getNano()) + formatZone(zone);
    }

    @Override
    public boolean equals(Object other) {
        // Compares lexical forms, so 12:00:00Z and 13:00:00+01:00 differ here, unlike Saxon.
        return other instanceof TimeValue && getStringValue().equals(((TimeValue) other).getStringValue());
    }

    @Override
    public int hashCode() {
        return time.hashCode();
    }
}
