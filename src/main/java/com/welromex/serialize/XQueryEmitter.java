package com.welromex.serialize;

import java.io.IOException;

import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * An XQueryEmitter is an XML emitter that modifies the escaping rules to disable
 * escaping within curly-brace enclosed expressions, including quoted strings inside them.
 */

public class XQueryEmitter extends XMLEmitter {


    /**
     * Escape a string.
     *
     * @param chars       The string to be written
     * @param inAttribute set to true if this is an attribute value
     */

    @Override
    protected void writeEscape(CharSequence chars, boolean inAttribute)
            throws IOException, XPathException {

        boolean inBraces = false;

        FastStringBuffer buff = new FastStringBuffer(chars.length());

        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (!inBraces && c == '{' && (i + 1 == chars.length() || chars.charAt(i + 1) != '{')) {
                inBraces = true;
                // add a NUL character as a signal to stop escaping
                buff.cat('\u0000');
            } else if (inBraces && c == '}') {
                inBraces = false;
                // add another NUL character as a signal to resume escaping
                buff.cat('\u0000');
            } else if (inBraces && c == '"' && i + 1 < chars.length()) {
                // copy everything up to the next " character
                buff.cat('\u0000');
                i++;
                do {
                    buff.cat(c);
                    c = chars.charAt(i++);
                } while (c != '"' && i < chars.length());
                // add another NUL character as a signal to resume escaping
                buff.cat('\u0000');
                i--;
            } else if (inBraces && c == '\'' && i + 1 < chars.length()) {
                // copy everything up to the next ' character
                buff.cat('\u0000');
                i++;
                do {
                    buff.cat(c);
                    c = chars.charAt(i++);
                } while (c != '\'' && i < chars.length());
                // add another NUL character as a signal to resume escaping
                buff.cat('\u0000');
                i--;
            }
            buff.cat(c);
        }
        super.writeEscape(buff, inAttribute);
    }

}
