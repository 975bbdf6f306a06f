package com.welromex.ee.bytecode;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.s9api.Location;

/**
 * Collects statistics on hotspot byte code generation: for each {@link ByteCodeCandidate}, the
 * number and total time of its evaluations in each mode, and the time taken to compile it.
 * The statistics are written as an XML report by {@link #report(PrintWriter)}.
 */
public class ByteCodeMonitor {

    /**
     * compileTime stays -1 until a compilation is logged. Each executions value is {count, total
     * nanoseconds} for one mode.
     */
    private static class Entry {
        ByteCodeCandidate candidate;
        long compileTime = -1;
        Map<String, long[]> executions = new LinkedHashMap<>();
    }

    /**
     * Keyed by candidate id. Insertion order is kept, so the report lists candidates in the order
     * first seen.
     */
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();

    /**
     * The entry is created on first use; later calls with the same id reuse it and keep the first
     * candidate recorded.
     */
    private Entry getEntry(ByteCodeCandidate candidate) {
        Entry e = entries.get(candidate.getId());
        if (e == null) {
            e = new Entry();
            e.candidate = candidate;
            entries.put(candidate.getId(), e);
        }
        return e;
    }

    /**
     * Record one evaluation of a candidate
     * @param candidate the expression evaluated
     * @param mode the evaluation mode (eval, iterate, process, ebv)
     * @param time the time taken, in nanoseconds
     */
    public synchronized void logExecution(ByteCodeCandidate candidate, String mode, long time) {
        // A new array starts as {0, 0}.
        long[] counts = getEntry(candidate).executions.computeIfAbsent(mode, k -> new long[2]);
        counts[0]++;
        counts[1] += time;
    }

    /**
     * Record the compilation of a candidate to byte code
     * @param candidate the expression compiled
     * @param time the time taken, in nanoseconds
     */
    public synchronized void logCompilation(ByteCodeCandidate candidate, long time) {
        getEntry(candidate).compileTime = time;
    }

    /**
     * Write the report
     * @param w the destination
     */
    public synchronized void report(PrintWriter w) {
        w.println("<hot-spot-byte-code-report>");
        for (Entry e : entries.values()) {
            Expression base = e.candidate.getBaseExpression();
            Location loc = base.getLocation();
            w.print("  <expression id=\"" + e.candidate.getId() + "\" name=\"" + escape(base.getExpressionName()) +
                    "\" module=\"" + escape(loc.getSystemId()) + "\" line=\"" + loc.getLineNumber() +
                    "\" text=\"" + escape(base.toShortString()) + "\"");
            // The attribute is omitted for candidates never compiled.
            if (e.compileTime >= 0) {
                // Nanoseconds are divided by 1e6 to give milliseconds, e.g. 2500000 ns is written
                // as 2.5.
                w.print(" compile-time-ms=\"" + (e.compileTime / 1e6) + "\"");
            }
            w.println(">");
            for (Map.Entry<String, long[]> ex : e.executions.entrySet()) {
                long[] c = ex.getValue();
                w.println("    <evaluation mode=\"" + ex.getKey() + "\" count=\"" + c[0] +
                        "\" total-time-ms=\"" + (c[1] / 1e6) + "\"/>");
            }
            w.println("  </expression>");
        }
        w.println("</hot-spot-byte-code-report>");
        w.flush();
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The "&" is replaced first, so the ampersands introduced by the later replacements are
        // not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
