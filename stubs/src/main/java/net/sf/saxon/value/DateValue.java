// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public final class DateValue extends CalendarValue {

    private static final Pattern LEXICAL = Pattern.compile("(-?[0-9]{4,}-[0-9]{2}-[0-9]{2})(Z|[+-][0-9]{2}:[0-9]{2})?");

    private final LocalDate date;

    public DateValue(LocalDate date, java.time.ZoneOffset zone, AtomicType type) {
        this.date = date;
        this.zone = zone;
        this.typeLabel = type;
    }

    public static DateValue makeDateValue(CharSequence in) throws XPathException {
        Matcher m = LEXICAL.matcher(in.toString().trim());
        if (!m.matches()) {
            throw new XPathException("Invalid date value '" + in + "'", "FORG0001");
        }
        // A year of five or more digits passes the pattern but makes LocalDate.parse throw, unlike
        // Saxon, which accepts it.
        return new DateValue(LocalDate.parse(m.group(1)), parseZone(m.group(2)), BuiltInAtomicType.DATE);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new DateValue(date, zone, typeLabel);
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return date.format(DateTimeFormatter.ofPattern("uuuu-MM-dd")) + formatZone(zone);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateValue && getStringValue().equals(((DateValue) other).getStringValue());
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
