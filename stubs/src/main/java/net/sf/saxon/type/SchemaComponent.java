// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;
import net.sf.saxon.value.SequenceType;

public interface SchemaComponent {

    enum ValidationStatus { UNVALIDATED, VALIDATING, VALIDATED, INVALID, INCOMPLETE }

    FunctionItemType COMPONENT_FUNCTION_TYPE =
            new SpecificFunctionType(new SequenceType[]{SequenceType.SINGLE_STRING}, SequenceType.ANY_SEQUENCE);

    ValidationStatus getValidationStatus();

    int getRedefinitionLevel();

    Function getComponentAsFunction();
}
