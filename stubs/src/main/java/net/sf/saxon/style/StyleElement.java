// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.style;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.AnyItemType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// An element of a stylesheet tree: an XSLT element, an extension instruction or a literal
// result element. Each kind prepares its attributes, validates itself and compiles to an expression.
public abstract class StyleElement extends ElementImpl {

    // When a validation error recorded on the element is reported.
    public enum OnFailure {
        /**
         * Only one of the engine's reporting circumstances is here.
         */
        REPORT_IF_INSTANTIATED
    }

    private Compilation compilation;
    private XmlProcessingError validationError;
    private OnFailure reportingCircumstances;
    private final Set<String> extensionNamespaces = new HashSet<>();
    private ExpressionContext staticContext;

    public void setCompilation(Compilation compilation) {
        this.compilation = compilation;
    }

    public Compilation getCompilation() {
        return compilation;
    }

    public PackageData getPackageData() {
        return compilation.getPackageData();
    }

    public ExpressionContext getStaticContext() {
        if (staticContext == null) {
            staticContext = new ExpressionContext(this);
        }
        return staticContext;
    }

    // Records an error found when the element was built, to be reported in the given circumstances.
    public void setValidationError(XmlProcessingError reason, OnFailure circumstances) {
        // Nothing in this stub reads the error back, whereas the engine reports it in the given
        // circumstances.
        validationError = reason;
        reportingCircumstances = circumstances;
    }

    // Copies the name, attributes, namespaces, location and state of another element that this
    // one replaces in the tree.
    public void substituteFor(StyleElement temp) {
        setNamespaceMap(temp.getAllNamespaces());
        initialise(temp.getNodeName(), temp.getSchemaType(), temp.attributes(), temp.getParent(), 0);
        index = temp.index;
        setLocation(temp.getSystemId(), temp.getLineNumber(), temp.getColumnNumber());
        compilation = temp.compilation;
        validationError = temp.validationError;
        reportingCircumstances = temp.reportingCircumstances;
        extensionNamespaces.addAll(temp.extensionNamespaces);
    }

    // Reads the standard attributes (here: extension-element-prefixes), which are in the given
    // namespace: none for XSLT elements, the XSLT namespace for others.
    public void processStandardAttributes(String namespace) {
        String prefixes = getAttributeValue(namespace, "extension-element-prefixes");
        if (prefixes != null) {
            for (String prefix : prefixes.trim().split("\\s+")) {
                if (prefix.isEmpty()) {
                    continue;
                }
                String uri = getURIForPrefix("#default".equals(prefix) ? "" : prefix, true);
                if (uri == null) {
                    compileError("Namespace prefix " + prefix + " is undeclared", "XTSE1430");
                } else {
                    extensionNamespaces.add(uri);
                }
            }
        }
    }

    // True if the namespace is declared as an extension namespace on this element or an ancestor.
    public boolean isExtensionNamespace(String uri) {
        NodeInfo n = this;
        while (n instanceof StyleElement) {
            if (((StyleElement) n).extensionNamespaces.contains(uri)) {
                return true;
            }
            n = n.getParent();
        }
        return false;
    }

    // The xpath-default-namespace in scope ("" if none).
    public String getDefaultXPathNamespace() {
        NodeInfo n = this;
        while (n instanceof StyleElement) {
            String ns = n.getURI().equals(NamespaceConstant.XSLT)
                    ? n.getAttributeValue("", "xpath-default-namespace")
                    : n.getAttributeValue(NamespaceConstant.XSLT, "xpath-default-namespace");
            if (ns != null) {
                return ns;
            }
            n = n.getParent();
        }
        return "";
    }

    public boolean isInstruction() {
        return false;
    }

    public boolean mayContainSequenceConstructor() {
        return false;
    }

    // Reads and checks the element's own attributes.
    public void prepareAttributes() {
    }

    // Checks the element once the whole stylesheet tree is built.
    public void validate(ComponentDeclaration decl) throws XPathException {
    }

    // The compiled form of an instruction. Compiling the XSLT instructions and literal result
    // elements is the engine's XSLT compiler, not in the stand-in: it says so rather than drop them.
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        throw new XPathException("not in the stand-in: compiling " + getDisplayName());
    }

    // Compiles the child instructions in order into one expression (null if there are none).
    public Expression compileSequenceConstructor(Compilation compilation, ComponentDeclaration decl,
                                                 boolean includeParams) throws XPathException {
        List<Expression> contents = new ArrayList<>();
        for (NodeInfo child : children()) {
            if (child instanceof StyleElement) {
                Expression e = ((StyleElement) child).compile(compilation, decl);
                if (e != null) {
                    contents.add(e);
                }
            } else {
                // A text child throws here; the engine compiles it into an instruction that writes
                // the text.
                throw new UnsupportedOperationException("not in the stand-in: text in a sequence constructor");
            }
        }
        return contents.isEmpty() ? null : Block.makeBlock(contents);
    }

    // Parses an XPath expression written in an attribute; a syntax error is reported and
    // gives an expression that raises it if evaluated.
    public Expression makeExpression(String expression, AttributeInfo att) {
        try {
            XPathParser parser = getConfiguration().newExpressionParser("XP", false, 31);
            Expression exp = parser.parse(expression, 0, 0, getStaticContext());
            exp.setRetainedStaticContext(getStaticContext().makeRetainedStaticContext());
            if (att != null && att.getLocation() != null) {
                exp.setLocation(att.getLocation());
            }
            return exp;
        } catch (XPathException err) {
            compileError(err);
            return new ErrorExpression(new XmlProcessingException(err));
        }
    }

    // Type-checks an expression from the named attribute; errors are reported.
    public Expression typeCheck(String name, Expression exp) throws XPathException {
        if (exp == null) {
            return null;
        }
        try {
            return exp.typeCheck(ExpressionVisitor.make(getStaticContext()),
                                 getConfiguration().makeContextItemStaticInfo(AnyItemType.getInstance(), true));
        } catch (XPathException err) {
            compileError(err);
            return exp;
        }
    }

    public Location allocateLocation() {
        return new Loc(getSystemId(), getLineNumber(), getColumnNumber());
    }

    // Attributes in no namespace that the element does not define are errors.
    public void checkUnknownAttribute(NodeName nc) {
        // Unlike the engine, forwards-compatible mode is not considered, so an unknown attribute
        // is reported whatever the version.
        if (nc.hasURI("")) {
            compileError("Attribute " + nc.getDisplayName() + " is not allowed on element " + getDisplayName(), "XTSE0090");
        }
    }

    public void reportAbsence(String attribute) {
        compileError("Element must have an @" + attribute + " attribute", "XTSE0010");
    }

    public void invalidAttribute(String attributeName, String allowedValues) {
        compileError("Attribute @" + attributeName + " must have the value " + allowedValues, "XTSE0020");
    }

    public void compileError(String message) {
        compileError(message, "XTSE0010");
    }

    public void compileError(String message, String errorCode) {
        compilation.reportError(new XmlProcessingIncident(message, errorCode, this));
    }

    public void compileError(XPathException err) {
        compilation.reportError(new XmlProcessingException(err));
    }

    public void compileWarning(String message, String errorCode) {
        compilation.reportError(new XmlProcessingIncident(message, errorCode, this).asWarning());
    }
}
