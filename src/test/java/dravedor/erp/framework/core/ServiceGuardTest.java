/*
 * Checks ServiceGuard.ensureFrameworkPolicy. The session it leaves for a service user belongs to
 * the named data area and is found only after switching to that area, and badly formed service
 * user IDs are rejected with WARN. Setup configures a got-datatype entry, and the length test
 * temporarily swaps GOTManager for one with no entries.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings("deprecation")
public class ServiceGuardTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		TestContainer.create(tmp.newFolder(), "got-datatype", "20000003=12\n");
		new FrameworkListener().contextInitialized(null);
	}

	@AfterClass
	public static void stop() {
		new FrameworkListener().contextDestroyed(null);
	}

	@Test
	public void serviceSessionIsLeftInItsDataArea() {
		ServiceGuard.ensureFrameworkPolicy("service_sync", "acme");
		// The thread has not switched to acme yet, so no session is found.
		assertNull(UserSession.current());
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class,
				"6F8618FF-8B86-D011-B52D-00C06FC868FF");
		switcher.startUsingDataArea("acme");
		try {
			UserSession session = UserSession.current();
			// The session's user name is the ID without its service_ prefix, and the session
			// records its data area as a property.
			assertEquals("sync", session.getUserName());
			assertEquals("acme", session.getProperty("Dravedor_ERP_Data_Area"));
		} finally {
			switcher.endUsingDataArea("acme");
		}
	}

	@Test
	public void refusesBadServiceIds() {
		// The prefix must come first, and service_sync1 is also refused while the configured
		// GOTManager is in place.
		assertWarn("sync_service");
		assertWarn("service_sync1");
		GOTManager configured = ObjectContainer.getInstance(GOTManager.class);
		// With no data types configured, a 32-character ID passes and a 33-character ID is
		// refused.
		ObjectContainer.registerInstance(GOTManager.class, new GOTManager(new Properties()));
		try {
			ServiceGuard.ensureFrameworkPolicy("service_456789012345678901234567", "acme");
			assertWarn("service_4567890123456789012345678");
		} finally {
			// Restored in finally because the other test shares the container.
			ObjectContainer.registerInstance(GOTManager.class, configured);
		}
	}

	private static void assertWarn(String serviceUserId) {
		assertEquals(ERPExceptionType.WARN, assertThrows(ERPException.class,
				() -> ServiceGuard.ensureFrameworkPolicy(serviceUserId, "acme")).getType());
	}
}
