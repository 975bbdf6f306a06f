package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * An xs:all compositor: each particle may appear (within its occurrence limits) in any order.
 * <p>Content is validated by counting: each term has a counter. The wildcards of the group take the
 * first counters, in order, and the element particles the following ones; the counter map gives,
 * for the fingerprint of each element that an element particle accepts (including the members of
 * its substitution group), the number of its counter.</p>
 */

public class AllModelGroup extends ModelGroup {

    private IntToIntMap counterMap;
    private IntHashMap<ElementDecl> declarationMap;
    private int[] minima;
    private int[] maxima;
    private StructuredQName[] nameCodes;
    private List<ElementWildcard> wildcards;

    @Override
    public String getCompositorName() {
        return "all";
    }

    /**
     * An all group is emptiable if every one of its particles is emptiable
     */

    @Override
    public boolean containsAll(boolean simplified) {
        return true;
    }

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // A group with no particles is emptiable.
        for (Particle p : getSimplifiedContentModel()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build the tables used for validation, from the simplified content model
     */

    private synchronized void computeTables() throws MissingComponentException {
        // Tables are built once. counterMap is assigned last, so when it is non-null all the other
        // tables are set.
        if (counterMap != null) {
            return;
        }
        List<Particle> model = getSimplifiedContentModel();
        List<ElementWildcard> wilds = new ArrayList<>();
        List<ElementParticle> elements = new ArrayList<>();
        for (Particle p : model) {
            if (p instanceof ElementWildcard) {
                wilds.add((ElementWildcard) p);
            } else if (p instanceof ElementParticle) {
                elements.add((ElementParticle) p);
            }
        }
        // Wildcards take counters 0 to w-1 and element particles the rest. For example, 2
        // wildcards and 3 elements give n = 5, with elements on counters 2, 3 and 4.
        int n = wilds.size() + elements.size();
        int[] min = new int[n];
        int[] max = new int[n];
        StructuredQName[] names = new StructuredQName[n];
        IntToIntMap map = new IntToIntHashMap(n * 2 + 4);
        IntHashMap<ElementDecl> decls = new IntHashMap<>(n * 2 + 4);
        int c = 0;
        for (ElementWildcard w : wilds) {
            min[c] = w.getMinOccurs();
            max[c] = w.getMaxOccurs();
            c++;
        }
        for (ElementParticle ep : elements) {
            ElementDecl decl = ep.getDeclaration();
            min[c] = ep.getMinOccurs();
            max[c] = ep.getMaxOccurs();
            names[c] = decl.getComponentName();
            // The particle's own declaration is always put, replacing any earlier mapping of that
            // fingerprint.
            map.put(decl.getFingerprint(), c);
            decls.put(decl.getFingerprint(), decl);
            for (ElementDecl member : decl.getSubstitutionGroupMembers()) {
                // Abstract members are skipped. A member already mapped keeps its earlier counter,
                // so the first particle that claims a member wins.
                if (!member.isAbstract() && map.get(member.getFingerprint()) == map.getDefaultValue()) {
                    map.put(member.getFingerprint(), c);
                    decls.put(member.getFingerprint(), member);
                }
            }
            c++;
        }
        minima = min;
        maxima = max;
        nameCodes = names;
        wildcards = wilds;
        declarationMap = decls;
        counterMap = map;
    }

    /**
     * Get the map from element fingerprints to counter numbers
     * @return the counter map; names not accepted by any element particle give the map's default value
     */

    public IntToIntMap getCounterMap() throws MissingComponentException {
        computeTables();
        // The returned tables are the group's own; changes made by a caller affect later
        // validation.
        return counterMap;
    }

    /**
     * Get the map from element fingerprints to the element declarations that they select
     * @return the declaration map
     */

    public IntHashMap<ElementDecl> getDeclarationMap() throws MissingComponentException {
        computeTables();
        return declarationMap;
    }

    /**
     * Get the minimum number of occurrences of each term, indexed by counter number
     * @return the minima
     */

    public int[] getMinima() throws MissingComponentException {
        computeTables();
        return minima;
    }

    /**
     * Get the maximum number of occurrences of each term (-1 for unbounded), indexed by counter number
     * @return the maxima
     */

    public int[] getMaxima() throws MissingComponentException {
        computeTables();
        return maxima;
    }

    /**
     * Get the names of the elements, indexed by counter number (null for the wildcard counters)
     * @return the element names
     */

    public StructuredQName[] getNameCodes() throws MissingComponentException {
        computeTables();
        return nameCodes;
    }

    /**
     * Get the wildcard particles of the group, in order
     * @return the wildcards
     */

    public List<ElementWildcard> getWildcards() throws MissingComponentException {
        computeTables();
        return wildcards;
    }

    /**
     * Get the number of element particles (not counting wildcards) in the group
     * @return the number of element particles
     */

    public int getNumberOfElementParticles() throws MissingComponentException {
        // Counted from the content model, without building the tables.
        int n = 0;
        for (Particle p : getSimplifiedContentModel()) {
            if (p instanceof ElementParticle) {
                n++;
            }
        }
        return n;
    }

    /**
     * Determine whether the content model of a type whose content is an xs:all group is validly
     * restricted by the content model of another type
     * @param base the base type, whose content model is an xs:all group
     * @param sub the restricted type
     * @param compiler the schema compiler
     * @return null if the restriction is valid, otherwise a message explaining why not
     * @throws SchemaException if the schema is invalid
     */

    public static String allSubsumes(UserComplexType base, UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        // Precondition: the base type's all compositor holds an AllModelGroup.
        AllModelGroup baseAll = (AllModelGroup) base.getAllCompositor().getGroup();
        if (sub.isEmptyContent()) {
            // Empty content is a valid restriction only if the base is emptiable.
            return base.isEmptiable() ? null : "Derived type has empty content model, but base type does not allow empty content";
        }
        List<Particle> subParticles = new ArrayList<>();
        // Nested groups of the restricted type are flattened into one list of particles.
        gatherParticles(sub.getParticle(), subParticles);
        List<Particle> baseParticles = baseAll.getSimplifiedContentModel();
        List<Particle> used = new ArrayList<>();
        for (Particle sp : subParticles) {
            Particle match = null;
            if (sp instanceof ElementParticle) {
                ElementDecl subDecl = ((ElementParticle) sp).getDeclaration();
                // An element is matched first to the base element particle with the same
                // fingerprint. If the declarations are incompatible, that reason is returned at
                // once.
                for (Particle bp : baseParticles) {
                    if (bp instanceof ElementParticle &&
                            ((ElementParticle) bp).getDeclaration().getFingerprint() == subDecl.getFingerprint()) {
                        String reason = UserComplexType.elementParticleMatches(((ElementParticle) bp).getDeclaration(), subDecl, compiler);
                        if (reason != null) {
                            return reason;
                        }
                        match = bp;
                        break;
                    }
                }
                if (match == null) {
                    // Failing a name match, any base wildcard that accepts the element's name will
                    // do.
                    for (Particle bp : baseParticles) {
                        if (bp instanceof ElementWildcard &&
                                ((ElementWildcard) bp).getWildcard().matches(subDecl.getComponentName(), true, compiler.getConfiguration(), base)) {
                            match = bp;
                            break;
                        }
                    }
                }
            } else if (sp instanceof ElementWildcard) {
                // A wildcard must be a subset of some base wildcard.
                for (Particle bp : baseParticles) {
                    if (bp instanceof ElementWildcard &&
                            ((ElementWildcard) sp).getWildcard().isSubset(((ElementWildcard) bp).getWildcard(), compiler.getConfiguration().getNamePool())) {
                        match = bp;
                        break;
                    }
                }
            }
            if (match == null) {
                return "The restricted type allows a particle that the xs:all group of the base type does not allow";
            }
            // The minimum is checked only on the first match of a base element particle; matches
            // to wildcards are exempt.
            if (sp.getMinOccurs() < match.getMinOccurs() && !used.contains(match) && match instanceof ElementParticle) {
                return "The restricted type allows fewer occurrences of a particle than the base type requires";
            }
            // An unbounded base maximum accepts any maximum. Otherwise, for example, a base
            // maximum of 2 rejects 3 or unbounded.
            if (match.getMaxOccurs() != Particle.UNBOUNDED && (sp.getMaxOccurs() == Particle.UNBOUNDED || sp.getMaxOccurs() > match.getMaxOccurs())) {
                return "The restricted type allows more occurrences of a particle than the base type permits";
            }
            used.add(match);
        }
        for (Particle bp : baseParticles) {
            // Every base particle never matched must be emptiable.
            if (!used.contains(bp) && !bp.isEmptiable()) {
                return "A particle that the base type requires is absent from the restricted type";
            }
        }
        return null;
    }

    private static void gatherParticles(Particle p, List<Particle> list) throws MissingComponentException {
        // A group particle's own occurrence limits are not carried over to its members, and a null
        // particle adds nothing.
        if (p instanceof ModelGroupParticle) {
            for (Particle q : ((ModelGroupParticle) p).getGroup().getSimplifiedContentModel()) {
                gatherParticles(q, list);
            }
        } else if (p != null) {
            list.add(p);
        }
    }
}
