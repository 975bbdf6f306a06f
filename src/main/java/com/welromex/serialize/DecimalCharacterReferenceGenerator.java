package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;

import net.sf.saxon.serialize.CharacterReferenceGenerator;

/**
 * A CharacterReferenceGenerator that writes decimal character references, such as &amp;#233;,
 * as chosen by the saxon:character-representation serialization property.
 */
public class DecimalCharacterReferenceGenerator implements CharacterReferenceGenerator {

    public static final DecimalCharacterReferenceGenerator THE_INSTANCE = new DecimalCharacterReferenceGenerator();

    /**
     * The only instance is THE_INSTANCE, which is shared because the class has no state.
     */
    private DecimalCharacterReferenceGenerator() {
    }

    @Override
    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        writer.write("&#");
        // For example, 233 is written as "&#233;".
        writer.write(Integer.toString(charval));
        writer.write(';');
    }
}
