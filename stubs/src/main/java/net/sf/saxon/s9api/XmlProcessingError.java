// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.s9api;

// An error or warning reported during processing, as handed to an ErrorReporter.
public interface XmlProcessingError {

    boolean isWarning();

    // Marks the error as fatal, with the given message.
    void setFatal(String message);
}
