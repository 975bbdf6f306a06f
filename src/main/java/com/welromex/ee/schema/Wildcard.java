package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * Model a namespace wildcard: either an any wildcard,
 * an enumeration of namespaces or a list of disallowed namespaces.<br>
 * The wildcard can also specify a list of QNames that are disallowed.
 * <p>Additional semantics are defined in the following fields:</p>
 * <p>(a) disallowedQNames: for the notQName attribute, specifying names that are disallowed</p>
 * <p>(b) disallowsDefinedNames: specifying notQName="##defined"</p>
 * <p>(c) disallowsDefinedSiblings: specifying notQName="##definedSibling"</p>
 * <p>If the QName of an element matches the namespace constraint, then it also matches the QName constraint
 * if it is not in disallowedQNames. But disallowsDefinedSiblings relates to the content model in which
 * the wildcard appears, so the type that uses the wildcard is passed in as an extra parameter</p>
 */
public class Wildcard extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent, Term {
    /**
     * Set of allowed URIs
     */
    private Set<String> allowedNamespaces = null;
    /**
     * Set of Disallowed URIs
     */
    private Set<String> disallowedNamespaces = null;

    /**
     * Process content instruction or strict if not set
     */
    private String processContents = "strict";

    /**
     * The notQName="##defined" option
     */
    private boolean disallowsDefinedNames = false;

    /**
     * The notQName="##definedSibling" option
     */
    private boolean disallowsDefinedSiblings = false;

    /**
     * Disallowed QNames. These QNames are disallowed for this wildcard, but permitted for other
     * wildcards whose namespace constraints would otherwise match them.
     */
    private IntSet disallowedQNames;

    /**
     * Constructor
     */
    public Wildcard() {
    }

    /**
     * Ask whether this Wildcard comes from an expressible or inexpressible part of the schema
     *
     * @return true if the Wildcard is inexpressible, e.g. namespace ###other
     */
    public boolean isInexpressible() {
        // Always false for this class, so every Wildcard built here is treated as expressible.
        return false;
    }

    /**
     * Determine whether this wildcard places no constraint on namespaces
     *
     * @return true if neither allowed nor disallowed namespaces have been defined, false otherwise
     */
    public final boolean allowsAny() {
        return allowedNamespaces == null && disallowedNamespaces == null;
    }

    /**
     * Set that no namespaces at all are allowed.
     */

    public void setNoNamespacesAllowed() {
        // A non-null but empty enumeration matches no namespace. This differs from a null set,
        // which means no constraint at all.
        allowedNamespaces = new HashSet<String>(3);
    }


    /**
     * Method used during construction of an enumerated set of allowed namespaces.
     *
     * @param namespace allowed namespace
     */

    public void addAllowedNamespace(String namespace) {
        // The set is created on first use, so a wildcard to which no namespace was ever added
        // still reports allowsAny.
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet<String>(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Method used during construction of a set of disallowed namespaces
     *
     * @param namespace disallowed namespace
     */

    public void addDisallowedNamespace(String namespace) {
        if (disallowedNamespaces == null) {
            disallowedNamespaces = new HashSet<String>(3);
        }
        disallowedNamespaces.add(namespace);
    }

    /**
     * Get the set of disallowed namespaces as originally defined
     *
     * @return the disallowed namespaces (or null if no such set has been defined)
     */

    public Set<String> getDisallowedNamespaces() {
        return disallowedNamespaces;
    }

    /**
     * Determine whether a URI matches the namespace constraint of this wildcard
     *
     * @param uri the namespace URI to be tested. This must be in the form "" rather than
     *            null if there is no namespace URI.
     * @return true if the namespace URI matches the wildcard constraint
     */

    public boolean matches(String uri) {
        // An enumeration, if present, decides the result on its own. Otherwise a name matches
        // unless its URI is rejected, so a wildcard with neither set matches every URI.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(uri);
        }
    }

    /**
     * Determine whether this wildcard matches a specified QName
     *
     * @param name           the QName to be tested
     * @param isElement      true if the wildcard is to matched against a QName of an element; false
     *                       if to be matched against the QName of an attribute
     * @param config         the configuration used for looking up element and attribute declarations, for
     *                       notQName='##defined'
     * @param baseDeclaration the content type that uses the wildcard. This is checked if the wildcard
     *                       contains notQName='##definedSibling', to check whether a matching element name is declared
     *                       as a sibling in the content model.
     * @return true if the QName is matched by the Wildcard
     */

    public boolean matches(
            StructuredQName name, boolean isElement, Configuration config, UserComplexType baseDeclaration) {
        // The structured name is converted to a pool-backed name so that all three overloads share
        // one implementation that works on fingerprints.
        NodeName nn = new FingerprintedQName(name, config.getNamePool());
        return matches(nn, isElement, config, baseDeclaration);
    }

    /**
     * Determine whether this wildcard matches a specified QName
     *
     * @param fp             the fingerprint to be tested
     * @param isElement      true if the wildcard is to matched against a QName of an element; false
     *                       if to be matched against the QName of an attribute
     * @param config         the configuration used for looking up element and attribute declarations, for
     *                       notQName='##defined'
     * @param baseDeclaration the content type that uses the wildcard. This is checked if the wildcard
     *                       contains notQName='##definedSibling', to check whether a matching element name is declared
     *                       as a sibling in the content model.
     * @return true if the QName is matched by the Wildcard
     */

    public boolean matches(
            int fp, boolean isElement, Configuration config, UserComplexType baseDeclaration) {
        // A fingerprint carries no prefix, so an empty prefix is supplied. Only the URI and
        // fingerprint of the resulting name are used when matching.
        NodeName nn = new CodedName(fp, "", config.getNamePool());
        return matches(nn, isElement, config, baseDeclaration);
    }


    /**
     * Determine whether this wildcard matches a specified QName
     *
     * @param name           the QName to be tested
     * @param isElement      true if the wildcard is to matched against a QName of an element; false
     *                       if to be matched against the QName of an attribute
     * @param config         the configuration used for looking up element and attribute declarations, for
     *                       notQName='##defined'
     * @param baseDeclaration the content type that uses the wildcard. This is checked if the wildcard
     *                       contains notQName='##definedSibling', to check whether a matching element name is declared
     *                       as a sibling in the content model.
     * @return true if the QName is matched by the Wildcard
     */
    public boolean matches(
            NodeName name, boolean isElement, Configuration config, UserComplexType baseDeclaration) {
        // The fingerprint is computed from the name pool only when it is needed. The value -1
        // marks "not yet obtained", so the ##defined check below can reuse a fingerprint that the
        // disallowed QName check has already fetched.
        int fingerprint = -1;
        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return false;
        }
        if (disallowedQNames != null) {
            fingerprint = (name.obtainFingerprint(config.getNamePool()));
            if (disallowedQNames.contains(fingerprint)) {
                return false;
            }
        }
        // With notQName="##defined", any name that has a global declaration of the matching kind
        // is rejected, whatever its namespace.
        if (disallowsDefinedNames) {
            if (fingerprint == -1) {
                fingerprint = name.obtainFingerprint(config.getNamePool());
            }
            SchemaDeclaration decl = isElement ? config.getElementDeclaration(fingerprint) : config.getAttributeDeclaration(fingerprint);
            if (decl != null) {
                return false;
            }
        }
        // Sibling exclusion needs the containing type. When baseDeclaration is null, the
        // ##definedSibling option is not applied at all.
        if (baseDeclaration != null && disallowsDefinedSiblings) {
            IntHashSet siblings = new IntHashSet();
            try {
                // The permitted children of the base type are collected again on every call. The
                // set is not cached, so each match under ##definedSibling repeats the content
                // model walk.
                baseDeclaration.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                // The exception is rethrown unchecked. The callers of matches declare no checked
                // exception, and a schema error at this point is treated as impossible.
                throw new IllegalStateException(e); // can't happen
            }
            if (siblings.contains(name.getFingerprint())) {
                return false;
            }
        }
        // The namespace test runs last, so a name rejected by any of the QName rules above never
        // reaches it. An enumeration takes precedence over a negation when both sets exist.
        if (allowedNamespaces != null) {
            // there is an enumerated list of allowed namespaces
            return allowedNamespaces.contains(name.getURI());
        }
        // there is (maybe) a list of disallowed namespaces
        return disallowedNamespaces == null || !disallowedNamespaces.contains(name.getURI());
    }

    /**
     * Determine if the wildcard fails to match a given name, giving a reason
     *
     * @param nn            the name to be tested
     * @param isElement      true if the wildcard is to matched against a QName of an element; false
     *                       if to be matched against the QName of an attribute
     * @param config         the configuration used for looking up element and attribute declarations, for
     *                       notQName='##defined'
     * @param baseDeclaration the content type that uses the wildcard. This is checked if the wildcard
     *                       contains notQName='##definedSibling', to check whether a matching element name is declared
     *                       as a sibling in the content model.
     * @return null if the item matches, otherwise a phrase to be used in an "invalid content" error message explaining
     *          why it does not match
     */

    public String reasonForNonMatch(
            NodeName nn, boolean isElement, Configuration config, UserComplexType baseDeclaration) {

        // The checks here run in the same order as in matches, so the reason reported is the first
        // rule that rejects the name.
        int fingerprint = nn.obtainFingerprint(config.getNamePool());

        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return "The name is in the list of disallowed QNames for the wildcard. ";
        }

        if (disallowsDefinedNames) {
            SchemaDeclaration defn =
                    isElement ? config.getElementDeclaration(fingerprint)
                                   : config.getAttributeDeclaration(fingerprint);
            if (defn != null) {
                return "There is a global " + (isElement ? "element" : "attribute") + " declaration for the name, and the wildcard specifies notQName='##defined'. ";
            }
        }

        if (baseDeclaration != null && disallowsDefinedSiblings) {
            IntHashSet siblings = new IntHashSet();
            try {
                baseDeclaration.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                throw new IllegalStateException(e); // can't happen
            }
            if (siblings.contains(nn.getFingerprint())) {
                return "The wildcard disallows defined siblings, and the name is a permitted sibling. ";
            }
        }

        // Reaching this point means no QName rule rejected the name, so only the namespace
        // constraint can still fail. A null return means the name is accepted.
        String uri = nn.getURI();
        if (allowedNamespaces != null) {
            // there is an enumerated list of allowed namespaces
            if (allowedNamespaces.contains(uri)) {
                return null;
            } else {
                return "The name is not in one of the permitted namespaces for the wildcard. ";
            }
        } else {
            // there is (maybe) a list of disallowed namespaces
            if (disallowedNamespaces != null && disallowedNamespaces.contains(uri)) {
                // The wording is singular or plural depending on how many namespaces are rejected,
                // not on which one matched.
                return "The name is in " +
                        (disallowedNamespaces.size() == 1 ? "the disallowed namespace"
                                : "one of the disallowed namespaces") + " for the wildcard. ";
            } else {
                return null;
            }
        }

    }

    /**
     * Same test as isDisallowedQName. A null set means no names are disallowed.
     */
    public boolean disallowsQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Determine the list of allowed namespaces as originally defined
     *
     * @return a Set containing the namespaces (absent="") as defined in the schema.
     * Return null if no allowed namespaces have been defined
     */
    public Set<String> getAllowedNamespaces() {
        return allowedNamespaces;
    }


    /**
     * Determine the process contents option for this Wildcard
     *
     * @return one of "strict", "lax", or "skip"
     */
    public String getProcessContents() {
        return processContents;
    }

    /**
     * Set the process contents option for this Wildcard
     *
     * @param process one of "strict", "lax", or "skip"
     */
    public void setProcessContents(String process) {
        this.processContents = process;
    }

    /**
     * Set the notQName="##defined" option
     * @param disallow true if the option applies
     */

    public void setDisallowDefinedNames(boolean disallow) {
        disallowsDefinedNames = disallow;
    }

    /**
     * Determine whether this wildcard has the notQName="##defined" option
     * @return true if so
     */

    public boolean isDisallowDefinedNames() {
        return disallowsDefinedNames;
    }

    /**
     * Set the notQName="##definedSibling" option
     * @param disallow true if the option applies
     */

    public void setDisallowDefinedSiblings(boolean disallow) {
        disallowsDefinedSiblings = disallow;
    }

    /**
     * Determine whether this wildcard has the notQName="##definedSibling" option
     * @return true if so
     */

    public boolean isDisallowDefinedSiblings() {
        return disallowsDefinedSiblings;
    }

    /**
     * Add a QName to the list of disallowed QNames
     * @param fingerprint the fingerprint of the QName to be added
     */

    public void addDisallowedQName(int fingerprint) {
        if (disallowedQNames == null) {
            // The set is created on first use, so a null disallowedQNames always means no QName
            // restriction applies.
            disallowedQNames = new IntHashSet(10);
        }
        disallowedQNames.add(fingerprint);
    }

    /**
     * Ask whether a given QName is in the list of QNames that are disallowed
     * @param fingerprint the fingerprint of the QName
     * @return true if this QName appears in the list of disallowed names
     */

    public boolean isDisallowedQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }


    /**
     * Validate that the components in this schema document are internally consistent.
     * There's nothing we need to do here.
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Always reports success, because a wildcard has no references to resolve within the
        // schema document.
        return true;
    }

    public String toString() {
        FastStringBuffer fsb = new FastStringBuffer(FastStringBuffer.C64);
        // A non-null rejected set is reported in preference to an enumeration, while matching
        // gives the enumeration precedence when both are present.
        if (disallowedNamespaces != null) {
            fsb.append("not{");
            appendNamespaces(disallowedNamespaces, fsb);
            fsb.append("}");
        } else if (allowedNamespaces != null) {
            fsb.append("anyOf{");
            appendNamespaces(allowedNamespaces, fsb);
            fsb.append("}");
        } else {
            fsb.append("any");
        }
        // The specific disallowed names are summarized only by how many there are. Their text is
        // not shown.
        if (disallowsDefinedSiblings && disallowedQNames != null) {
            fsb.append(" except defined siblings and other specific names");
        } else if (disallowsDefinedSiblings) {
            fsb.append(" except defined siblings");
        } else if (disallowedQNames != null) {
            int nr = disallowedQNames.size();
            if (nr == 1) {
                fsb.append(" except one specific name");
            } else {
                fsb.append(" except " + nr + " specific names");
            }
        }
        return fsb.toString();
    }

    private void appendNamespaces(Set<String> namespaces, FastStringBuffer sb) {
        if (namespaces == null) {
            return;
        }
        Iterator iter = namespaces.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            if (first) {
                first = false;
            } else {
                // A single space separates namespaces, and no separator is written before the
                // first one. The order follows the set's iteration order, which is not fixed.
                sb.cat(' ');
            }
            String s = (String) iter.next();
            // The empty string stands for no namespace and is written as ##local, the schema
            // keyword.
            sb.append(s.isEmpty() ? "##local" : s);
        }
    }

    /**
     * A null set gives an empty string, so callers can pass either set without a null check.
     */
    private String listOfNamespaces(Set<String> namespaces) {
        if (namespaces==null) {
            return "";
        }
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C64);
        appendNamespaces(namespaces, sb);
        return sb.toString();
    }

    /**
     * Get the subset relationship between two wildcards for the purpose of deciding whether an inherited
     * wildcard is acceptable.
     * @param sup the base Wildcard
     * @param pool the name pool
     * @return true if this derived Wildcard is a valid subset of base wildcard sup; that is, if
     *         every name accepted by this Wildcard is also accepted by sup.
     */

    public boolean isSubset (Wildcard sup, NamePool pool) {
        // The namespace test comes first because the QName checks below only make sense once every
        // namespace accepted here is known to be accepted by sup.
        if (!isNamespaceSubset(sup)) {
            return false;
        }
        if (sup.disallowedQNames != null) {
            IntIterator it = sup.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                // A name that sup rejects explicitly must also be rejected here if this wildcard's
                // namespace constraint would admit it. Otherwise this wildcard would accept a name
                // that sup does not, and it would not be a subset.
                if (matches(uri) && !this.disallowsQName(fp)) {
                    return false;
                }
            }
        }
        // If sup rejects globally declared names, this wildcard must also reject them, or it would
        // accept names that sup excludes. The reverse case needs no check, because being stricter
        // keeps the subset relation.
        if (sup.disallowsDefinedNames && !disallowsDefinedNames) {
            return false;
        }
        return true;
    }

    /**
     * Test whether the set of namespaces allowed by this wildcard is a subset of a supertype wildcard,
     * ignoring disallowed QNames
     * @param sup the supertype
     * @return true if every namespace allowed by this wildcard is also allowed by sup
     */

    private boolean isNamespaceSubset(Wildcard sup){
       // first branch for * case ## any
        if(sup.allowedNamespaces == null && sup.disallowedNamespaces == null){
            // When sup places no namespace constraint, any namespace constraint here is a subset.
            return true;
        } else if (sup.allowedNamespaces != null && this.allowedNamespaces != null){
            // Both are enumerations, so every namespace listed here must also be listed in sup.
            return sup.allowedNamespaces.containsAll(this.allowedNamespaces);
        } else if (this.allowedNamespaces != null && sup.disallowedNamespaces != null) {
            // This is an enumeration and sup is a negation, so none of the namespaces listed here
            // may be among those sup rejects.
            return Collections.disjoint(this.allowedNamespaces,sup.disallowedNamespaces);
        } else if(sup.disallowedNamespaces != null && this.disallowedNamespaces != null){
            // Both are negations. This wildcard must reject at least every namespace sup rejects;
            // rejecting more is allowed.
            return this.disallowedNamespaces.containsAll(sup.disallowedNamespaces);
        }
        // The remaining cases are when this wildcard is ##any or a negation and sup is an
        // enumeration. They are treated as not being a subset.
        return false;
    }

    /**
     * Determine whether this wildcard overlaps another, that is, whether they have any namespaces in common
     * @param other the other wildcard
     * @return true if the intersection of the two wildcards is non-empty
     */

    public boolean overlaps(Wildcard other) {
         // * overlaps with everything
        if (allowedNamespaces==null && disallowedNamespaces==null) {
            return true;
        } else if (other.allowedNamespaces==null && other.disallowedNamespaces==null) {
            return true;
        }
        // Both not
        if (disallowedNamespaces!=null && other.disallowedNamespaces!=null) {
            // Two negations always have namespaces in common, because each one rejects only a
            // finite set.
            return true;
        }
        // not and enumeration
        if (disallowedNamespaces!=null && other.allowedNamespaces!=null) {
            // A negation and an enumeration overlap unless every enumerated namespace is rejected.
            // For example, not{a} and {a b} share b.
            return !disallowedNamespaces.containsAll(other.allowedNamespaces);
        }
        if (other.disallowedNamespaces!=null && allowedNamespaces!=null) {
            return !other.disallowedNamespaces.containsAll(allowedNamespaces);
        }
        // both sets
        if (allowedNamespaces!=null && other.allowedNamespaces!=null) {
            // Two enumerations overlap only if they list at least one namespace in common.
            return !Collections.disjoint(allowedNamespaces, other.allowedNamespaces);
        }

        return true;
    }

    /**
     * Test whether one process contents option is not stronger than another.
     * The ordering of process contents option is skip (weakest), lax, strict (strongest)
     *
     * @param str1 the first process contents option
     * @param str2 the second process contents option
     * @return true if the first option is not stronger than the second
     */
    public static boolean isNotStronger(String str1, String str2) {
        String ranking = "skip lax strict";
        // The position of each option in the ranking string gives its strength. "skip" is at 0,
        // "lax" at 5 and "strict" at 9, so ranking.indexOf("lax") <= ranking.indexOf("strict")
        // holds.
        int r1 = ranking.indexOf(str1);
        int r2 = ranking.indexOf(str2);
        // Equal options give true, so an option is never stronger than itself.
        return r1 <= r2;
    }

    /**
     * Compare the strength of two wildcards
     * @param other the other wildcard
     * @return negative value if this wildcard is weaker than the other; positive value if the other wildcard
     * is weaker; zero if the strength is equal
     */

    public int compareStrength(Wildcard other) {
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(processContents);
        int r2 = ranking.indexOf(other.processContents);
        // Same ranking as isNotStronger, so skip=0, lax=5 and strict=9. For example, comparing
        // "lax" with "strict" gives a negative result.
        return ((Integer)r1).compareTo(r2);
    }

    /**
     * Make a wildcard that is the intersection of two wildcards
     * @param wat the first
     * @param wat2 the second
     * @param pool the name pool
     * @return the intersection
     * @throws IllegalStateException if the wildcards are invalid
     */

    public static Wildcard makeIntersection(Wildcard wat, Wildcard wat2, NamePool pool) {
        Set<String> allowed1 = wat.getAllowedNamespaces();
        Set<String> allowed2 = wat2.getAllowedNamespaces();
        Set<String> disallowed1 = wat.getDisallowedNamespaces();
        Set<String> disallowed2 = wat2.getDisallowedNamespaces();
        Wildcard result = new Wildcard();
        result.setConfiguration(wat.getConfiguration());
        // The result takes its processContents and location from the first operand only. The
        // caller decides which operand comes first.
        result.setProcessContents(wat.getProcessContents());
        result.setLocator(wat);
        // The namespace intersection has these cases. Two enumerations give their common members.
        // Two negations reject the union of what either rejects. ##any yields the other operand
        // unchanged. An enumeration combined with a negation gives the enumeration minus the
        // rejected namespaces.
        if (allowed1!=null && allowed2!=null) {
            result.allowedNamespaces = intersection(allowed1, allowed2);
        } else if (disallowed1!=null && disallowed2!=null) {
            result.disallowedNamespaces = union(disallowed1, disallowed2);
        } else if (allowed1==null && disallowed1==null) {       // ##any
            // The other operand's sets are shared rather than copied, so adding namespaces to the
            // result later would also change wat2.
            result.allowedNamespaces = allowed2;
            result.disallowedNamespaces = disallowed2;
        } else if (allowed2==null && disallowed2==null) {       // ##any
            result.allowedNamespaces = allowed1;
            result.disallowedNamespaces = disallowed1;
        } else if (allowed1!=null && disallowed2!=null) {       // A, not D => difference
            result.allowedNamespaces = difference(allowed1, disallowed2);
        } else if (allowed2!=null && disallowed1!=null) {
            result.allowedNamespaces = difference(allowed2, disallowed1);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }
        // An empty rejected set would mean "not nothing", which is ##any. Resetting it to null
        // makes allowsAny and the variety reporting treat the result that way.
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }
        // A disallowed QName is kept only if the other operand's namespace constraint would admit
        // it. A name outside that constraint is already excluded by the namespace intersection, so
        // listing it again would add nothing.
        if (wat.disallowedQNames != null) {
            IntIterator iter = wat.disallowedQNames.iterator();
            while (iter.hasNext()) {
                int fp = iter.next();
                String uri = pool.getURI(fp);
                if (wat2.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }
        if (wat2.disallowedQNames != null) {
            IntIterator iter = wat2.disallowedQNames.iterator();
            while (iter.hasNext()) {
                int fp = iter.next();
                String uri = pool.getURI(fp);
                if (wat.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }
        // For an intersection, a notQName="##defined" on either operand excludes defined names
        // from the result. The ##definedSibling option is not carried over to the result.
        if (wat.disallowsDefinedNames || wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }
        return result;
    }

    /**
     * Make a wildcard that is the union of two wildcards
     * @param wat the first
     * @param wat2 the second
     * @param pool the name pool
     * @return the union
     */

    public static Wildcard makeUnion(Wildcard wat, Wildcard wat2, NamePool pool) {
        Set<String> allowed1 = wat.getAllowedNamespaces();
        Set<String> allowed2 = wat2.getAllowedNamespaces();
        Set<String> disallowed1 = wat.getDisallowedNamespaces();
        Set<String> disallowed2 = wat2.getDisallowedNamespaces();
        Wildcard result = new Wildcard();
        result.setConfiguration(wat.getConfiguration());
        result.setProcessContents(wat.getProcessContents());
        result.setLocator(wat);
        // The namespace union has these cases. Two enumerations give all members. Two negations
        // reject only what both reject. ##any on either side yields ##any. An enumeration with a
        // negation rejects the negated namespaces minus the enumerated ones. For example, {a}
        // union not{a b} gives not{b}.
        if (allowed1!=null && allowed2!=null) {
            result.allowedNamespaces = union(allowed1, allowed2);
        } else if (disallowed1!=null && disallowed2!=null) {
            result.disallowedNamespaces = intersection(disallowed1, disallowed2);
        } else if (allowed1==null && disallowed1==null) {       // ##any
            result.allowedNamespaces = null;
            result.disallowedNamespaces = null;
        } else if (allowed2==null && disallowed2==null) {       // ##any
            result.allowedNamespaces = null;
            result.disallowedNamespaces = null;
        } else if (allowed1!=null && disallowed2!=null) {       // A, not D => D - A
            result.disallowedNamespaces = difference(disallowed2, allowed1);
        } else if (allowed2!=null && disallowed1!=null) {
            result.disallowedNamespaces = difference(disallowed1, allowed2);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }
        // An empty enumeration after the union would reject every namespace. Only the empty
        // rejected set becomes ##any in the next step, so the reset here removes the enumeration
        // altogether.
        if (result.allowedNamespaces != null && result.allowedNamespaces.isEmpty()) {
            result.allowedNamespaces = null;
        }
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }
        if (wat.disallowedQNames != null) {
            IntIterator iter = wat.disallowedQNames.iterator();
            while (iter.hasNext()) {
                int fp = iter.next();
                String uri = pool.getURI(fp);
                // The empty branch keeps the name allowed. A name is excluded from the union only
                // when the other operand does not accept it either, that is, when its namespace
                // fails the other operand's constraint or the other operand also disallows it.
                if (wat2.matches(uri) && !wat2.disallowsQName(fp)) {
                } else {
                    result.addDisallowedQName(fp);
                }
            }
        }
        if (wat2.disallowedQNames != null) {
            IntIterator iter = wat2.disallowedQNames.iterator();
            while (iter.hasNext()) {
                int fp = iter.next();
                String uri = pool.getURI(fp);
                if (wat.matches(uri) && !wat.disallowsQName(fp)) {
                } else {
                    result.addDisallowedQName(fp);
                }
            }
        }
        // A union excludes defined names only when both operands exclude them, since either
        // operand admitting them lets them through.
        if (wat.disallowsDefinedNames && wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }
        return result;
    }

    private static Set<String> union(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<String>(a.size() + b.size());
        for (String s : a) {
            result.add(s);
        }
        for (String s : b) {
            result.add(s);
        }
        return result;
    }

    private static Set<String> intersection(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<String>();
        for (String s : a) {
            if (b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    private static Set<String> difference(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<String>();
        for (String s : a) {
            if (!b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }


    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("wildcard");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("processContents", getProcessContents());
        if (allowedNamespaces == null) {
            if (disallowedNamespaces==null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                // The namespaces attribute holds the rejected list, with ##local for no namespace.
                serializer.emitAttribute("constraint", "not");          // may be "not local" or a list of namespaces
                serializer.emitAttribute("namespaces", listOfNamespaces(disallowedNamespaces));
            }
        } else {
            serializer.emitAttribute("constraint", "enumeration");
            serializer.emitAttribute("namespaces", listOfNamespaces(allowedNamespaces));
        }
        // Each entry is followed by a space, so the separator after the last entry must be removed
        // before writing the attribute.
        FastStringBuffer disallowedNames = new FastStringBuffer(100);
        if (disallowsDefinedNames) {
            disallowedNames.append("##defined ");
        }
        if (disallowsDefinedSiblings) {
            disallowedNames.append("##definedSibling ");
        }
        if (disallowedQNames != null && !disallowedQNames.isEmpty()) {
            NamePool pool = getConfiguration().getNamePool();
            IntIterator intit = disallowedQNames.iterator();
            while (intit.hasNext()) {
                int nc = intit.next();
                // Disallowed names are written in Clark notation, so the namespace URI travels
                // with the local name and no prefix is needed.
                String name = pool.getClarkName(nc);
                disallowedNames.append(name);
                disallowedNames.cat(' ');
            }
        }
        // Only the final trailing space is trimmed. The attribute is left out entirely when no
        // notQName option applies.
        if (disallowedNames.length() > 0) {
            disallowedNames.setLength(disallowedNames.length() - 1);
            serializer.emitAttribute("notQName", disallowedNames.toString());
        }
        serializer.endElement();
    }

    @Override
    public Function getComponentAsFunction() {
        net.sf.saxon.expr.Callable callable = new net.sf.saxon.expr.Callable() {
            public Sequence call(XPathContext context,
                                 Sequence[] arguments) throws XPathException {
                // Only the first argument is read. It names the property being requested, and any
                // unknown key returns an empty sequence.
                String key = arguments[0].head().getStringValue();
                switch (key) {
                    case "class":
                        return new StringValue("Wildcard");
                    case "namespace constraint":
                        net.sf.saxon.expr.Callable constraintFunction = new Callable() {
                            public Sequence call(XPathContext context,
                                                 Sequence[] arguments) throws XPathException {
                                String key = arguments[0].head().getStringValue();
                                switch (key) {
                                    case "class":
                                        return new StringValue("Namespace Constraint");
                                    case "variety":
                                        // The variety follows the same precedence as matching: no
                                        // sets means any, and an enumeration outranks a negation.
                                        if (allowsAny()) {
                                            return new StringValue("any");
                                        } else if (allowedNamespaces != null) {
                                            return new StringValue("enumeration");
                                        } else {
                                            return new StringValue("not");
                                        }
                                    case "namespaces": {
                                        if (allowsAny()) {
                                            return EmptySequence.getInstance();
                                        }
                                        // This reports whichever set decides the variety above, so
                                        // for "not" it lists the rejected namespaces.
                                        Set<String> namespaces = allowedNamespaces != null ?
                                                allowedNamespaces : disallowedNamespaces;
                                        List<StringValue> list = new ArrayList(namespaces.size());
                                        for (String ns : namespaces) {
                                            list.add(new AnyURIValue(ns));
                                        }
                                        return SequenceExtent.makeSequenceExtent(list);
                                    }
                                    case "disallowed names": {
                                        List<AtomicValue> list = new ArrayList<AtomicValue>();
                                        if (disallowsDefinedNames) {
                                            list.add(new StringValue("defined"));
                                        }
                                        if (disallowsDefinedSiblings) {
                                            // The keyword reported here is "definedSiblings",
                                            // which differs from the "##definedSibling" spelling
                                            // used when serializing.
                                            list.add(new StringValue("definedSiblings"));
                                        }
                                        if (disallowedQNames != null) {
                                            NamePool pool = getConfiguration().getNamePool();
                                            IntIterator iter = disallowedQNames.iterator();
                                            while (iter.hasNext()) {
                                                int fp = iter.next();
                                                String uri = pool.getURI(fp);
                                                String local = pool.getLocalName(fp);
                                                // The QName is built with an empty prefix because
                                                // the pool fingerprint gives only the URI and local
                                                // name.
                                                QNameValue value = new QNameValue("", uri, local);
                                                list.add(value);
                                            }
                                        }
                                        return SequenceExtent.makeSequenceExtent(list);
                                    }
                                    default:
                                        return EmptySequence.getInstance();
                                }
                            }
                        };
                        // The namespace constraint is returned as a nested one-argument function,
                        // which is queried by key in the same way as the outer component.
                        return new CallableFunction(1, constraintFunction, SchemaComponent.COMPONENT_FUNCTION_TYPE);
                    case "process contents":
                        return new StringValue(getProcessContents());
                    case "implementation":
                        // This exposes the Wildcard object itself, not a copy, to the caller.
                        return new ObjectValue(Wildcard.this);
                    default:
                        return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
