/*
 * Uses reflection to check that SAMLConstants cannot be instantiated, running inside a Spring test
 * context built from AppConfig. The test passes only when invoking the no-argument constructor
 * raises IllegalStateException.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.constants;

import cat.gencat.ctti.canigo.arch.security.saml.authentication.config.AppConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Test class for validate that constants class is not instantiable.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = { AppConfig.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SAMLConstantsTest {

	// JUnit sees the expected exception only after it is unwrapped below; any other cause is
	// swallowed, so the test then fails.
	@Test(expected = IllegalStateException.class)
	public void validatesThatClassIsNotInstantiable() throws InstantiationException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Constructor<SAMLConstants> constructor = SAMLConstants.class.getDeclaredConstructor();
		// Lifts access checks so a non-public constructor can still be invoked.
		constructor.setAccessible(true);
		try {
			constructor.newInstance();
		} catch (InvocationTargetException e) {
			// newInstance wraps whatever the constructor throws in InvocationTargetException, so
			// the original cause is rethrown.
			if (e.getTargetException() instanceof IllegalStateException) {
				throw (IllegalStateException) e.getTargetException();
			}
		}
	}
}
