/*
 * Evaluates both operands as integers in the environment and returns "true" or "false" for left >
 * right, at GreaterEqualExpr's precedence.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class GreaterExpr extends BinaryExpr {
    GreaterExpr(Expr left, Expr right) {
        super(left, right);
    }

    public String eval(TestEnvironment env) throws Fault {
        int l = left.evalInt(env);
        int r = right.evalInt(env);
        return String.valueOf(l > r);
    }

    int precedence() {
        return 3;
    }

    public String toString() {
        return "`" + left + ">" + right + "'";
    }
}
