// Stand-in for the test harness's security manager (com.sun.javatest.JavaTestSecurityManager):
// permits everything but System.exit, which it refuses unless exit has been allowed.
package com.sun.javatest;

import java.security.Permission;

@SuppressWarnings("removal")
public class JavaTestSecurityManager extends SecurityManager {
    private volatile boolean allowExit;

    public void setAllowExit(boolean allowExit) {
        this.allowExit = allowExit;
    }

    @Override
    public void checkExit(int status) {
        if (!allowExit) {
            throw new SecurityException("System.exit(" + status + ") is not allowed");
        }
    }

    @Override
    public void checkPermission(Permission perm) {
    }
}
