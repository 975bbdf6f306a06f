// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.io.IOException;
import java.io.Writer;

public class HexCharacterReferenceGenerator implements CharacterReferenceGenerator {

    public static final HexCharacterReferenceGenerator THE_INSTANCE = new HexCharacterReferenceGenerator();

    private HexCharacterReferenceGenerator() {
    }

    @Override
    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        writer.write("&#x");
        writer.write(Integer.toHexString(charval));
        writer.write(';');
    }
}
