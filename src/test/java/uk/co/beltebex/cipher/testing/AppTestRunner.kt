/*
 * Runs each test with the test server already started and its packages loaded outside the sandbox.
 */
package uk.co.beltebex.cipher.testing

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import stubs.host.HostRunner
import uk.co.beltebex.cipher.testing.server.TestServer

/** The host runner with the stand-in server running and the app pointed at it before it starts. */
class AppTestRunner(testClass: Class<*>) : HostRunner(testClass) {
    /**
     * Packages that are not acquired are loaded by the ordinary class loader instead of
     * Robolectric's instrumenting one.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.server")
            .doNotAcquirePackage("uk.co.beltebex.cipher.testing.server")
            .build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // Reading TestServer.server initializes it before the base class sets up the test.
        TestServer.server
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
