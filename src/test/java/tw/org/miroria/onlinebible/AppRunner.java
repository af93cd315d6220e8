/*
 * JUnit makes one runner per test class, so the proxy is set up before that class's first test
 * runs. The class loader configuration keeps two package prefixes on the ordinary JVM loader
 * instead of Robolectric's instrumenting one.
 */
package tw.org.miroria.onlinebible;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import site.StubSite;

/**
 * Runs the app under Robolectric against the stub site, which this JVM's http proxy setting
 * points at. httpclient's classes and the site stay outside the sandbox, where android-all's
 * stale org.apache.http copies can't shadow them.
 */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> testClass) throws Exception {
		super(testClass);
		StubSite.proxyApp();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default configuration, so Robolectric's own exclusions stay and only these
		// two prefixes are added.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("site.").build();
	}
}
