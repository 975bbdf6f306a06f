/*
 * Compiles a switch expression by turning each case action into its own compiled expression,
 * stored in a static map keyed by match key, so the emitted code does one hash lookup instead of a
 * chain of comparisons. The subject is evaluated to a single item, converted to a comparable key
 * using the switch's collation and the context's implicit timezone, and looked up. A hit calls the
 * stored expression in the requested mode (item, iterator or push). A miss, or an empty subject,
 * runs the otherwise branch, which is compiled inline.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.optim.SwitchExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class SwitchExpressionCompiler extends ToIteratorCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression fe) throws CannotCompileException {
        compileGeneric(compiler, fe, Expression.EVALUATE_METHOD);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression fe) throws CannotCompileException {
        compileGeneric(compiler, fe, Expression.PROCESS_METHOD);
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression fe) throws CannotCompileException{
        compileGeneric(compiler, fe, Expression.ITERATE_METHOD);
    }



    // evaluationMode: item, iterator or push
    private void compileGeneric(CompilerService compiler, Expression fe, int evaluationMode) throws CannotCompileException {
        SwitchExpression switcher = (SwitchExpression) fe;

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // modeName only labels the annotation; any other mode leaves it empty.
        String modeName ="";
        switch(evaluationMode){
            case Expression.EVALUATE_METHOD:{
                modeName = "Item";break;
            }
            case Expression.ITERATE_METHOD:{
                modeName = "Itr";break;
            }
            case Expression.PROCESS_METHOD:{
                modeName = "Push";break;
            }
            default:break;
        }



        visitAnnotation(compiler, "SwitchExpressionCompiler-"+modeName);
        visitLineNumber(compiler, ga, fe);

        LabelInfo done = methodInfo.newLabel("SwitchDone");
        LabelInfo otherwise = methodInfo.newLabel("SwitchOtherwise");
        LabelInfo foundCase = methodInfo.newLabel("SwitchFoundCase");

        Expression subject = switcher.getSubjectExpression();

        compiler.compileToItem(subject);

        // An empty subject arrives as null, which cannot be turned into a key, so it branches
        // straight to the otherwise code after popping the duplicated null.
        if (Cardinality.allowsZero(subject.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("SwitchNotNull");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.goTo(otherwise);
            methodInfo.placeLabel(notNull);
        }


        //insure that what we have on the stack is an atomic value
        ga.checkClass(AtomicValue.class);
        // Stack after these steps: atomic value, false, collator, implicit timezone int, matching
        // the argument order of getXPathComparable.
        ga.push(false);

        allocateStatic(compiler, switcher.getCollation());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getImplicitTimezone");
        ga.invokeInstanceMethod(AtomicValue.class, "getXPathComparable", boolean.class, StringCollator.class, int.class);

        // The map is built once, at compile time, and embedded as a static value shared by every
        // run of the generated code.
        allocateStatic(compiler, compileMap(compiler, switcher, evaluationMode));
        // The map is pushed after the key, so swapping puts it below the key as the receiver that
        // Map.get needs.
        ga.swap();
        ga.invokeInstanceMethod(Map.class, "get", Object.class);
        ga.dup();

        // The duplicate is consumed by the null test; on a miss the remaining null is popped
        // before jumping to otherwise.
        ga.ifNonNull(foundCase.label());

        ga.pop();
        ga.goTo(otherwise);

        methodInfo.placeLabel(foundCase);
        ga.checkClass(Expression.class);
        // Only push mode needs the outputter, placed between the expression and the context so the
        // stack matches process(Outputter, XPathContext).
        switch (evaluationMode){

            case Expression.EVALUATE_METHOD:{
                break;
            }
            case Expression.PROCESS_METHOD:{
                compiler.generateGetOutputter();
                break;
            }
            default:break;
        }

        compiler.generateGetContext();

        switch (evaluationMode){
            case Expression.EVALUATE_METHOD:{
                ga.invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
                break;
            }
            case Expression.ITERATE_METHOD:{
                ga.invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
                break;
            }
            case Expression.PROCESS_METHOD:{
                ga.invokeInstanceMethod(Expression.class, "process", Outputter.class, XPathContext.class);
                break;
            }
            default:break;
        }



        // Skips the otherwise code so a matched case leaves only its own result.
        ga.goTo(done);

        methodInfo.placeLabel(otherwise);

        // The otherwise expression is compiled in the same mode as the whole switch, so both
        // branches leave the same kind of value.
        switch (evaluationMode){
            case Expression.EVALUATE_METHOD:{
                compiler.compileToItem(switcher.getOtherwiseExpression());
                break;
            }
            case Expression.ITERATE_METHOD:{
                compiler.compileToIterator(switcher.getOtherwiseExpression());
                break;
            }
            case Expression.PROCESS_METHOD:{
                compiler.compileToPush(switcher.getOtherwiseExpression());
                break;
            }
            default:break;
        }


        methodInfo.placeLabel(done);


    }

    /**
     * Several keys can share one action, so actions are compiled once by index and keys then point
     * at those shared objects. For example, with cases a→0, b→0, c→1, keys a and b map to the same
     * compiled action.
     */
    private Map<AtomicMatchKey, Expression> compileMap(CompilerService compiler, SwitchExpression switcher, int evaluationMode) throws CannotCompileException {
        Map<AtomicMatchKey, Integer> cases = switcher.getCaseMap();
        Map<AtomicMatchKey, Expression> out = new HashMap<AtomicMatchKey, Expression>(cases.size());
        List<Operand> actions = switcher.getActions();
        List<CompiledExpression> compiledActions = new ArrayList<CompiledExpression>();
        for (int i = 0 ; i < actions.size() ; i++) {
            // A null result means the action could not be compiled, and the whole switch is then
            // abandoned with CannotCompileException.
            CompiledExpression ce = compiler.compileToByteCode(actions.get(i).getChildExpression(), "case"+i, evaluationMode);
            if (ce == null) {
                throw new CannotCompileException(actions.get(i).getChildExpression());
            }
            compiledActions.add(ce);
        }
        for (Map.Entry<AtomicMatchKey, Integer> e : cases.entrySet()) {
            out.put(e.getKey(), compiledActions.get(e.getValue()));
        }
        return out;
    }
}
