package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.Assign;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:assign instruction: gives a new value to a global variable of the package, taken
 * from the select attribute or, if there is none, from the content of the instruction
 */
public class SaxonAssign extends StyleElement {

    private StructuredQName variableName;
    private Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    public void prepareAttributes() {
        String nameAtt = null;
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String f = attName.getDisplayName();
            // Attributes are matched by display name, so a prefixed attribute goes to
            // checkUnknownAttribute.
            if (f.equals("name")) {
                nameAtt = att.getValue();
            } else if (f.equals("select")) {
                select = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // The name attribute is required, because it identifies the variable.
        if (nameAtt == null) {
            reportAbsence("name");
            // Without a name there is nothing to resolve, so parsing stops after the report.
            return;
        }
        try {
            // The name is resolved with the namespaces in scope on this element; a malformed name
            // is reported as a compile error.
            variableName = StructuredQName.fromLexicalQName(
                    nameAtt, false, true, getStaticContext().getNamespaceResolver());
        } catch (XPathException e) {
            compileError(e);
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(8, "saxon:assign", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // A select attribute takes precedence; the content is compiled only when there is none.
        Expression value = select != null ? select : compileSequenceConstructor(exec, decl, true);
        Assign inst = new Assign(value);
        // 206 identifies an xsl:variable component
        Component var = exec.getPackageData().getComponent(new SymbolicName(206, variableName));
        // The name must refer to a global variable of this package; a component of any other kind
        // is treated as absent.
        if (var == null || !(var.getActor() instanceof GlobalVariable)) {
            compileError("saxon:assign: no global variable named " + variableName.getDisplayName(), "SXSE0001");
        } else {
            inst.fixup((GlobalVariable) var.getActor());
        }
        return inst;
    }
}
