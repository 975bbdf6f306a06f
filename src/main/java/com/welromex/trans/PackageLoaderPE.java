/*
 * Extends the base package loader so that exported stylesheet packages can also contain extra
 * expression kinds: assignment, deep update, while loops, member iteration, atomic constructor
 * references and Java extension calls. The static block registers one loader per element name in
 * eMap, and each loader builds an expression from the element's attributes and child expressions.
 * Assignments resolve their target variable later, through the loader's completion actions. The
 * overrides check the schemas a package needs, make memo functions when flagged, and bind function
 * references to components found in the containing package.
 */
package com.welromex.trans;

import com.welromex.config.JavaExtensionLibrary;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.expr.ForMemberExpression;
import com.welromex.expr.JavaExtensionFunctionCall;
import com.welromex.xsltextn.instruct.Assign;
import com.welromex.xsltextn.instruct.DeepUpdate;
import com.welromex.xsltextn.instruct.DoInstr;
import com.welromex.xsltextn.instruct.While;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ComponentInvocation;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.MemoFunction;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.hof.AtomicConstructorFunction;
import net.sf.saxon.functions.hof.FunctionLiteral;
import net.sf.saxon.functions.hof.UserFunctionReference;
import net.sf.saxon.om.Action;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.PackageLoaderHE;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

public class PackageLoaderPE extends PackageLoaderHE {

    static {
        // The name is looked up as a schema type in the configuration, and any result that is not
        // an AtomicType is rejected. The constructor function is wrapped in a FunctionLiteral so
        // the result is a function item, not a call.
        eMap.put("acFnRef", (ExpressionLoader) (loader, element) -> {
            StructuredQName name = loader.getQNameAttribute(element, "name");
            SchemaType type = loader.getConfiguration().getSchemaType(name);
            if (!(type instanceof AtomicType)) {
                throw new XPathException("No atomic type " + name.getEQName() + " found");
            }
            AtomicConstructorFunction fn = new AtomicConstructorFunction((AtomicType)type, null);
            return new FunctionLiteral(fn);
        });

        eMap.put("assign", (ExpressionLoader) (loader, element) -> {
            loader.needsPELicense("saxon:assign");
            StructuredQName varName = loader.getQNameAttribute(element, "name");
            Expression select = loader.getFirstChildExpression(element);
            Assign inst = new Assign(select);
            // The variable is not looked up while this element is read; the lookup runs later as a
            // completion action, so the target component need not have been loaded yet when this
            // element is read.
            loader.completionActions.add((Action) () -> {
                // 206 identifies an xsl:variable component
                SymbolicName sn = new SymbolicName(206, varName);
                GlobalVariable var = (GlobalVariable) loader.getPackage().getComponent(sn).getActor();
                inst.fixup(var);
            });
            return inst;
        });

        eMap.put("deepUpdate", (ExpressionLoader) (loader, element) -> {
            loader.needsPELicense("saxon:deep-update");
            // The three operands are located by their role attributes, not by child position, so
            // their order in the export does not matter.
            Expression root = loader.getExpressionWithRole(element, "root");
            Expression select = loader.getExpressionWithRole(element, "select");
            Expression action = loader.getExpressionWithRole(element, "action");
            return new DeepUpdate(root, select, action);
        });

        eMap.put("do", (ExpressionLoader) (loader, element) -> {
            Expression arg = loader.getFirstChildExpression(element);
            return new DoInstr(arg);
        });

        eMap.put("forMember", (ExpressionLoader) (loader, element) -> {
            Expression select = loader.getFirstChildExpression(element);
            int slot = loader.getIntegerAttribute(element, "slot");
            StructuredQName name = loader.getQNameAttribute(element, "var");
            ForMemberExpression forEx = new ForMemberExpression();
            forEx.setSequence(select);
            forEx.setSlotNumber(slot);
            forEx.setVariableQName(name);
            // The binding is pushed only while the action is read, so references to the range
            // variable inside the action can resolve to it. It is popped before returning so the
            // variable is not visible to later siblings.
            loader.localBindings.push(forEx);
            Expression action = loader.getSecondChildExpression(element);
            loader.localBindings.pop();
            forEx.setAction(action);
            return forEx;
        });

        eMap.put("javaCall", (ExpressionLoader) (loader, element) -> {
            StructuredQName name = loader.getQNameAttribute(element, "name");
            // The arguments are loaded first, because their count forms the arity in the symbolic
            // name used to bind the function.
            Expression[] args = getChildExpressionArray(loader, element);
            loader.needsPELicense("Java extension functions");
            // The cast requires a ProfessionalConfiguration, which the constructor also demands.
            FunctionLibrary lib = ((ProfessionalConfiguration)loader.getConfiguration()).getExtensionBinder("java");
            SymbolicName.F sName = new SymbolicName.F(name, args.length);
            // A fresh IndependentContext on the same configuration serves as the static context
            // for binding.
            StaticContext env = new IndependentContext(loader.getConfiguration());
            // Binding failures add explanations here. With two reasons, the message reads "Failed
            // to load Java extension function Q{uri}f. reason1. reason2".
            List<String> reasons = new ArrayList<>();
            Expression exp = lib.bind(sName, args, env, reasons);
            if (exp == null) {
                StringBuilder msg = new StringBuilder("Failed to load Java extension function " + name.getEQName());
                for (String reason : reasons) {
                    msg.append(". ").append(reason);
                }
                throw new XPathException(msg.toString());
            }
            // An unresolved call needs its argument types. Argument i must carry an attribute
            // named "arg" + i + "type", such as arg0type and arg1type, which parseAlphaCode turns
            // into a SequenceType. A single missing attribute aborts the load.
            if (exp instanceof JavaExtensionLibrary.UnresolvedExtensionFunctionCall) {
                SequenceType[] argTypes = new SequenceType[args.length];
                for (int i=0; i<args.length; i++) {
                    if (element.getAttributeValue("", "arg" + i + "type") == null) {
                        throw new XPathException("SEF file needs to be re-exported using Saxon 9.7.0.12 or later: see bug 3019");
                    }
                    argTypes[i] = loader.parseAlphaCode(element, "arg" + i + "type");
                }
                exp = ((JavaExtensionLibrary.UnresolvedExtensionFunctionCall) exp).resolve(argTypes);
            }

            // Only a JavaExtensionFunctionCall is prepared for dynamic calling. A declType given
            // as an EQName in the java-type namespace then narrows the required type to that Java
            // class, and other namespaces are ignored.
            if (exp instanceof JavaExtensionFunctionCall) {
                ((JavaExtensionFunctionCall)exp).prepareForDynamicCall(loader.getConfiguration());
                String declaredType = element.getAttributeValue("", "declType");
                if (declaredType != null) {
                    try {
                        StructuredQName classQName = StructuredQName.fromEQName(declaredType);
                        if (classQName.hasURI("http://saxon.sf.net/java-type")) {
                            String className = JavaExternalObjectType.localNameToClassName(classQName.getLocalPart());
                            Configuration config = loader.getConfiguration();
                            Class<?> resultClass = config.getClass(className, false, null);
                            JavaExternalObjectType jeot = new JavaExternalObjectType(config, resultClass);
                            ((JavaExtensionFunctionCall) exp).adjustRequiredType(jeot);
                        }
                    } catch (Exception err) {
                        // Any failure in parsing the name or loading the class ends up here, and
                        // only the declared type text is reported.
                        throw new XPathException("Unable to load type " + declaredType + " needed by an extension function");
                    }
                }
            }
            return exp;
        });

        eMap.put("while", (ExpressionLoader) (loader, element) -> {
            loader.needsPELicense("saxon:while");
            // The first and second child expressions are passed to While in that order.
            Expression lhs = loader.getFirstChildExpression(element);
            Expression rhs = loader.getSecondChildExpression(element);
            return new While(lhs, rhs);
        });

    }

    /**
     * A ProfessionalConfiguration is needed because the javaCall loader casts the configuration to
     * that type to obtain the Java extension binder.
     */
    public PackageLoaderPE(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Read all schemas referenced in the package. We always import these along with the package.
     * @param packageElement the xsl:package element
     * @throws XPathException if any schemas are unavailable
     */

    @Override
    protected void readSchemaNamespaces(NodeInfo packageElement) throws XPathException {
        // Each schema child in the export namespace names one namespace. It must be available in
        // this configuration, except for the anonymous-type namespace, which is always accepted.
        // An empty ns gives the "no-namespace schema" wording, and failure raises SXPK0003.
        // Accepted namespaces are recorded on the package at the top of packStack.
        final Configuration config = getConfiguration();
        for (NodeInfo varElement : packageElement.children(new NameTest(Type.ELEMENT,
                    "http://ns.welromex.com/xslt/export", "schema", config.getNamePool()))) {
            String ns = varElement.getAttributeValue("", "ns");
            if (!(config.isSchemaAvailable(ns) || ns.equals("http://ns.welromex.com/anonymous-type"))) {
                throw new XPathException("The XSLT package requires access to " +
                                                 (ns.isEmpty() ? "a no-namespace schema" : ("a schema for namespace " + ns)) +
                                                 ", but this is not available in this Configuration", "SXPK0003");
            }
            packStack.peek().getSchemaNamespaces().add(ns);
        }
    }

    /**
     * Create an object representing a user-written (or generated) function. In PE mode this may
     * be a function with memo function capability
     */

    @Override
    protected UserFunction makeFunction(String flags) {
        // The flag "m" may appear anywhere in the string. For example, "pm" gives a MemoFunction,
        // while "p" or "" gives a plain UserFunction.
        return flags.contains("m") ? new MemoFunction() : new UserFunction();
    }

    /**
     * Process a reference to a component in another package, by locating the component
     * in the target package and updating the reference.
     *
     * @param pack the containing package
     * @param call the reference to a component in another package
     * @throws XPathException if the component could not be found
     */

    @Override
    protected boolean processComponentReference(StylesheetPackage pack, ComponentInvocation call) throws XPathException {
        // A function reference whose name is found in the containing package is bound directly to
        // that component's UserFunction, and false is returned. Every other case, including other
        // invocation types and names that are not found, is passed to the superclass.
        SymbolicName sn = call.getSymbolicName();
        if (call instanceof UserFunctionReference) {
            Component c = pack.getComponent(sn);
            if (c == null) {
                return super.processComponentReference(pack, call);
            } else {
                ((UserFunctionReference)call).setFunction((UserFunction)c.getActor());
                return false;
            }
        } else {
            return super.processComponentReference(pack, call);
        }
    }

}
