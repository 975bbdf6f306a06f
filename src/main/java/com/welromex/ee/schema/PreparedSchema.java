/*
 * Stores the global components of a compiled schema in maps keyed by qualified name, and for
 * elements and attributes also by name-pool fingerprint. Every newly added user component is also
 * queued in a pending list. The add methods fill the maps and the queue while the schema is built.
 * validate then resolves references in the queue, links substitution groups, validates each
 * component, drops the queue and, on success, registers the schema with the configuration. copyTo
 * moves components into another schema after a conflict check, and merge builds a third schema
 * from two.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.Action;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NotationSet;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
* A Schema prepared from one or more schema documents. These will contain
* all the elements, attributes, groups, and types declared in the schema
* documents constituting this schema.
*/

public class PreparedSchema extends SchemaStructure implements NotationSet {

    public static final int NAMESPACE_UNKNOWN = 1;
    public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
    public static final int NAMESPACE_KNOWN = 3;
    public static final int NAMESPACE_SEALED = 4;
    /**
     * Source of the name pool, the target of addSchema in validate, and the loader of declarations
     * for the three built-in namespaces on a lookup miss.
     */
    private EnterpriseConfiguration config;

    /**
     * Grows each time an add method records a component object it had not stored before; nothing
     * shown removes entries.
     */
    private Set<String> targetNamespaces = new HashSet<String>();

    /**
     * Global attribute declarations by name; addAttributeDecl writes attributesByFingerprint in
     * the same step so both lookups see the same objects.
     */
    private Map<StructuredQName, AttributeDecl> attributesByName = null;
    private IntHashMap<AttributeDecl> attributesByFingerprint = null;
    private Map<StructuredQName, AttributeGroupDecl> attributeGroups = null;
    private Map<StructuredQName, ModelGroupDefinition> groups = null;
    /**
     * Named user types; getSchemaType consults the built-in XML Schema types before this map, and
     * validate overwrites entries for simple type definitions with their working types.
     */
    private Map<StructuredQName, SchemaType> typesByName = null;
    /**
     * Reached only through getType after built-in and named lookups fail; addAnonymousType fills
     * it without queuing the type or recording its namespace.
     */
    private Map<StructuredQName, SchemaType> anonymousTypesByName = null;
    private Map<StructuredQName, ElementDecl> elementsByName = null;
    private IntHashMap<ElementDecl> elementsByFingerprint = null;
    /**
     * Created lazily by addIdentityConstraint; while null, the getter returns null and the
     * iterator is empty. notations follows the same pattern.
     */
    private Map<StructuredQName, IdentityConstraint> identityConstraints;
    private Map<StructuredQName, Notation> notations;

    private NamePool namePool;
    /**
     * Components awaiting fixup and validation, created on first add and set to null by validate;
     * transient, so default Java serialization leaves it out.
     */
    private transient List<UserSchemaComponent> components;
    /**
     * Keyed by the fingerprint of a built-in type, each set holding the user complex types
     * registered as extending it; created on first registration.
     */
    private IntHashMap<Set<UserComplexType> > extensionsOfBuiltInTypes;
    /**
     * Global parameters by name; addGlobalParam throws when a different object already holds the
     * name.
     */
    private HashMap<StructuredQName, GlobalParam> params;

    private int localLicenseId = -1;


    /**
     * Leaves the name pool, the configuration and every map except targetNamespaces null, so
     * fields must be assigned before any add or lookup is used.
     */
    protected PreparedSchema() {
    }

    /**
     * Capacities are only sizing hints; notations, identity constraints, the pending list and the
     * extension map stay null until first needed.
     */
    public PreparedSchema(EnterpriseConfiguration config) {
        this.namePool = config.getNamePool();
        this.config = config;

        this.attributesByName = new HashMap<StructuredQName, AttributeDecl>(10);
        this.attributesByFingerprint = new IntHashMap<AttributeDecl>(10);
        this.attributeGroups = new HashMap<StructuredQName, AttributeGroupDecl>(20);
        this.groups = new HashMap<StructuredQName, ModelGroupDefinition>(20);

        this.typesByName = new HashMap<StructuredQName, SchemaType>(100);
        this.elementsByName = new HashMap<StructuredQName, ElementDecl>(100);
        this.elementsByFingerprint = new IntHashMap<ElementDecl>(100);
        this.anonymousTypesByName = new HashMap<StructuredQName, SchemaType>(100);
        this.params = new HashMap<StructuredQName, GlobalParam>(10);
    }

    @Override
    public void setConfiguration(EnterpriseConfiguration config) {
        // Replaces only the configuration; namePool keeps the pool taken from the configuration
        // given to the constructor.
        this.config = config;
    }

    @Override
    public EnterpriseConfiguration getConfiguration() {
        return this.config;
    }

    /**
     * Set the ID of the license that authorizes this parse/compile
     *
     * @param id id of the license authorizing this parse/compile
     */

    public void setLocalLicenseId(int id) {
        localLicenseId = id;
    }

    /**
     * Get the ID of the license that authorizes this parse/compile
     *
     * @return id of the license authorizing this parse/compile, or -1 if not set
     */

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    /**
     * Appends with no duplicate check; the add methods first compare the replaced map value by
     * identity, so re-adding the same object through them does not queue it twice.
     */
    public void addComponent(UserSchemaComponent obj) {
        if (components==null) {
            components = new ArrayList<UserSchemaComponent>(20);
        }
        components.add(obj);
    }

    /**
     * Calls fixup on every pending component and keeps going after failures so all errors are
     * reported in one pass. A false return counts as an error only when dangling references are
     * disallowed, while a SchemaException always counts and goes to the error reporter. One
     * summary exception follows if the count is above zero; with no pending list nothing happens.
     */
    private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException {
        int errors = 0;
        if (components!=null) {
            for (UserSchemaComponent component : components) {
                try {
                    boolean b = component.fixup(compiler);
                    if (!b && !compiler.isAllowDanglingReferences()) {
                        errors++;
                    }
                } catch (SchemaException err) {
                    errors++;
                    compiler.getErrorReporter().report(new XmlProcessingException(err));
                }
            }
            if (errors > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }

    /**
     * Test whether a namespace is one of the namespaces for which built-in declarations can be
     * added to the configuration on demand: the XML namespace, the XPath functions namespace,
     * and the XML Schema instance namespace.
     * @param namespace the namespace URI to be tested
     * @return true if the namespace is one of the three recognized namespaces
     */

    private boolean isBuiltInNamespace(String namespace) {
        return namespace.equals("http://www.w3.org/XML/1998/namespace") ||
                namespace.equals("http://www.w3.org/2005/xpath-functions") ||
                namespace.equals("http://www.w3.org/2001/XMLSchema-instance");
    }

    /**
     * Get the global attribute declaration with a given componentName, if present
     *
     * @param name the component name of the required attribute
     * @return the attribute declaration, or null if not found
     */

    public AttributeDecl getAttributeDecl(StructuredQName name) {
        AttributeDecl decl = attributesByName.get(name);
        // The second get finds a declaration only if addSchemaForBuiltInNamespace put one into
        // this object's map; otherwise null is returned as before.
        if (decl == null && isBuiltInNamespace(name.getURI())) {
            config.addSchemaForBuiltInNamespace(name.getURI());
            decl = attributesByName.get(name);
        }
        return decl;
    }

    /**
     * Get the global attribute declaration with a given fingerprint, if present
     *
     * @param fingerprint the fingerprint of the required attribute
     * @return the attribute declaration, or null if not found
     */

    public AttributeDecl getAttributeDecl(int fingerprint) {
        // Unlike the name-based lookup, a miss here never triggers loading of built-in namespace
        // declarations.
        return attributesByFingerprint.get(fingerprint);
    }

    public Iterator<AttributeDecl> iterateAttributeDeclarations() {
        return attributesByName.values().iterator();
    }

    public void addAttributeDecl(AttributeDecl attribute) {
        // put always stores the new declaration, whatever its redefinition level. The fingerprint
        // map, queue and namespace set are updated only when the previous value was absent or a
        // different object, so re-adding the same object changes nothing else.
        if (attributesByName.put(attribute.getComponentName(), attribute) != attribute) {
            attributesByFingerprint.put(attribute.getFingerprint(), attribute);
            addComponent(attribute);
            targetNamespaces.add(attribute.getTargetNamespace());
        }
    }

    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        return attributeGroups.get(name);
    }

    public Iterator<AttributeGroupDecl> iterateAttributeGroups() {
        return attributeGroups.values().iterator();
    }

    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        AttributeGroupDecl existing = attributeGroups.get(attributeGroup.getAttributeGroupName());
        // Uses <=, so a group at the same redefinition level replaces the earlier one: existing
        // level 1 with new level 1 is replaced, while existing level 2 with new level 1 is kept.
        if (existing == null || existing.getRedefinitionLevel() <= attributeGroup.getRedefinitionLevel()) {
            attributeGroups.put(attributeGroup.getAttributeGroupName(), attributeGroup);
            // Identity test, so re-adding the group already stored does not queue it a second
            // time.
            if (existing != attributeGroup) {
                addComponent(attributeGroup);
                targetNamespaces.add(attributeGroup.getTargetNamespace());
            }
        }
    }

    public ModelGroupDefinition getGroup(StructuredQName name) {
        return groups.get(name);
    }

    public Iterator<ModelGroupDefinition> iterateModelGroups() {
        return groups.values().iterator();
    }

    public void addGroup(ModelGroupDefinition group) {
        ModelGroupDefinition existing = groups.get(group.getModelGroupName());
        // Same rule as attribute groups: an equal or higher redefinition level replaces, a lower
        // one is ignored.
        if (existing == null || existing.getRedefinitionLevel() <= group.getRedefinitionLevel()) {
            groups.put(group.getModelGroupName(), group);
            if (existing != group) {
                addComponent(group);
                targetNamespaces.add(group.getTargetNamespace());
            }
        }
    }

    public SchemaType getSchemaType(StructuredQName name) {
        // For names in the XML Schema namespace the built-in types are tried by local part first;
        // if that gives null, the user type map is still consulted.
        if (name.hasURI("http://www.w3.org/2001/XMLSchema")) {
            SchemaType type = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (type != null) {
                return type;
            }
        }
        return typesByName.get(name);
    }

    /**
     * Returns null both when no type has the name and when the type found is not a SimpleType.
     */
    public SimpleType getSimpleType(StructuredQName name) {
        SchemaType t = getSchemaType(name);
        if (t instanceof SimpleType) {
            return (SimpleType)t;
        } else {
            return null;
        }
    }

    public Iterator<SchemaType> iterateTypes() {
        return typesByName.values().iterator();
    }

    public void addType(SchemaType type) {
        // Don't replace an existing type unless the new one has a higher redefinition level
        SchemaType existing = typesByName.get(type.getStructuredQName());
        // Strict <, so with equal levels the first type stays: existing level 0 and new level 1
        // replaces, but both at 0 keeps the existing one, unlike addGroup and addAttributeGroup.
        if (existing == null || existing.getRedefinitionLevel() < type.getRedefinitionLevel()) {
            typesByName.put(type.getStructuredQName(), type);
            // Only UserSchemaComponent types are queued for fixup and validation; other SchemaType
            // objects are just stored and add no target namespace.
            if (existing != type && type instanceof UserSchemaComponent) {
                addComponent((UserSchemaComponent)type);
                targetNamespaces.add(type.getTargetNamespace());
            }
        }
    }

    public void addAnonymousType(SchemaType type) {
        // No redefinition or duplicate check: a later type with the same name replaces the earlier
        // one.
        anonymousTypesByName.put(type.getStructuredQName(), type);
    }

    /**
     * Get a type, whether built-in, named or anonymous, by the nominated name.
     * Named types are searched before anonymous types.
     * @param name the name of the requested type
     * @return the requested type, if found; otherwise null.
     */

    public SchemaType getType(StructuredQName name) {
        // Order is built-in XML Schema types, then named user types, then anonymous types, so a
        // named type hides an anonymous type of the same name.
        SchemaType type = getSchemaType(name);
        if (type == null) {
            type = anonymousTypesByName.get(name);
        }
        return type;
    }

    /**
     * fp is the fingerprint of the built-in base type; both the outer map and each per-key set are
     * created on demand, and the HashSet makes repeated registration of one type a no-op.
     */
    public void registerExtensionOfBuiltInType(int fp, UserComplexType extension) {
        if (extensionsOfBuiltInTypes==null) {
            extensionsOfBuiltInTypes = new IntHashMap<Set<UserComplexType>>(20);
        }
        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set==null) {
            set = new HashSet<UserComplexType>(4);
            extensionsOfBuiltInTypes.put(fp, set);
        }
        set.add(extension);
    }

    /**
     * Returns the stored set itself when present, so later registrations show through it.
     * Otherwise it returns the immutable shared empty set.
     */
    public Set<UserComplexType> getExtensionsOfBuiltInType(int fp) {
        if (extensionsOfBuiltInTypes==null) {
            return Collections.emptySet();
        }
        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set==null) {
            return Collections.emptySet();
        } else {
            return set;
        }
    }

    public void addElementDecl(ElementDecl elementDecl) {
        // Don't replace an existing element declaration unless the new one has a higher redefinition level
        ElementDecl existing = elementsByName.get(elementDecl.getComponentName());
        // Same strict rule as addType: only a higher redefinition level replaces an existing
        // declaration.
        if (existing == null || existing.getRedefinitionLevel() < elementDecl.getRedefinitionLevel()) {
            elementsByName.put(elementDecl.getComponentName(), elementDecl);
            // Both maps are written together so name and fingerprint lookups agree on the winner.
            elementsByFingerprint.put(elementDecl.getFingerprint(), elementDecl);
            if (existing != elementDecl) {
                addComponent(elementDecl);
                targetNamespaces.add(elementDecl.getTargetNamespace());
            }
        }
    }

    public ElementDecl getElementDecl(StructuredQName name) {
        ElementDecl decl = elementsByName.get(name);
        // The same on-demand loading as getAttributeDecl for the three built-in namespaces.
        if (decl == null && isBuiltInNamespace(name.getURI())) {
            config.addSchemaForBuiltInNamespace(name.getURI());
            decl = elementsByName.get(name);
        }
        return decl;
    }

    public ElementDecl getElementDecl(int fingerprint) {
        return elementsByFingerprint.get(fingerprint);
    }

    public Iterator<ElementDecl> iterateElementDeclarations() {
        return elementsByName.values().iterator();
    }

    public void addNotation(Notation notation) {
        if (notations==null) {
            notations = new HashMap<StructuredQName, Notation>(20);
        }
        // Replaces any earlier notation of the same name with no level check; only a different
        // object is queued and its namespace recorded.
        if (notations.put(notation.getNotationName(), notation) != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
    }

    /**
     * Get a notation declaration with a given name, if there is one, else return null
     *
     * @param notationName the name of the required notation declaration
     * @return the notation declaration if found, else null
     */

    public Notation getNotation(StructuredQName notationName) {
        if (notations==null) {
            return null;
        } else {
            return notations.get(notationName);
        }
    }

    /**
     * Get an iterator over all declared notations
     *
     * @return an iterator over all declared notations
     */

    public Iterator<Notation> iterateNotations() {
        if (notations==null) {
            return Collections.emptyIterator();
        } else {
            return notations.values().iterator();
        }
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints == null) {
            identityConstraints = new HashMap<StructuredQName, IdentityConstraint>(20);
        }
        // As for notations, a later constraint with the same name replaces the earlier one, and
        // only a new object is queued.
        if (identityConstraints.put(constraint.getConstraintName(), constraint) != constraint) {
            addComponent(constraint);
            targetNamespaces.add(constraint.getTargetNamespace());
        }
    }

    public IdentityConstraint getIdentityConstraint(StructuredQName name) {
        if (identityConstraints == null) {
            return null;
        } else {
            return identityConstraints.get(name);
        }
    }

    public Iterator<IdentityConstraint> iterateIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.emptyIterator();
        } else {
            return identityConstraints.values().iterator();
        }
    }

    /**
     * Returns the internal mutable set rather than a copy.
     */
    public Set<String> getTargetNamespaces() {
        return targetNamespaces;
    }

    public NamePool getNamePool() {
        return namePool;
    }
    
    /**
     * The put happens before the check, so on a duplicate the new parameter has already replaced
     * the old one when the exception is raised; re-adding the same object passes.
     */
    public void addGlobalParam(GlobalParam param) throws SchemaException {
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null && prev != param) {
            throw new SchemaException("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }
    
    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    public Collection<GlobalParam> getGlobalParams() {
        // A live view of the map's values, reflecting later additions.
        return params.values();
    }

    /**
     * Copy the components of this schema into another schema, after checking that
     * they do not conflict with components already present there.
     * @param destination the schema into which the components of this schema are to be copied
     * @param compiler the schema compiler used to report conflicts
     * @throws SchemaException if components of the two schemas cannot be safely combined for some reason
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        // checkConsistency throws before anything is copied, so a failed check leaves the
        // destination untouched. Actions collected during the check run only after copying, and an
        // XPathException from one becomes a SchemaException with the copies already made.
        List<Action> fixupActions = new ArrayList<Action>();
        checkConsistency(destination, compiler, fixupActions);
        copyWithoutChecking(destination);
        for (Action action : fixupActions) {
            try {
                action.doAction();
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        }
    }

    /**
     * Goes through the destination's own add methods, so the destination's redefinition-level
     * rules decide which of two same-named components stays.
     */
    private void copyWithoutChecking(PreparedSchema destination) {
        for (StructuredQName name : typesByName.keySet()) {
            SchemaType type = typesByName.get(name);
            destination.addType(type);
        }
        for (SchemaType schemaType : anonymousTypesByName.values()) {
            // Every anonymous type must be a UserDefinedType, otherwise this cast throws
            // ClassCastException.
            UserDefinedType type = (UserDefinedType) schemaType;
            destination.addAnonymousType(type);
        }
        for (ElementDecl el : elementsByName.values()) {
            destination.addElementDecl(el);
        }
        for (AttributeDecl at : attributesByName.values()) {
            destination.addAttributeDecl(at);
        }
        for (ModelGroupDefinition mg : groups.values()) {
            destination.addGroup(mg);
        }
        for (AttributeGroupDecl ag : attributeGroups.values()) {
            destination.addAttributeGroup(ag);
        }
        if (notations != null) {
            for (Notation n : notations.values()) {
                destination.addNotation(n);
            }
        }
        if (identityConstraints != null) {
            for (IdentityConstraint ic : identityConstraints.values()) {
                destination.addIdentityConstraint(ic);
            }
        }
        // Snapshot of the destination's queue, including components just queued by the add calls
        // above, so those are not appended again; membership uses the components' equals and
        // hashCode.
        HashSet<UserSchemaComponent> destinationComponents = new HashSet<UserSchemaComponent>();
        if (destination.components != null) {
            destinationComponents.addAll(destination.components);
        }
        if (components != null) {
            for (UserSchemaComponent comp : components) {
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }
        // Copies every base-type fingerprint with each of its registered extensions through
        // registerExtensionOfBuiltInType, so duplicates collapse in the destination's sets.
        if (extensionsOfBuiltInTypes != null) {
            IntIterator keys = extensionsOfBuiltInTypes.keyIterator();
            while (keys.hasNext()) {
                int fp = keys.next();
                Set<UserComplexType> types = getExtensionsOfBuiltInType(fp);
                for (UserComplexType type : types) {
                    destination.registerExtensionOfBuiltInType(fp, type);
                }
            }
        }
        // checkConsistency has already rejected any name present in the destination, so the
        // checked exception is wrapped as an unchecked one instead of being declared.
        for (GlobalParam param : params.values()) {
            try {
                destination.addGlobalParam(param);
            } catch (SchemaException err) {
                throw new IllegalStateException(err);  // can't actually happen, as we've already checked
            }
        }
    }


    /**
     * Reports each mismatch through compiler.error and continues, throwing once at the end so all
     * conflicts surface in one run. Named types, model groups and attribute groups conflict only
     * at equal redefinition levels. Anonymous types, elements, attributes, notations and identity
     * constraints conflict whenever the declarations differ.
     */
    private void checkConsistency(PreparedSchema destination, SchemaCompiler compiler, List<Action> fixupActions) throws SchemaException {
        boolean conflicts = false;
        for (StructuredQName name : typesByName.keySet()) {
            SchemaType type = typesByName.get(name);
            // getSchemaType checks built-in types first, so a user type whose name matches a
            // built-in XML Schema type is compared against the built-in one.
            SchemaType existing = destination.getSchemaType(name);
            if (existing != null && type.getRedefinitionLevel() == existing.getRedefinitionLevel()
                    && !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                    (type instanceof Location ? (Location) type : null));
                conflicts = true;
            }
        }
        for (SchemaType schemaType : anonymousTypesByName.values()) {
            UserDefinedType type = (UserDefinedType) schemaType;
            // Anonymous types are compared with the destination's built-in and named types via
            // getTypeName, not with its anonymous-type map.
            SchemaType existing = destination.getSchemaType(type.getTypeName());
            if (existing != null && !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc, type);
                conflicts = true;
            }
        }
        for (ElementDecl decl : elementsByName.values()) {
            // A lookup in a built-in namespace may load declarations into the destination as a
            // side effect of this check.
            ElementDecl existing = destination.getElementDecl(decl.getComponentName());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) + loc, decl);
                conflicts = true;
            }
        }
        for (AttributeDecl decl : attributesByName.values()) {
            AttributeDecl existing = destination.getAttributeDecl(decl.getComponentName());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
                conflicts = true;
            }
        }
        for (ModelGroupDefinition decl : groups.values()) {
            ModelGroupDefinition existing = destination.getGroup(decl.getModelGroupName());
            if (existing != null && existing.getRedefinitionLevel() == decl.getRedefinitionLevel() && !existing.isSameGroup(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) + loc, decl);
                conflicts = true;
            }
        }
        for (AttributeGroupDecl decl : attributeGroups.values()) {
            AttributeGroupDecl existing = destination.getAttributeGroup(decl.getAttributeGroupName());
            if (existing != null && existing.getRedefinitionLevel() == decl.getRedefinitionLevel() && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
                conflicts = true;
            }
        }
        if (notations != null) {
            for (Notation decl : notations.values()) {
                Notation existing = destination.getNotation(decl.getNotationName());
                // The identity test skips isSameDeclaration when both schemas hold the very same
                // notation object.
                if (existing != null && existing != decl && !decl.isSameDeclaration(existing)) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, decl);
                    conflicts = true;
                }
            }
        }
        if (identityConstraints != null) {
            for (IdentityConstraint decl : identityConstraints.values()) {
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getConstraintName());
                if (existing != null && !existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, decl);
                    conflicts = true;
                }
            }
        }
        for (GlobalParam param : params.values()) {
            // Here any existing parameter of that name is a conflict, even the same object,
            // whereas addGlobalParam accepts re-adding it.
            if (destination.getGlobalParam(param.getVariableQName()) != null) {
                compiler.error("Duplicate saxon:param declaration " + param.getVariableQName().getEQName(), param);
                conflicts = true;
            }
        }
        if (conflicts) {
            throw new SchemaException("Duplicated components found in schema");
        }
    }

    private String existingLocation(SourceLocator existing) {
        if (existing.getLineNumber() < 1) {
            return " - previously defined in imported component";
        } else {
            return " - previously defined on line " + existing.getLineNumber() + " of " + existing.getSystemId();
        }
    }

    /**
     * Check schema validity: specifically, that all references to other components resolve to a
     * non-dangling reference. If valid, the schema is added to the configuration.
     *
     * @param compiler the SchemaCompiler used to build the schema
     * @return true if the schema is valid
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid references or other errors are found
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        // Throws before the later steps if any reference failed to resolve, so substitution groups
        // are linked only once fixup has succeeded.
        fixupComponentReferences(compiler);

        // Set in each element declaration the set of element declarations that
        // can substitute for that element.

        for (ElementDecl elementDecl : elementsByName.values()) {
            // Runs for every named element after all references are fixed up, so each can reach
            // the declarations that name it as their head.
            elementDecl.fixupSubstitutionGroup(compiler);
        }

        // Validate each component; replace simple type definitions by their working types

        if (components != null) {
            for (UserSchemaComponent s : components) {
                // &= keeps validating the remaining components after a failure so each reports its
                // errors, but once result is false no further working types are installed.
                result &= s.validate(compiler);
                if (result && s instanceof SimpleTypeDefinition) {
                    UserSimpleType st = ((SimpleTypeDefinition)s).getWorkingType();
                    // The working type replaces the definition in typesByName under its type name,
                    // so later lookups return the working form.
                    typesByName.put(st.getTypeName(), st);
                }
            }
        }

        // Check type constraints on identity constraints

        if (result) {
            compiler.typeCheckIdentityConstraints();
        }

        // Cleared whether or not validation passed, so a repeated call finds no queue and skips
        // fixup and per-component validation.
        components = null;

        if (result) {
            // Only a schema that passed every step is added to the configuration; a failed one is
            // just reported through the false return.
            config.addSchema(this);
        }

        return result;
    }


    /**
     * A dangling reference returns its target without any resolution attempt. Otherwise
     * tryToResolve runs and the resolved target is returned; on failure null is returned after an
     * optional report.
     */
    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler, boolean fatal) throws SchemaException {
        if (ref.isDangling()) {
            return ref.getTarget();
        } else {
            ref.tryToResolve(compiler, fatal);
            if (ref.isResolved()) {
                return ref.getTarget();
            } else {
                String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
                String reason = "has not been declared";
                // Names in the XML Schema namespace get a different reason, since they cannot be
                // declared by user schema documents.
                if (ref.getTargetComponentName().hasURI("http://www.w3.org/2001/XMLSchema")) {
                    reason = "is not defined in the XML Schema namespace";
                }
                String message = "The " + componentType + ' ' + Err.wrap(ref.getTargetComponentName().getDisplayName()) + " is referenced, but " + reason;
                // The compiler decides whether this missing component is reported at all. When it
                // is, the report is an error if fatal is set or dangling references are
                // disallowed, and a warning otherwise.
                if (compiler.reportMissingComponent(componentType, ref.getTargetComponentName())) {
                    if (fatal || !compiler.isAllowDanglingReferences()) {
                        compiler.error(message, ref);
                    } else {
                        compiler.warning(message, ref);
                    }
                }
                return null;
            }
        }
    }

    /**
     * Merge two prepared schemas to create a third schema. The two input schemas are left unchanged
     *
     * @param ps1 the first prepared schema
     * @param ps2 the second prepared schema
     * @return a new PreparedSchema containing the union of all the components
     * @throws SchemaException if components of the same name are found in the two schemas that do not match
     */

    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2) throws SchemaException {
        // Identity comparison: both schemas must share the very same configuration object.
        if (ps1.config != ps2.config) {
            throw new SchemaException("The two schemas to be merged must use the same EnterpriseConfiguration");
        }
        NamePool pool = ps1.config.getNamePool();
        // The fresh maps made by the constructor are replaced by the combined maps below.
        PreparedSchema result = new PreparedSchema(ps1.config);
        // Each combine call returns the other input map itself, not a copy, when one side is null;
        // otherwise it builds a new map.
        result.attributesByName = combine(ps1.attributesByName, ps2.attributesByName, "Attribute declaration");
        result.attributesByFingerprint = combine(ps1.attributesByFingerprint, ps2.attributesByFingerprint, pool, "Attribute declaration");
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, "Attribute group");
        result.groups = combine(ps1.groups, ps2.groups, "Model group");
        result.typesByName = combine(ps1.typesByName, ps2.typesByName, "Type");
        result.anonymousTypesByName = combine(ps1.anonymousTypesByName, ps2.anonymousTypesByName, "Anonymous type");
        result.elementsByName = combine(ps1.elementsByName, ps2.elementsByName, "Element declaration");
        result.elementsByFingerprint = combine(ps1.elementsByFingerprint, ps2.elementsByFingerprint, pool, "Element declaration");
        result.notations = combine(ps1.notations, ps2.notations, "Notation");
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, "Identity constraint");
        if (ps1.components != null || ps2.components != null) {
            // Queues are concatenated in order, ps1 first, with no de-duplication, so an object
            // queued in both appears twice.
            result.components = new ArrayList<UserSchemaComponent>(
                    (ps1.components == null ? 0 : ps1.components.size()) + (ps2.components == null ? 0 : ps2.components.size()));
            if (ps1.components != null) {
                result.components.addAll(ps1.components);
            }
            if (ps2.components != null) {
                result.components.addAll(ps2.components);
            }
        }
        result.targetNamespaces.addAll(ps1.targetNamespaces);
        result.targetNamespaces.addAll(ps2.targetNamespaces);
        return result;
    }


    private static <T> Map<StructuredQName, T> combine(Map<StructuredQName, T> m1, Map<StructuredQName, T> m2, String kind)
            throws SchemaException {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        HashMap<StructuredQName, T> result = new HashMap<StructuredQName, T>(m1.size() + m2.size());
        for (StructuredQName k1 : m1.keySet()) {
            T v1 = m1.get(k1);
            T v2 = m2.get(k1);
            if (v2 != null && v2 != v1) {
                // Check to see if v1 and v2 came from different schema documents; if so, it's an error
                String loc1 = v1.getClass().getName();
                if (v1 instanceof SchemaStructure) {
                    loc1 = "line " + ((SchemaStructure)v1).getLineNumber() + " of " + ((SchemaStructure)v1).getSystemId();
                }
                String loc2 = v2.getClass().getName();
                if (v2 instanceof SchemaStructure) {
                    loc2 = "line " + ((SchemaStructure)v2).getLineNumber() + " of " + ((SchemaStructure)v2).getSystemId();
                }
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + ' ' + k1.getDisplayName() + " is defined in more than one schema document (" + loc1 + ", " + loc2 + ')');
                }
            }
            result.put(k1, v1);
        }
        for (StructuredQName k2 : m2.keySet()) {
            result.put(k2, m2.get(k2));
        }
        return result;
    }

    /**
     * Fingerprint-keyed form of the same rule: identical descriptions pass and m2's value wins,
     * and the error message names the key by turning the fingerprint back into an expanded name
     * through the pool.
     */
    private static <T> IntHashMap<T> combine(IntHashMap<T> m1, IntHashMap<T> m2, NamePool pool, String kind)
            throws SchemaException {
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        IntHashMap<T> result = new IntHashMap<T>(m1.size() + m2.size());
        IntIterator it1 = m1.keyIterator();
        while (it1.hasNext()) {
            int k1 = it1.next();
            T v1 = m1.get(k1);
            T v2 = m2.get(k1);
            if (v2 != null && v2 != v1) {
                // Check to see if v1 and v2 came from different schema documents; if so, it's an error
                String loc1 = v1.getClass().getName();
                if (v1 instanceof SchemaStructure) {
                    loc1 = "line " + ((SchemaStructure)v1).getLineNumber() + " of " + ((SchemaStructure)v1).getSystemId();
                }
                String loc2 = v2.getClass().getName();
                if (v2 instanceof SchemaStructure) {
                    loc2 = "line " + ((SchemaStructure)v2).getLineNumber() + " of " + ((SchemaStructure)v2).getSystemId();
                }
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + ' ' + pool.getEQName(k1) + " is defined in more than one schema document (" + loc1 + ", " + loc2 + ')');
                }
            }
            result.put(k1, v1);
        }
        IntIterator it2 = m2.keyIterator();
        while (it2.hasNext()) {
            int k2 = it2.next();
            result.put(k2, m2.get(k2));
        }
        return result;
    }

    /**
     * Test whether a notation with a given namespace URI and local name is declared in this schema
     *
     * @param uri       the namespace URI of the notation name
     * @param local     the local part of the notation name
     * @return true if this notation is declared
     */

    @Override
    public boolean isDeclaredNotation(String uri, String local) {
        // A null notations map means nothing is declared, giving false without building a name.
        return notations != null && notations.get(new StructuredQName("", uri, local)) != null;
    }

}
