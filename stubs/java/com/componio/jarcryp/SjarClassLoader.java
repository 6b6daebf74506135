/*
 * Stand-in for JarCryp's loader of encrypted jars (com.componio.jarcryp.SjarClassLoader), which cannot be had:
 * a class loader over the given jars, which are plain jars here. Like any URLClassLoader it asks its parent first.
 */
package com.componio.jarcryp;

import java.net.URL;
import java.net.URLClassLoader;

public class SjarClassLoader extends URLClassLoader {
    private SjarClassLoader(URL[] jars, ClassLoader parent) {
        super(jars, parent);
    }

    public static SjarClassLoader getInstance(ClassLoader parent, URL[] jars) {
        return new SjarClassLoader(jars, parent);
    }
}
