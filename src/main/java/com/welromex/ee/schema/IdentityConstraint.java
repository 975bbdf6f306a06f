/*
 * Common base for key, keyref and unique constraints: it holds a qualified name, one selector, an
 * ordered list of fields and an ordered flag, while subclasses supply the category string. Once
 * name, selector and fields are set, validate checks their presence, and typeCheck compiles the
 * selector against the element type that owns the constraint, then compiles each field against the
 * selector's static result type. That second step also warns about likely instance errors and
 * records each field's built-in atomic type. serialize writes the structure, including those
 * recorded types, to the schema model, and getComponentAsFunction exposes its properties by name.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This class represents an identity constraint in a schema document, that is an xs:key,
 * xs:keyref, or xs:unique element.
 */


public abstract class IdentityConstraint
        extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Null until setSelector is called; validate reports a missing selector, and typeCheck and
     * serialize dereference it.
     */
    private IdentitySelector selector = null;
    /**
     * Created in the constructor; fields keep the order in which addField received them, and
     * addField never stores null.
     */
    private List<IdentityField> fields = null;
    /**
     * Read by getName, getTargetNamespace, serialize and isSameDeclaration, so it must be set
     * before any of them is called.
     */
    private StructuredQName constraintName;
    private boolean ordered;

    /**
     * Get the category of the identity-constraint
     * @return "key", "keyref", or "unique"
     */

    public abstract String getConstraintCategory();

    protected IdentityConstraint() {
        fields = new ArrayList<>(3);
    }

    public void addField(IdentityField field) {
        if (field != null) {
            fields.add(field);
        }
    }

    public List<IdentityField> getFields() {
        return fields;
    }

    public String getName() {
        return constraintName.getLocalPart();
    }

    public String getTargetNamespace() {
        return constraintName.getURI();
    }

    public IdentitySelector getSelector() {
        return selector;
    }

    public void setSelector(IdentitySelector selector) {
        this.selector = selector;
    }

    public void setConstraintName(StructuredQName nc) {
        constraintName = nc;
    }

    public StructuredQName getConstraintName() {
        return constraintName;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return ordered;
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // No references need resolving here, so the constraint is marked validated at once and
        // fixup reports success.
        setFixupStatus(SchemaComponent.ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Check that the identity constraint is valid.
     * This checks that it has a valid name, a selector, and at least one field.
     *
     * @return true if the object is valid; false if an error was reported to the compiler
     * @throws SchemaException if the error reporting fails
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        String err = null;
        // The checks are chained, so only the first failure is reported: a constraint with a bad
        // name and no selector reports only the name error.
        if (!NameChecker.isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            // Errors go to the compiler instead of being thrown; the false result tells the caller
            // this constraint failed.
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Finish compiling the selector and field expressions
     */

    public void typeCheck(SchemaCompiler compiler, SchemaType contextType) throws XPathException {
        EnterpriseConfiguration config = compiler.getConfiguration();

        // The instance initializer makes the context schema-aware, so schema type information is
        // used while compiling; the override routes compile warnings to the compiler with this
        // constraint as their location.
        IndependentContext env = new IndependentContext(config) {

            {
                setSchemaAware(true);
            }

            @Override
            public void issueWarning(String s, Location locator) {
                compiler.warning(s, IdentityConstraint.this);
            }
        };
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // The selector is compiled with an element of the constraint's owning type as context
        // item, so it is evaluated relative to that element.
        ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config, false);
        ContextItemStaticInfo cit = config.makeContextItemStaticInfo(contextItemType, true);
        // typeCheck may return a rewritten expression, so the result is stored back into the
        // selector.
        selector.setSelectExpression(selector.getSelectExpression().typeCheck(visitor, cit));

        ItemType selectorType = selector.getSelectExpression().getItemType();
        // Fields are compiled only when the selector yields a node test with a known content type;
        // otherwise they are left untouched, no warnings are given and no base types are recorded.
        if (selectorType instanceof NodeTest && ((NodeTest) selectorType).getContentType() != AnyType.getInstance()) {
            ContextItemStaticInfo sit = config.makeContextItemStaticInfo(selectorType, false);
            for (IdentityField field : fields) {
                field.setSelectExpression(field.getSelectExpression().typeCheck(visitor, sit));
                // Warn for identity constraints that are likely to deliver invalid documents
                int card = field.getCardinality(visitor, sit);
                // Possibly selecting several nodes is warned about for every constraint category,
                // but possibly selecting none only for Key; keyref and unique skip that second
                // check.
                if (Cardinality.allowsMany(card)) {
                    compiler.warning(
                        "The field expression (" + field.getXPath() + ") may select multiple nodes, which would make the instance document invalid",
                            field);
                } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                    compiler.warning(
                        "The field expression (" + field.getXPath() + ") may select no nodes, which would make the instance document invalid",
                            field);
                }
                // The cast relies on the compiled field expression having a node test as its item
                // type.
                NodeTest fieldType = (NodeTest) field.getSelectExpression().getItemType();
                AtomicType atomizedType = fieldType.getAtomizedItemType();
                // A field that cannot be atomized only gets a warning; the base type step below is
                // then skipped because atomizedType is null.
                if (atomizedType == null) {
                    compiler.warning("The node selected by the field expression cannot be atomized", field);
                }
                SchemaType contentType = fieldType.getContentType();
                // xs:anyType content is unknown at this point, so it passes without a warning.
                if (contentType != AnyType.getInstance() && !contentType.isSimpleType() &&
                        !(contentType.isComplexType() && ((ComplexType) contentType).isSimpleContent())) {
                    compiler.warning("The node selected by the field expression must have a simple type, or a complex type with simple content",
                                     field);
                }
                // True only for a list simple type; it is stored with the base type and becomes
                // the "*" suffix in serialize.
                boolean listValued = contentType.isSimpleType() && ((SimpleType) contentType).isListType();
                // Records the built-in base type so that keys can be compared by type; skipped
                // when atomization is unknown or the atomized type is xs:anyAtomicType.
                if (atomizedType != null && atomizedType.isAtomicType() && atomizedType != BuiltInAtomicType.ANY_ATOMIC) {
                    // For example, a field whose atomized type is a user type restricting
                    // xs:integer records xs:integer.
                    field.setBuiltInBaseType((BuiltInAtomicType)atomizedType.getBuiltInBaseType(), listValued);
                }
            }
        }
    }

    /**
     * Test whether this identity constraint is the same as another.
     *
     * @param other the other identity constraint
     * @return true if the two objects are identical, or have the same constraint name
     * and the same location
     */

    public boolean isSameDeclaration(IdentityConstraint other) {
        // && binds tighter than ||, so this means the same object, or the same name and the same
        // location.
        return this == other ||
                getConstraintName().equals(other.getConstraintName()) &&
                        hasSameLocation(other);
    }


    @Override
    public void elaborate(SchemaCompiler compiler) {

    }

    /**
     * Serialize this schema component
     *
     * @param serializer used to output the serialized form
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        String kind = getConstraintCategory();
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is left out when the constraint has no namespace URI.
        if (getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (this instanceof KeyRef) {
            // A keyref refers to its target key by the serializer's id for that component, not by
            // name.
            IdentityConstraint target = (IdentityConstraint) ((KeyRef) this).getTarget();
            serializer.emitAttribute("key", serializer.getId(target, false));
        }

        serializer.startElement("selector");
        // Namespace bindings are written with each XPath, so the prefixes it uses stay resolvable
        // in the serialized model.
        serializer.emitNamespaceContext(selector.getNamespaceContext());
        serializer.emitAttribute("xpath", selector.getXPath());
        serializer.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace());
        serializer.endElement();

        for (IdentityField f : fields) {
            serializer.startElement("field");
            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace());
            BuiltInAtomicType baseType = f.getBuiltInBaseType();
            if (baseType != null) {
                // Written only when typeCheck recorded a base type: "#" plus the type's name, with
                // "*" appended for list-valued fields.
                serializer.emitAttribute("type", "#" + baseType.getName() + (f.isListValued() ? "*" : ""));
            }
            serializer.endElement();
        }
        serializer.endElement();
    }


    @Override
    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            // Only the first item of the argument is read as the property key; any key not listed
            // below gives an empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                default:
                    return EmptySequence.getInstance();
                case "class":
                    return new StringValue("Identity-Constraint Definition");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    // Returned typed as xs:NCName, not as a plain string.
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace());
                case "identity-constraint category":
                    String kind = getConstraintCategory();
                    return new StringValue(kind);
                case "selector":
                    IdentitySelector selector = getSelector();
                    return makeXPathExpressionPropertyRecord(selector.getXPath(), selector.getNamespaceContext(),
                                                      selector.getSchemaDocumentURI());
                case "fields":
                    // One XPath expression record per field, in field order.
                    List<Function> list = new ArrayList<>();
                    for (IdentityField field : getFields()) {
                        list.add(makeXPathExpressionPropertyRecord(field.getXPath(), field.getNamespaceContext(),
                                                            field.getSchemaDocumentURI()));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                case "referenced key":
                    // Only a keyref has a referenced key, returned as the target's own component
                    // function; key and unique give an empty sequence.
                    if (this instanceof KeyRef) {
                        return ((KeyRef) this).getTarget().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }


}
