/*
 * Compiles a homogeneity check by wrapping the base expression's iterator in a
 * HomogeneityCheckerIterator that is constructed with the base expression's location.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.HomogeneityChecker;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.iter.HomogeneityCheckerIterator;

public class HomogeneityCheckerCompiler extends ToIteratorCompiler {

    /**
     * Helper method to compile an action to create an iterator
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
      throws CannotCompileException {

        final Expression base = ((HomogeneityChecker)expression).getBaseExpression();

        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "HomogeneityCheckerCompiler-itr");
        // The new iterator and its duplicate stay below the base iterator and the location, so the
        // constructor consumes the duplicate and leaves the initialized iterator as the result.
        ga.newInstance(HomogeneityCheckerIterator.class);
        ga.dup();
        compiler.compileToIterator(base);
        allocateStatic(compiler, base.getLocation());
        ga.invokeConstructor(
          HomogeneityCheckerIterator.class,
          SequenceIterator.class,
          Location.class
        );
    }
}
