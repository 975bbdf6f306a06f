package com.welromex.ee.bytecode.simtype;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.schema.UserAtomicType;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.type.StringConverter;

/**
 * Generates the body of the validate() method of an {@link AtomicTypeValidator} for one
 * user-defined atomic type. The string converter for the type (which applies the whitespace rules,
 * the conversion to the primitive type, and the facets) is built once at compile time and held in
 * a static field of the generated class, so that each call validates directly with it.
 */
public class AtomicTypeValidatorCompiler {

    private UserAtomicType type;

    public AtomicTypeValidatorCompiler(UserAtomicType type) {
        this.type = type;
    }

    /**
     * Generate code that validates the string held in argument 0 and leaves the ValidationFailure
     * (or null) on the stack
     * @param compiler the compiler service
     * @param rules the conversion rules to be used
     * @throws CannotCompileException if the type cannot be compiled
     */
    public void compileAtomicValidator(CompilerService compiler, ConversionRules rules) throws CannotCompileException {
        // The exception is marked recoverable, so this failure is treated as expected and is not
        // reported.
        if (!type.isCompilable()) {
            throw new CannotCompileException("Type " + type.getDescription() + " cannot be compiled", true);
        }
        Generator ga = compiler.getCurrentGenerator();
        StringConverter converter = type.getStringConverter(rules);
        // The converter is built once, here, for the given rules. The generated code loads it from
        // the static field instead of rebuilding it on each call.
        ExpressionCompiler.allocateStatic(compiler, converter);
        // Cast the loaded value so that the call on StringConverter passes verification.
        ga.checkClass(StringConverter.class);
        // Argument 0 is the CharSequence parameter of validate(). Argument numbers do not count
        // "this".
        ga.loadArg(0);
        ga.invokeInstanceMethod(StringConverter.class, "validate", CharSequence.class);
    }
}
