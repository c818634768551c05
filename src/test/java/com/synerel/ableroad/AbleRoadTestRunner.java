/*
 * Starts the stub servers when the runner is built, and gives each test method a Robolectric class
 * loader that leaves the org.apache.http and stubs.server packages to the JVM's own loader.
 */
package com.synerel.ableroad;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.server.StubServers;

/**
 * Runs every test with the stub servers up. HttpClient's org.apache.http classes are kept ahead
 * of android-all's old copies, and the stub servers share one copy with the test JVM.
 */
public class AbleRoadTestRunner extends RobolectricTestRunner {

	public AbleRoadTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// a lookup cut short by a cancelled task is not remembered as a failure for the retry
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
		// This runs in the constructor, so the servers are up before the first test of the class
		// builds its sandbox.
		StubServers.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The configuration starts from Robolectric's default for the method. Without the two
		// exclusions, the sandbox would load its own copy of each package, and the stubs.server
		// statics that tests change would not be the running servers' ones.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("stubs.server")
				.build();
	}
}
