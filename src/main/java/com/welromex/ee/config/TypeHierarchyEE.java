package com.welromex.ee.config;

import com.welromex.ee.validate.SchemaElementTest;

import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * This class provides methods to communicate the type hierarchy of XPath types, as well as
 * providing a number of subroutines that depend on this information. It is conceptually an
 * extension on the Configuration, but the reason for providing it as a separate class is to
 * save space when this information is not needed: for example, in cases where queries are
 * untyped, or are based on a user-defined type hierarchy not registered in the Configuration.
 *
 * <p>In particular this class handles the comparison of XPath sequence types, for example
 * when checking whether an expression or function argument is of the required type.</p>
 *
 */

public class TypeHierarchyEE extends TypeHierarchy {

    /**
     * Create the type hierarchy cache for a configuration
     *
     * @param config the Configuration that contains this TypeHierarchy
     */
    public TypeHierarchyEE(Configuration config) {
        super(config);
    }

    /**
     * Get An item type that matches all function items, including anonymous ones, that is,
     * function(*).
     * @return function(*)
     */

    /*@NotNull*/
    public ItemType getGenericFunctionItemType() {
        return AnyFunctionType.getInstance();
    }

    /**
     * Compute the relationship of the content of two node item types, taking into account
     * their content types and their nillability.
     *
     * @param t1 the first item type
     * @param t2 the second item type
     * @param on1 the set of element name fingerprints matched by the first type, if known
     * @param on2 the set of element name fingerprints matched by the second type, if known
     * @return the relationship: DISJOINT if the items have no common instances, otherwise the most
     *         specific relationship (one of SAME_TYPE, SUBSUMED_BY, SUBSUMES, OVERLAPS) that applies between
     *         the two item types
     */
    /*@NotNull*/
    protected Affinity computeContentRelationship(ItemType t1, ItemType t2, /*@NotNull*/ Optional<IntSet> on1, /*@NotNull*/ Optional<IntSet> on2) {
        // DISJOINT is only the starting value; every branch below replaces it.
        Affinity contentRelationship = Affinity.DISJOINT;

        boolean nillable1 = true;
        boolean nillable2 = true;

        // Two document tests compare through their element tests; any document test is treated as
        // subsumed by a non-document content test.
        if (t1 instanceof DocumentNodeTest) {
            if (t2 instanceof DocumentNodeTest) {
                contentRelationship = relationship(
                        ((DocumentNodeTest) t1).getElementTest(),
                        ((DocumentNodeTest) t2).getElementTest());
            } else {
                contentRelationship = Affinity.SUBSUMED_BY;
            }
        } else if (t2 instanceof DocumentNodeTest) {
            contentRelationship = Affinity.SUBSUMES;
        } else {
            // we know t1 and t2 are schema-element or schema-attribute tests
            SchemaType s1 = ((NodeTest)t1).getContentType();
            SchemaType s2 = ((NodeTest)t2).getContentType();
            // If the other type matches a single element name, find the content type explicitly
            try {
                // When the other type matches exactly one element name, this side's content type
                // is taken from that element's declaration, giving a tighter comparison.
                if (t1 instanceof SchemaElementTest && on2.isPresent() && on2.get().size()==1) {
                    IntIterator ii2 = on2.get().iterator();
                    // The size check ensures an element exists; -1 is only a guard.
                    int name2 = ii2.hasNext() ? ii2.next() : -1;
                    SchemaDeclaration decl2 = config.getElementDeclaration(name2);
                    if (decl2 != null) {
                        s1 = decl2.getType();
                    }
                }
            } catch (MissingComponentException err) {
                // If the declaration cannot be loaded, the relationship is not known, and OVERLAPS
                // is the cautious answer.
                return Affinity.OVERLAPS;
            }

            try {
                if (t2 instanceof SchemaElementTest && on1.isPresent() && on1.get().size()==1) {
                    IntIterator ii1 = on1.get().iterator();
                    int name1 = ii1.hasNext() ? ii1.next() : -1;
                    SchemaDeclaration decl1 = config.getElementDeclaration(name1);
                    if (decl1 != null) {
                        s2 = decl1.getType();
                    }
                }
            } catch (MissingComponentException err) {
                return Affinity.OVERLAPS;
            }
            contentRelationship = schemaTypeRelationship(s1, s2);

            nillable1 = ((NodeTest)t1).isNillable();
            // Nillability is checked for each name the other type matches, stopping at the first
            // non-nillable one; sets of 1000 names or more skip the check and keep the test's own
            // nillability.
            if (nillable1 && t1 instanceof SchemaElementTest && on2.isPresent() && on2.get().size() < 1000) {
                IntIterator fp = on2.get().iterator();
                while (fp.hasNext()) {
                    nillable1 = ((SchemaElementTest) t1).isNillable(fp.next());
                    if (!nillable1) {
                        break;
                    }
                }
            }

            nillable2 = ((NodeTest)t2).isNillable();
            if (nillable2 && t2 instanceof SchemaElementTest && on1.isPresent() && on1.get().size() < 1000) {
                IntIterator fp = on1.get().iterator();
                while (fp.hasNext()) {
                    nillable2 = ((SchemaElementTest) t2).isNillable(fp.next());
                    if (!nillable2) {
                        break;
                    }
                }
            }
        }

        // A nillable type admits nilled elements the other does not. For example, SAME_TYPE with
        // only t1 nillable becomes SUBSUMES, and SUBSUMES with only t2 nillable becomes OVERLAPS.
        if (nillable1 != nillable2) {
            // if one is nillable and the other is not, then each is significant.
            switch (contentRelationship) {
                case SUBSUMES:
                    if (nillable2) {
                        contentRelationship = Affinity.OVERLAPS;
                    }
                    // else nillable1 is false, therefore SUBSUMES is correct
                    break;
                case SUBSUMED_BY:
                    if (nillable1) {
                        contentRelationship = Affinity.OVERLAPS;
                    }
                    // else nillable2 is false, therefore SUBSUMED_BY is correct
                    break;
                case SAME_TYPE:
                    if (nillable1){
                        contentRelationship = Affinity.SUBSUMES;
                    } else {
                        contentRelationship = Affinity.SUBSUMED_BY;
                    }
                    break;
            }
        }

        return contentRelationship;
    }

}
