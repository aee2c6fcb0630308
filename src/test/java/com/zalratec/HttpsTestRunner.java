package com.zalratec;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests that reach the stand-ins over https: the app's Apache HTTP client
 * (httpclient 4.5) stays whole, since android-all's few legacy org.apache.http classes are not
 * taken into the sandbox in its place. Robolectric keys its cached sandboxes by a configuration whose
 * equals() ignores doNotAcquirePackage, so one class is also named: without it these tests would run in
 * the ordinary sandbox already made by an earlier test class.
 */
public class HttpsTestRunner extends RobolectricTestRunner {
    public HttpsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
