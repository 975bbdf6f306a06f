// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import java.time.ZoneOffset;

public abstract class CalendarValue extends AtomicValue {

    /**
     * The timezone, or null if the value has none.
     */
    protected ZoneOffset zone;

    public boolean hasTimezone() {
        return zone != null;
    }

    static String formatZone(ZoneOffset zone) {
        if (zone == null) {
            return "";
        }
        return zone.getTotalSeconds() == 0 ? "Z" : zone.getId();
    }

    static ZoneOffset parseZone(String tz) {
        if (tz == null || tz.isEmpty()) {
            return null;
        }
        return "Z".equals(tz) ? ZoneOffset.UTC : ZoneOffset.of(tz);
    }

    static String formatFraction(int nanos) {
        if (nanos == 0) {
            return "";
        }
        String s = String.format("%09d", nanos);
        return "." + s.replaceAll("0+$", "");
    }
}
