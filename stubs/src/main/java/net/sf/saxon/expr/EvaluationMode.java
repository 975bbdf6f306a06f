// Stand-in for the engine's enum of this name: only the members this project uses.
package net.sf.saxon.expr;

// The ways in which the value of a variable or argument can be obtained.
public enum EvaluationMode {
    UNDECIDED,
    EVALUATE_LITERAL,
    EVALUATE_VARIABLE,
    MAKE_CLOSURE,
    MAKE_MEMO_CLOSURE,
    MAKE_SINGLETON_CLOSURE,
    RETURN_EMPTY_SEQUENCE,
    EVALUATE_AND_MATERIALIZE_VARIABLE,
    CALL_EVALUATE_OPTIONAL_ITEM,
    CALL_EVALUATE_SINGLE_ITEM,
    ITERATE_AND_MATERIALIZE,
    PROCESS,
    LAZY_TAIL_EXPRESSION,
    SHARED_APPEND_EXPRESSION,
    MAKE_INDEXED_VARIABLE,
    STREAMING_ARGUMENT
}
