/*
 * Command that runs nothing and always returns a passed status with a fixed message.
 */
package com.sun.jck.lib.jck4jdk;

import com.sun.javatest.Command;
import com.sun.javatest.Status;

import java.io.PrintWriter;

public class NoActionCommand extends Command {
   public Status run(String[] args, PrintWriter out, PrintWriter err) {
       return com.sun.javatest.Status.passed("No action command");
   }
}
