/*
 * Turns a boolean expression tree into a predicate over any element: test walks the tree
 * recursively from the root given at construction. And stops at its first false child and Or at
 * its first true one, so leaves after that point are not tested for that element. A node that is
 * not a literal, Not, And, Or, or a variable holding a Predicate throws IllegalArgumentException.
 */
package com.datastax.bdp.graph.impl.query.util;

import com.bpodgursky.jbool_expressions.And;
import com.bpodgursky.jbool_expressions.Expression;
import com.bpodgursky.jbool_expressions.Literal;
import com.bpodgursky.jbool_expressions.Not;
import com.bpodgursky.jbool_expressions.Or;
import com.bpodgursky.jbool_expressions.Variable;

import java.util.function.Predicate;

/**
 * Evaluates a condition on an element: And, Or, Not and literals by their logic, and each leaf
 * (a variable whose value is a predicate) on the element.
 */
public class ExpressionPredicate implements Predicate<Object> {

    private final Expression<?> expression;

    public ExpressionPredicate(Expression<?> expression) {
        this.expression = expression;
    }

    @Override
    public boolean test(Object element) {
        return evaluate(expression, element);
    }

    private static boolean evaluate(Expression<?> e, Object element) {
        if (e instanceof Literal) {
            return ((Literal<?>) e).getValue();
        } else if (e instanceof Not) {
            return !evaluate(((Not<?>) e).getE(), element);
        } else if (e instanceof And) {
            // An And with no children yields true, since nothing can make it fail.
            for (Expression<?> child : ((And<?>) e).getChildren()) {
                if (!evaluate(child, element)) return false;
            }
            return true;
        } else if (e instanceof Or) {
            // An Or with no children yields false, since no child can make it succeed.
            for (Expression<?> child : ((Or<?>) e).getChildren()) {
                if (evaluate(child, element)) return true;
            }
            return false;
        } else if (e instanceof Variable && ((Variable<?>) e).getValue() instanceof Predicate) {
            // Unchecked cast: the leaf predicate receives the element as it came into test.
            return ((Predicate<Object>) ((Variable<?>) e).getValue()).test(element);
        }
        throw new IllegalArgumentException("Unsupported condition: " + e);
    }

    @Override
    public String toString() {
        return expression.toString();
    }
}
