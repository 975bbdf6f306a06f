/*
 * Decides whether an xsl:for-each-group instruction can be streamed, and builds the run-time
 * objects that carry it out. computeStreamability checks the grouping rules in a fixed order and
 * returns ROAMING_AND_FREE_RANGING at the first rule that fails. getWatchMaker and makeItemFeed
 * choose a ForEachGroupParallelAction for group-by and a ForEachGroupPartitionAction for the other
 * algorithms. Both pass each action the inversion of the body, which the superclass caches after
 * its first computation. Grounded input goes instead to one of two feeds.
 * GroupedGroundedDistributedFeed buffers everything for group-by, while GroupedGroundedFeed uses a
 * GroupBoundaryTester to cut the input into groups as the items arrive.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachGroupParallelAction;
import com.welromex.ee.stream.watch.ForEachGroupPartitionAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 *
 * A streaming adjunct for the ForEachGroup (xsl:for-each-group) instruction. This comes into
 * play only if it is doing streaming, of course.
 *
 * A select expression with grounded posture is handled under the
 * general rules that apply to the grounded case.
 */

public class ForEachGroupAdjunct extends ForEachAdjunct {

    /**
     * Compute the streamability category for xsl:for-each-group. A group-by key must be motionless
     * and the instruction must be within xsl:fork; a group-adjacent key and group-starting-with or
     * group-ending-with patterns must be motionless; groups must not be sorted.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {

        // Each rejection below adds a message to reasons only when reasons is non-null, so callers
        // that pass null get the category without any diagnostics.
        ForEachGroup exp = (ForEachGroup) getExpression();
        Expression select = exp.getSelectExpression();
        Expression action = exp.getActionExpression();
        Expression key = exp.getGroupingKey();
        int algorithm = exp.getAlgorithm();

        // The select posture is judged against the outer context; a grounded select falls back to
        // the ForEachAdjunct rules, which treat the body relative to the outer focus.
        PostureAndSweep ps = Streamability.getStreamability(select, contextInfo, reasons);
        if (ps.getPosture() == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        }

        // The grouping key and the action are both analysed with the context item being an item of
        // the select type, at the select's posture; the same keyInfo is reused for the action
        // further down.
        ContextItemStaticInfoEE keyInfo =
                new ContextItemStaticInfoEE(select.getItemType(), false, ps.getPosture());

        if (algorithm == 0) { // group-by
            if (!exp.isInFork()) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group instruction has an @group-by attribute and is not within xsl:fork");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // The key is analysed with null reasons, so only the summary message below is
            // recorded, not the key's own failure details.
            ps = Streamability.getStreamability(key, keyInfo, null);
            if (ps.getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-by expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        if (algorithm == 1) { // group-adjacent
            ps = Streamability.getStreamability(key, keyInfo, null);
            if (ps.getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-adjacent expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        if (algorithm == 2
                || algorithm == 3) { // group-starting-with or group-ending-with
            // For algorithms 2 and 3 the grouping key is a Pattern, so the cast is needed to ask
            // whether matching it moves the stream.
            boolean motionless = ((Pattern) key).isMotionless();
            // the pattern must be motionless
            if (!motionless) {
                if (reasons != null) {
                    String s = algorithm == 2
                            ? "starting-with" : "ending-with";
                    reasons.add("The xsl:for-each-group/@group-" + s + " pattern is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        // This check runs only after the key checks pass; either sort keys on the groups or a sort
        // on the select rejects streaming.
        if (exp.getSortKeyDefinitions() != null || select instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Groups cannot be sorted when streaming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The returned value is not used here; the posture and sweep read just below come from
        // Streamability.getPosture and getSweep on the action.
        Streamability.getStreamability(action, keyInfo, reasons);

        // Rule 8(b)
        if (Streamability.getPosture(select) == Posture.CRAWLING && Streamability.getSweep(action) == Sweep.CONSUMING) {
            if (reasons != null) {
                reasons.add("The xsl:for-each-group/@select expression has crawling posture (that is, it can select overlapping nodes)");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // The posture comes from the action, and the sweep is the wider of select and action. For
        // example, a consuming select with a motionless body gives the action's posture with a
        // consuming sweep.
        return new PostureAndSweep(
                Streamability.getPosture(action),
                Sweep.wider(Streamability.getSweep(select), Streamability.getSweep(action)));
    }


    /**For use with an unground xsl:for-each-group, to transmit nodes.
     *
     * A group-by instruction uses a ForEachGroupParallelAction, the other grouping
     * algorithms use a ForEachGroupPartitionAction.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final Configuration config = getConfiguration();
        final Expression select = ((ForEachGroup) getExpression()).getSelectExpression();
        boolean grounded = (Streamability.getPosture(select) == Posture.GROUNDED);
        // A null watch maker tells the caller that no watch exists for this select; grounded input
        // is handled by makeItemFeed instead.
        if (grounded) {
            // grounded input is handled by makeItemFeed
            return null;
        }
        // When the select can be turned into a streaming pattern, a Trigger on that pattern feeds
        // the actor; otherwise sa is cast to TransmissionAdjunct and its transmission flow routes
        // the selected nodes into the actor.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        // The inversion is fetched once, when the watch maker is built, and shared by every watch
        // it makes; each makeWatch call still builds a new actor.
        final Inversion actionInversion = getActionInversion(true);

        if (((ForEachGroup) getExpression()).getAlgorithm() == 0) { // group-by
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    ForEachGroupParallelAction actor = new ForEachGroupParallelAction(watchManager,
                                (ForEachGroup) ForEachGroupAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    if (selection != null) {
                        return new Trigger(selection, actor, context);

                    } else {
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }

                }
            };
        } else {
           return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
                    ForEachGroupPartitionAction actor = new ForEachGroupPartitionAction(watchManager,
                                (ForEachGroup) ForEachGroupAdjunct.this.getExpression(), out, context);
                    if (actionInversion != null) {
                        actor.setInversion(actionInversion);
                    }
                    if (selection != null) {
                        return new Trigger(selection, actor, context);

                    } else {
                        return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                    }

                }
            };
        }

    }


    /**
     * Grounded selects are grouped here from items already delivered, while streamed selects
     * return the same actors that getWatchMaker wraps in a Trigger, used directly as the feed.
     */
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
       ForEachGroup instruction = (ForEachGroup) getExpression();
        Expression select = instruction.getSelectExpression();
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            if (instruction.getAlgorithm() == 0) { // group-by
                // Group-by cannot know any group until all items are seen, so this feed buffers
                // the whole population.
                return new GroupedGroundedDistributedFeed(instruction, out, context);
            } else {
               // partition the items into groups as they arrive
                XPathContext actionContext = context.newMinorContext();
                // This ManualIterator becomes the focus of the minor context.
                // GroupedGroundedFeed.append sets its item and position for each arrival, and the
                // boundary tester, built on the same context, evaluates against them.
                ManualIterator actionIter = new ManualIterator();
                actionContext.setCurrentIterator(actionIter);
                return new GroupedGroundedFeed(instruction, out, actionContext);
            }
        } else {
           // Passing true requests the inversion for a grouping instruction; the result is cached
           // in the superclass field and reused on later calls.
           final Inversion actionInversion = getActionInversion(true);
           if (instruction.getAlgorithm() == 0) { // group-by
               ForEachGroupParallelAction parallelActor = new ForEachGroupParallelAction(watchManager,
                        instruction, out, context);
               if (actionInversion != null) {
                   parallelActor.setInversion(actionInversion);
               }
               return parallelActor;
           }
           ForEachGroupPartitionAction actor = new ForEachGroupPartitionAction(watchManager,
                    (ForEachGroup) getExpression(), out, context);
            if (actionInversion != null) {
                actor.setInversion(actionInversion);
            }
            return actor;
        }
    }

    /**
     * Maps the partitioning algorithms 1, 2 and 3 to a tester bound to the context whose focus is
     * updated per item; group-by never partitions, so any other code ends in an AssertionError.
     */
    public static GroupBoundaryTester makeBoundaryTester(
            ForEachGroup instruction, XPathContext populationContext) {
        int algorithm = instruction.getAlgorithm();
        if (algorithm == 1) { // group-adjacent
            return new GroupAdjacentTester(instruction, populationContext);
        } else if (algorithm == 2) { // group-starting-with
            return new GroupStartingTester(instruction, populationContext);
        } else if (algorithm == 3) { // group-ending-with
            return new GroupEndingTester(instruction, populationContext);
        } else {
            throw new AssertionError("Unsupported grouping algorithm for partitioned streaming");
        }
    }

    /**
     * A feed for processing a stream of grounded items, partitioning them into groups using a
     * boundary tester and processing each group as soon as it is complete.
     */
    private static class GroupedGroundedFeed extends ItemFeed {
        /**
         * Holds the items of the group still being built; it is emptied each time a boundary is
         * reported.
         */
        private List<Item> currentGroup = new ArrayList<Item>();
        /**
         * Used as the position of the group handed to the action. For example, if boundaries fall
         * at items a and c of a, b, c, the feed processes [a, b] at position 1 and then [c] at
         * position 2 on close.
         */
        private int groupCounter = 0;
        private GroupBoundaryTester boundaryTester;
        /**
         * Only a GroupAdjacentTester supplies a key, so for starting-with and ending-with this
         * stays null.
         */
        private AtomicSequence currentGroupingKey;

        public GroupedGroundedFeed(ForEachGroup instruction, ItemFeed result, XPathContext context) {
            super(instruction, result, context);
            boundaryTester = makeBoundaryTester(instruction, context);
        }

        public void append(Item item) throws XPathException {
            // The context item and position are set before notifyItem, so the tester sees the item
            // being appended.
            ManualIterator popIter = (ManualIterator) getContext().getCurrentIterator();
            popIter.setContextItem(item);
            popIter.incrementPosition();
            boolean startNewGroup = boundaryTester.notifyItem();
            if (startNewGroup) {
                // The finished group is processed before the key is replaced, so it sees its own
                // grouping key. Processing an empty list does nothing, so a boundary on the very
                // first item only advances the counter.
                processCompletedGroup();
                currentGroup.clear();
                groupCounter++;
                if (boundaryTester instanceof GroupAdjacentTester) {
                    currentGroupingKey = ((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey();
                }
            }
            // The item is added after the boundary handling, so when a boundary is reported it
            // becomes the first member of the new group.
            currentGroup.add(item);
        }

        public void close() throws XPathException {
            // This flushes the last open group; when no items arrived, currentGroup is empty and
            // nothing is processed.
            processCompletedGroup();
            super.close();
        }

        private void processCompletedGroup() throws XPathException {
            if (!currentGroup.isEmpty()) {
                // Each group gets a fresh major context whose focus is the group's first item at
                // position groupCounter. The ManualGroupIterator supplies the group's items and
                // key as the current group.
                XPathContextMajor groupContext = getContext().newContext();
                ManualIterator popIter = new ManualIterator(currentGroup.get(0), groupCounter);
                groupContext.setCurrentIterator(popIter);
                ManualGroupIterator gi = new ManualGroupIterator(currentGroup.get(0), 1);
                gi.setCurrentGroup(currentGroup);
                gi.setCurrentGroupingKey(currentGroupingKey);
                groupContext.setCurrentGroupIterator(gi);
                ((ForEachGroup)getExpression()).getActionExpression().process(getNextOutputter(), groupContext);
            }
        }

    }


    /**
     * A feed for processing a stream of grounded items with group-by. It buffers all the items,
     * and then does the grouping and processes each group when the feed is closed.
     */
    private static class GroupedGroundedDistributedFeed extends ItemFeed {

        /**
         * Every appended item is kept until close, so memory grows with the whole input.
         */
        private List<Item> population = new ArrayList<Item>();

        public GroupedGroundedDistributedFeed(ForEachGroup instruction, ItemFeed result, XPathContext context) {
            super(instruction, result, context);
        }

        public void append(Item item) throws XPathException {
            population.add(item);
        }

        public void close() throws XPathException {
            ForEachGroup inst = (ForEachGroup)getExpression();
            // At end of the sequence, use the non-streaming mechanism to get the groups
            Literal pop = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(population), inst);
            // The buffered items are wrapped as a literal so that the instruction's ordinary,
            // non-streaming grouping can compute the groups.
            GroupIterator groupIterator = inst.getGroupIterator(pop, getContext());

            // Process the contents of each group

            XPathContextMajor groupContext = getContext().newContext();
            // Each call to next on the focus iterator moves the context and the current group to
            // the next group before the action runs on it.
            FocusIterator focusIterator = groupContext.trackFocus(groupIterator);
            groupContext.setCurrentGroupIterator(groupIterator);
            groupContext.setCurrentTemplateRule(null);
            while (focusIterator.next() != null) {
                inst.getActionExpression().process(getNextOutputter(), groupContext);
            }

            // The downstream feed is closed only after every group's output has been written to
            // it.
            super.close();
        }
    }
}
