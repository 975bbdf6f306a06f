// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

public enum HostLanguage {
    XSLT, XQUERY, XML_SCHEMA
}
