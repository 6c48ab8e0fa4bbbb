/*
 * Integer addition node in an expression tree: it evaluates both operands as integers against the
 * test environment and returns their sum as a decimal string.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;

class AddExpr extends BinaryExpr
{
	AddExpr(Expr left, Expr right)
	{
		super(left, right);
	}

    public String eval(TestEnvironment env) throws Fault {
        return String.valueOf(left.evalInt(env) + right.evalInt(env));
    }

	int precedence()
	{
		return 4;
	}

	public String toString()
	{
		return "`" + left + "+" + right + "'";
	}
}
