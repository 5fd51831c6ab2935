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
 * application, so what the previous one left in static fields is dropped first.
 */
public class AppHostRunner extends RobolectricTestRunner {
    public AppHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // The start-up provider and WorkManager keep the previous application in static fields.
        clear(sandbox, "androidx.startup.AppInitializer", "sInstance");
        clear(sandbox, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", "sDelegatedInstance");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void clear(Sandbox sandbox, String className, String... fields) throws Exception {
        Class<?> type = sandbox.bootstrappedClass(Class.forName(className));
        for (String field : fields) {
            java.lang.reflect.Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
