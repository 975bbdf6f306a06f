// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

import javax.xml.transform.SourceLocator;

public interface Location extends SourceLocator {

    @Override
    String getSystemId();

    @Override
    String getPublicId();

    @Override
    int getLineNumber();

    @Override
    int getColumnNumber();

    // An immutable copy of this location (a location that may change later must copy itself).
    Location saveLocation();
}
