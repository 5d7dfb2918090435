/*
 * Loads classes from a plugin's dex or APK file and writes optimized output to the given
 * directory. Lookups go through DexClassLoader's normal parent delegation.
 */
package com.renrivik.apkrunner;

import dalvik.system.DexClassLoader;

public final class PluginClassLoader extends DexClassLoader {
    public PluginClassLoader(String binaryLocation, String optimizedOutputLocation, String libraryPath, ClassLoader parentLoader) {
        super(binaryLocation, optimizedOutputLocation, libraryPath, parentLoader);
    }

    /**
     * Only passes through to the superclass, so lookup behaves exactly as in DexClassLoader.
     */
    @Override
    protected final Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }
}
