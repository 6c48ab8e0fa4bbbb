/*
 * Evaluates both operands as integers in the environment and returns the string "true" or "false"
 * for left >= right, at GreaterExpr's precedence.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class GreaterEqualExpr extends BinaryExpr {
    GreaterEqualExpr(Expr left, Expr right) {
        super(left, right);
    }

    public String eval(TestEnvironment env) throws Fault {
        int l = left.evalInt(env);
        int r = right.evalInt(env);
        return String.valueOf(l >= r);
    }

    int precedence() {
        return 3;
    }

    public String toString() {
        return "`" + left + ">=" + right + "'";
    }
}
