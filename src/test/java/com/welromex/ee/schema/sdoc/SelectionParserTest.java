package com.welromex.ee.schema.sdoc;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SelectionParserTest {

    private static String reject(String xpath, boolean isField) {
        IndependentContext env = new IndependentContext(new Configuration());
        return assertThrows(XPathException.class, () -> new SelectionParser().parseSelector(xpath, env, isField)).getMessage();
    }

    @Test
    void enforcesTheSelectorAndFieldSubset() throws Exception {
        IndependentContext env = new IndependentContext(new Configuration());
        assertNotNull(new SelectionParser().parseSelector(".//k | child::r/*", env, false));
        assertNotNull(new SelectionParser().parseSelector("k/@id", env, true));
        assertTrue(reject("@id", false).startsWith("The attribute axis cannot be used in a selector"));
        assertTrue(reject("attribute::id", false).startsWith("The attribute axis cannot be used in a selector"));
        assertTrue(reject("parent::k", true).startsWith("Only the child and attribute axes are permitted"));
        assertTrue(reject("k//r", false).startsWith("The // operator can be used only at the start"));
        assertTrue(reject("k union r", false).startsWith("Union operator in the selector/field XPath subset must be written as '|'"));
        assertTrue(reject("k[1]", false).endsWith("beyond end of expression"));
    }
}
