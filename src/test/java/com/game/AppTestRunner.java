/*
 * Makes Robolectric load the javax.microedition and javax.wireless classes through its sandbox
 * class loader, so they see the same Android classes as the rest of the app. The runner copies the
 * default loader configuration and overrides shouldAcquire to claim names under those two prefixes
 * before the default rules decide.
 */
package com.game;

import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads "javax." classes in its sandbox, but this app's platform layer lives in
 * javax.microedition and javax.wireless and calls the app's Android classes. This runner loads
 * those two packages in the sandbox too, beside the rest of the app.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Each prefix ends with '.', so only those packages and their subpackages match.
     */
    private static final String[] APP_PACKAGES = {"javax.microedition.", "javax.wireless."};

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        List<String> packages = new ArrayList<>(b.instrumentedPackages);
        List<String> classes = new ArrayList<>(b.instrumentedClasses);
        // Rebuilds the configuration with every setting of the default; only shouldAcquire
        // differs.
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                packages, classes, b.classesToNotAcquire, b.packagesToNotAcquire,
                b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Checked first, so these prefixes are acquired even where the default rules would
                // refuse them.
                for (String p : APP_PACKAGES) {
                    if (name.startsWith(p)) {
                        return true;
                    }
                }
                return super.shouldAcquire(name);
            }
        };
    }
}
