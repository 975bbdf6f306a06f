// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class DateTimeValue extends CalendarValue {

    private static final Pattern LEXICAL =
            Pattern.compile("(-?[0-9]{4,}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?)(Z|[+-][0-9]{2}:[0-9]{2})?");

    private final LocalDateTime dateTime;

    public DateTimeValue(LocalDateTime dateTime, java.time.ZoneOffset zone, AtomicType type) {
        this.dateTime = dateTime;
        this.zone = zone;
        this.typeLabel = type;
    }

    public static DateTimeValue makeDateTimeValue(CharSequence in) throws XPathException {
        Matcher m = LEXICAL.matcher(in.toString().trim());
        if (!m.matches()) {
            throw new XPathException("Invalid dateTime value '" + in + "'", "FORG0001");
        }
        return new DateTimeValue(LocalDateTime.parse(m.group(1)), parseZone(m.group(3)), BuiltInAtomicType.DATE_TIME);
    }

    /**
     * The current date and time, from the system clock.
     */
    public static DateTimeValue getCurrentDateTime(XPathContext context) {
        // Ignores the context and reads the clock on each call, unlike Saxon, which fixes the time
        // for the whole run.
        OffsetDateTime now = OffsetDateTime.now();
        return new DateTimeValue(now.toLocalDateTime(), now.getOffset(), BuiltInAtomicType.DATE_TIME);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE_TIME;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new DateTimeValue(dateTime, zone, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return dateTime.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss"))
                + formatFraction(dateTime.getNano()) + formatZone(zone);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateTimeValue && getStringValue().equals(((DateTimeValue) other).getStringValue());
    }

    @Override
    public int hashCode() {
        return dateTime.hashCode();
    }
}
