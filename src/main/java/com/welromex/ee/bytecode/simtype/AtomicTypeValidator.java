package com.welromex.ee.bytecode.simtype;

import net.sf.saxon.type.ValidationFailure;

/**
 * Base class for generated classes that validate a string against a user-defined atomic type.
 * An instance is created by {@link com.welromex.ee.bytecode.util.CompilerService#compileAtomicValidator}.
 */
public abstract class AtomicTypeValidator {

    /**
     * Validate a string against the type
     * @param value the string to be validated
     * @return null if the string is valid; otherwise a ValidationFailure describing the error
     */
    public abstract ValidationFailure validate(CharSequence value);

}
