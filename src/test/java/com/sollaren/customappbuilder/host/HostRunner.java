package com.sollaren.customappbuilder.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;

/**
 * The host's side of the start: Robolectric as the phone the app runs on. MainApp skips its start
 * when Build.FINGERPRINT is Robolectric's, so this presents a device build before the app is
 * created, as a phone would.
 */
public class HostRunner extends RobolectricTestRunner
{
    static final String DEVICE_FINGERPRINT = "generic/field_phone/field_phone:15/AP3A.241105.008/12662476:user/release-keys";

    public HostRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method)
    {
        return new Class<?>[] {HostPackageManager.class, HostPlayServices.class, HostLoadedApk.class, HostRootBeer.class, HostFirebaseMessaging.class};
    }

    /**
     * WorkManager times its work by System.currentTimeMillis(), which on a phone runs with the
     * clock of delays and alarms; Robolectric gives that clock (Host.passTime) only to the classes
     * it instruments.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).addInstrumentedPackage("androidx.work").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable
    {
        sandbox.bootstrappedClass(ShadowBuild.class).getMethod("setFingerprint", String.class).invoke(null, DEVICE_FINGERPRINT);
        sandbox.bootstrappedClass(Host.class).getMethod("beforeApp").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
