package com.welderio;

import static org.robolectric.Shadows.shadowOf;

import com.tencent.smtt.sdk.TbsHandlerThread;

import java.lang.reflect.Method;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Robolectric's runner with one step added after each test: the X5 SDK's background thread
 * (TbsHandlerThread, which outlives the test's application) first finishes what that
 * application's start gave it. Robolectric's reset between tests drops queued SharedPreferences
 * writes, so a commit of that thread caught by it would wait forever while holding the X5
 * download config's lock, and the next test's application start (QbSdk.initX5Environment) would
 * block on that lock.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    /** Runs inside the test's sandbox, before Robolectric resets it. */
    public static class Lifecycle extends DefaultTestLifecycle {

        @Override
        public void afterTest(Method method) {
            shadowOf(TbsHandlerThread.getInstance().getLooper()).idle();
            super.afterTest(method);
        }
    }
}
