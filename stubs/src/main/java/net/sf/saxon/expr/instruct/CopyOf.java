// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** xsl:copy-of: a deep copy of each selected node; atomic values are passed on as they are. */
public class CopyOf extends Instruction implements ValidatingInstruction {

    private final Operand selectOp;
    private final boolean copyNamespaces;
    private final int validation;
    private final SchemaType schemaType;
    private final boolean rejectDuplicateAttributes;
    private boolean copyForUpdate = false;

    public CopyOf(Expression select, boolean copyNamespaces, int validation, SchemaType schemaType,
                  boolean rejectDuplicateAttributes) {
        this.selectOp = new Operand(this, select, new OperandRole(0, OperandUsage.ABSORPTION));
        adoptChildExpression(select);
        this.copyNamespaces = copyNamespaces;
        this.validation = validation;
        this.schemaType = schemaType;
        this.rejectDuplicateAttributes = rejectDuplicateAttributes;
    }

    public Expression getSelect() {
        return selectOp.getChildExpression();
    }

    @Override
    public int getValidationAction() {
        return validation;
    }

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    public boolean isCopyNamespaces() {
        return copyNamespaces;
    }

    public void setCopyForUpdate(boolean forUpdate) {
        this.copyForUpdate = forUpdate;
    }

    @Override
    public Iterable<Operand> operands() {
        return Collections.singletonList(selectOp);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        CopyOf c = new CopyOf(getSelect().copy(rebindings), copyNamespaces, validation, schemaType,
                rejectDuplicateAttributes);
        c.setCopyForUpdate(copyForUpdate);
        c.setLocation(getLocation());
        c.setRetainedStaticContext(getRetainedStaticContext());
        return c;
    }

    /**
     * Copies each node (schema validation of the copies is not in the stand-in: type annotations
     * are kept with PRESERVE and dropped otherwise).
     */
    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        int options = (copyNamespaces ? CopyOptions.ALL_NAMESPACES : 0)
                | (validation == Validation.PRESERVE ? CopyOptions.TYPE_ANNOTATIONS : 0);
        SequenceIterator iter = getSelect().iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            if (item instanceof NodeInfo) {
                ((NodeInfo) item).copy(output, options, getLocation());
            } else {
                output.append(item, getLocation(), ReceiverOption.NONE);
            }
        }
        return null;
    }

    /**
     * Returns a copy of each node, each in a tree of its own (an updatable linked tree when an
     * element or document is copied for update); other items are returned as they are.
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // All copies are made here, before the first is returned, unlike Saxon, which copies each
        // item only as the iterator reaches it; so an error in any item is raised by this call.
        int options = (copyNamespaces ? CopyOptions.ALL_NAMESPACES : 0)
                | (validation == Validation.PRESERVE ? CopyOptions.TYPE_ANNOTATIONS : 0);
        PipelineConfiguration pipe = context.getConfiguration().makePipelineConfiguration();
        List<Item> copies = new ArrayList<>();
        SequenceIterator iter = getSelect().iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            if (!(item instanceof NodeInfo)) {
                copies.add(item);
            } else if (copyForUpdate && (((NodeInfo) item).getNodeKind() == Type.ELEMENT || ((NodeInfo) item).getNodeKind() == Type.DOCUMENT)) {
                LinkedTreeBuilder builder = new LinkedTreeBuilder(pipe);
                builder.open();
                ((NodeInfo) item).copy(builder, options, getLocation());
                builder.close();
                copies.add(builder.getCurrentRoot());
            } else {
                SequenceCollector collector = new SequenceCollector(pipe);
                ((NodeInfo) item).copy(collector, options, getLocation());
                copies.addAll(collector.getList());
            }
        }
        return new ListIterator<>(copies);
    }

    /**
     * Validates a copied attribute against the given simple type, or applies the validation mode
     * when no type is given; returns the type annotation for the copy.
     */
    public static SchemaType validateAttribute(NodeInfo source, SimpleType schemaType, int validation,
                                               XPathContext context) throws XPathException {
        if (schemaType != null) {
            ValidationFailure err = schemaType.validateContent(source.getStringValueCS(),
                    DummyNamespaceResolver.getInstance(), context.getConfiguration().getConversionRules());
            if (err != null) {
                throw new XPathException("Attribute being copied does not match the required type. " + err.getMessage(),
                        validation == Validation.STRICT || validation == Validation.LAX ? "XTTE1510" : "XTTE1535");
            }
            return schemaType;
        } else if (validation == Validation.PRESERVE) {
            return source.getSchemaType();
        } else if (validation == Validation.STRIP) {
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        } else {
            throw new UnsupportedOperationException("not in the stand-in: validation by attribute declaration");
        }
    }

    @Override
    public String getExpressionName() {
        return "copyOf";
    }

    @Override
    public String getStreamerName() {
        return "CopyOf";
    }
}
