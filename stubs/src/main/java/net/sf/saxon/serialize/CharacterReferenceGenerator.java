// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a character reference for a character that cannot be written directly.
 */
public interface CharacterReferenceGenerator {

    void outputCharacterReference(int charval, Writer writer) throws IOException;
}
