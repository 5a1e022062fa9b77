package com.valdania;

import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.database.ContentProviderHelper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.ActivitiesStack;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base of the tests that run the app against the backend stand-in. Robolectric makes a new
 * Application for each test but keeps the app's own singletons, so they are dropped after each,
 * once Robolectric has called the Application's onTerminate (which still uses them).
 */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {

    @Before
    public void startBackend() {
        Device.startBackend();
    }

    public static class Runner extends RobolectricTestRunner {

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Class<? extends TestLifecycle> getTestLifecycleClass() {
            return Lifecycle.class;
        }
    }

    public static class Lifecycle extends DefaultTestLifecycle {

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            clear(VenuesCache.class, "instance");
            clear(ContentProviderHelper.class, "instance");
            clear(ActivitiesStack.class, "instance");
            clear(ValdaniaApplication.class, "sDb");
            // The app's screens install a handler that ends the process: a later test's stray
            // exception must not end the test JVM.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
