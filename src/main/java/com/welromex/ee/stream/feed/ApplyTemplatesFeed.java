package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;

/**
 * The feed for an xsl:apply-templates instruction whose selected items reach it through a feed
 * rather than through a watch of its own: templates in the target mode are applied to each item
 * as it arrives. The watch manager handling the stream, which is registered in the pipeline
 * configuration, takes care of the streamed nodes whose template rules consume them.
 */
public class ApplyTemplatesFeed extends ApplyTemplatesAction {

    public ApplyTemplatesFeed(ApplyTemplates instruction, ItemFeed result, XPathContext context) {
        super(instruction, result, context);
        // The mode is fixed when the feed is made, from the instruction's target mode in this
        // context.
        setMode(instruction.getTargetMode(context));
        // The watch manager must already be registered in the pipeline configuration under its
        // class name.
        setWatchManager((WatchManager) getPipelineConfiguration().getComponent(WatchManager.class.getName()));
    }
}
