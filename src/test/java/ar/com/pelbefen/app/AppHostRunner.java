package ar.com.pelbefen.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as a device starts the app: the manifest's content providers (WorkManager's
 * start-up provider among them) are created before Application.onCreate. Each test starts a new
 * application, so the WorkManager left by the previous one is dropped first.
 */
public class AppHostRunner extends RobolectricTestRunner {
    public AppHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Class<?> workManager = sandbox.bootstrappedClass(Class.forName("androidx.work.impl.WorkManagerImpl"));
        workManager.getMethod("setDelegate", workManager).invoke(null, (Object) null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
