// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

/** An instruction that invokes templates with parameters. */
public interface ITemplateCall {
    WithParam[] getActualParams();

    WithParam[] getTunnelParams();
}
