package com.welromex.ee.schema;

/**
 * A term: the thing that a particle refers to, that is an element declaration, a wildcard, or a
 * model group. Element declarations and wildcards label the transitions of the finite state
 * automaton built for a content model.
 */

public interface Term {
}
