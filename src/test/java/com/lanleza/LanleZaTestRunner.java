package com.lanleza;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with org.apache.http taken from httpclient 4.5 rather than from the stray
 * copies inside android-all, and one backend stand-in (and the Gson its hooks take) shared by all
 * test classes.
 */
public class LanleZaTestRunner extends RobolectricTestRunner {

    public LanleZaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubs.backend.")
                .doNotAcquirePackage("com.google.gson.")
                .build();
    }
}
