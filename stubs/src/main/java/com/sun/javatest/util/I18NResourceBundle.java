// Stand-in for the test harness's I18NResourceBundle (com.sun.javatest.util.I18NResourceBundle):
// the bundle named "i18n" in a class's package, with its strings formatted by MessageFormat.
package com.sun.javatest.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class I18NResourceBundle {
    private final ResourceBundle bundle;

    private I18NResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static I18NResourceBundle getBundleForClass(Class<?> c) {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        String bundleName = (dot < 0 ? "" : name.substring(0, dot + 1)) + "i18n";
        return new I18NResourceBundle(ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), c.getClassLoader()));
    }

    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
