/*
 * Maps fixed names to StreamingAdjunct subclasses and creates a fresh adjunct for a name on
 * request. The static block fills the map once when the class is initialised, and
 * getStreamingAdjunct only reads it afterwards. A lookup either reflectively builds a new instance
 * of the registered class or returns null when the name has no entry.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.AccumulatorAfterStreamer;
import com.welromex.ee.stream.adjunct.BooleanFnStreamer;
import com.welromex.ee.stream.adjunct.CodepointsToStringStreamer;
import com.welromex.ee.stream.adjunct.CountStreamer;
import com.welromex.ee.stream.adjunct.CurrentGroupStreamer;
import com.welromex.ee.stream.adjunct.CurrentMergeGroupStreamer;
import com.welromex.ee.stream.adjunct.DeepEqualStreamer;
import com.welromex.ee.stream.adjunct.DistinctValuesStreamer;
import com.welromex.ee.stream.adjunct.EmptyStreamer;
import com.welromex.ee.stream.adjunct.ExistsStreamer;
import com.welromex.ee.stream.adjunct.FilterFnStreamer;
import com.welromex.ee.stream.adjunct.FoldStreamer;
import com.welromex.ee.stream.adjunct.IndexOfStreamer;
import com.welromex.ee.stream.adjunct.InsertBeforeStreamer;
import com.welromex.ee.stream.adjunct.ItemsAfterStreamer;
import com.welromex.ee.stream.adjunct.ItemsBeforeStreamer;
import com.welromex.ee.stream.adjunct.ItemsFromStreamer;
import com.welromex.ee.stream.adjunct.ItemsUntilStreamer;
import com.welromex.ee.stream.adjunct.LastStreamer;
import com.welromex.ee.stream.adjunct.MapEntryStreamer;
import com.welromex.ee.stream.adjunct.MinimaxStreamer;
import com.welromex.ee.stream.adjunct.NewMapStreamer;
import com.welromex.ee.stream.adjunct.NotFnStreamer;
import com.welromex.ee.stream.adjunct.OutermostStreamer;
import com.welromex.ee.stream.adjunct.RemoveStreamer;
import com.welromex.ee.stream.adjunct.ReverseStreamer;
import com.welromex.ee.stream.adjunct.RootStreamer;
import com.welromex.ee.stream.adjunct.SnapshotFnStreamer;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.StringFnStreamer;
import com.welromex.ee.stream.adjunct.SubsequenceStreamer;
import com.welromex.ee.stream.adjunct.TraceStreamer;
import com.welromex.ee.stream.adjunct.TreatFnStreamer;
import com.welromex.ee.stream.adjunct.XmlToJsonFnStreamer;

import java.util.HashMap;

/**
 * This class holds a map that can be used for obtaining a StreamingAdjunct given the name of the function
 */
public class StreamerMap {

    /**
     * Filled only by the static block below and never written to afterwards in this class, so
     * every lookup sees the same fixed set of entries.
     */
    private static HashMap<String, Class<? extends StreamingAdjunct>> map = new HashMap<String, Class<? extends StreamingAdjunct>>();

    static {
        // Keys are matched exactly by HashMap equality, so "Count" finds CountStreamer, while
        // "count" or "fn:count" finds nothing and getStreamingAdjunct returns null.
        map.put("AccumulatorAfter", AccumulatorAfterStreamer.class);
        map.put("BooleanFn", BooleanFnStreamer.class);
        map.put("CodepointsToString", CodepointsToStringStreamer.class);
        map.put("Count", CountStreamer.class);
        map.put("CurrentGroup", CurrentGroupStreamer.class);
        map.put("CurrentMergeGroup", CurrentMergeGroupStreamer.class);
        map.put("DeepEqual", DeepEqualStreamer.class);
        map.put("DistinctValues", DistinctValuesStreamer.class);
        map.put("Empty", EmptyStreamer.class);
        map.put("Exists", ExistsStreamer.class);
        map.put("FilterFn", FilterFnStreamer.class);
        map.put("Fold", FoldStreamer.class);
        map.put("IndexOf", IndexOfStreamer.class);
        map.put("InsertBefore", InsertBeforeStreamer.class);
        map.put("Last", LastStreamer.class);
        map.put("MapEntry", MapEntryStreamer.class);
        map.put("Minimax", MinimaxStreamer.class);
        map.put("NewMap", NewMapStreamer.class);
        map.put("NotFn", NotFnStreamer.class);
        map.put("Outermost", OutermostStreamer.class);
        map.put("Remove", RemoveStreamer.class);
        map.put("Reverse", ReverseStreamer.class);
        map.put("Root", RootStreamer.class);
        map.put("SnapshotFn", SnapshotFnStreamer.class);
        map.put("StringFn", StringFnStreamer.class);
        map.put("Subsequence", SubsequenceStreamer.class);
        map.put("Trace", TraceStreamer.class);
        map.put("TreatFn", TreatFnStreamer.class);
        map.put("XmlToJsonFn", XmlToJsonFnStreamer.class);
        // These four keys carry a "saxon:" prefix, unlike the entries above, so a lookup must
        // include the prefix; "ItemsUntil" alone has no entry.
        map.put("saxon:ItemsUntil", ItemsUntilStreamer.class);
        map.put("saxon:ItemsBefore", ItemsBeforeStreamer.class);
        map.put("saxon:ItemsFrom", ItemsFromStreamer.class);
        map.put("saxon:ItemsAfter", ItemsAfterStreamer.class);
    }


    /**
     * Get a new instance of the StreamingAdjunct registered under a given name
     * @param name the name under which the function's streamer is registered
     * @return the StreamingAdjunct that implements this function in streaming mode, or null if none is
     * registered
     */

    public static StreamingAdjunct getStreamingAdjunct(String name) {
        // Both reflective failures are caught here so the method declares no checked exceptions to
        // its callers.
        try {
            Class<? extends StreamingAdjunct> theClass = map.get(name);
            // Class.newInstance calls the class's no-argument constructor, so each call returns a
            // new object and no adjunct instance is shared between callers; a missing name
            // short-circuits to null without any reflection.
            return theClass == null ? null : theClass.newInstance();
        } catch (InstantiationException e) {
            // An InstantiationException means the registered class cannot be constructed this way,
            // for example because it is abstract or has no no-argument constructor. It is wrapped
            // in an unchecked AssertionError, so a bad registration fails loudly at lookup instead
            // of being reported as "no streamer".
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            // IllegalAccessException means the no-argument constructor is not accessible from
            // here; like the case above, it is turned into an AssertionError rather than a null
            // result.
            throw new AssertionError(e);
        }
    }

}
