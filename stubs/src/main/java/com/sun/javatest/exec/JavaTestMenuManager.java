// Stand-in for the test harness's JavaTestMenuManager (com.sun.javatest.exec.JavaTestMenuManager):
// the menu items a test suite adds to the harness's menus, each at a numbered position.
package com.sun.javatest.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenuItem;

public abstract class JavaTestMenuManager {
    /** The position of the items of the Help menu. */
    public static final int HELP_MENU = 15;

    private final Map<Integer, List<JMenuItem>> items = new TreeMap<>();

    protected void addMenuItem(int position, JMenuItem item) {
        items.computeIfAbsent(position, p -> new ArrayList<>()).add(item);
    }

    /** The items added at a position, in the order added. */
    public JMenuItem[] getMenuItems(int position) {
        return items.getOrDefault(position, List.of()).toArray(new JMenuItem[0]);
    }
}
