/*
 * Checked exception whose message is the resource bundle entry for a key, formatted with the given
 * arguments.
 */
package com.sun.jck.lib.jck4jdk;

import com.sun.javatest.util.I18NResourceBundle;

public class BadArgs extends Exception {
    BadArgs(I18NResourceBundle i18n, String key, Object... args) {
        super(i18n.getString(key, args));
    }

    static final long serialVersionUID = -5835655326361668148L;
}
