// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.om.AbsolutePath;

public interface Invalidity {

    int getSchemaPart();

    String getConstraintReference();

    String getMessage();

    String getErrorCode();

    AbsolutePath getPath();

    AbsolutePath getContextPath();

    String getSystemId();

    int getLineNumber();

    int getColumnNumber();
}
