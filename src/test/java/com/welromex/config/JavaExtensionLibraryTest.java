package com.welromex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import org.junit.jupiter.api.Test;

class JavaExtensionLibraryTest {

    /**
     * Math:max(3, 7.5) takes an overload that keeps the fraction, not max(int, int); Math:max(3, 123456789.5e0)
     * takes max(double, double), which keeps what a float would round.
     */
    @Test
    void overloadThatFitsTheArgumentsIsChosen() throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        XPathContextMajor context = new XPathContextMajor(new Controller(config));
        // the overloads that bind finds for max with two arguments
        List<AccessibleObject> candidates = new ArrayList<>();
        // All public two-argument max overloads stay as candidates, for int, long, float and
        // double, so the call itself must choose among them.
        for (Method m : Math.class.getMethods()) {
            if (m.getName().equals("max") && m.getParameterCount() == 2) {
                candidates.add(m);
            }
        }
        StructuredQName name = new StructuredQName("Math", "java:java.lang.Math", "max");
        Literal[] seconds = {Literal.makeLiteral(new BigDecimalValue(new BigDecimal("7.5"))),
                Literal.makeLiteral(new DoubleValue(123456789.5))};
        // "7.5" proves the fraction survived; 123456789.5 needs more digits than a float keeps, so
        // only the double overload prints it in full.
        String[] expected = {"7.5", "1.234567895E8"};
        for (int i = 0; i < seconds.length; i++) {
            Expression call = new JavaExtensionLibrary.UnresolvedExtensionFunctionCall(name, Math.class, candidates,
                    new Expression[]{Literal.makeLiteral(new Int64Value(3)), seconds[i]});
            // max yields one value, so only the first item is read.
            assertEquals(expected[i], call.iterate(context).next().getStringValue());
        }
    }
}
