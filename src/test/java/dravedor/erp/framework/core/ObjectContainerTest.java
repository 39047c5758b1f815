/*
 * Exercises ObjectContainer against a framework started from a temporary container directory. It
 * covers replacing and removing singleton and named registrations, construction by registered
 * type, the type check on registration, layered instances chosen by the layer-class section, and
 * protection of objects from layered class loaders. The class rule creates the folders, start
 * writes the configuration and runs FrameworkListener, and stop clears the container. All tests
 * share one container, so each test either undoes its registrations or does not depend on others'
 * registrations.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectContainerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** 业务Record，记录字段格式是否已打开 */
	public static class Record implements DravedorRecord {
		/**
		 * Set only by doOpenFieldFormat, so a test can see that getLayeredInstance called it.
		 */
		boolean opened;

		@Override
		public void doOpenFieldFormat() {
			opened = true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Maps DravedorRecord to Record, and Runnable to String, which does not implement
		// Runnable, to provoke the WARN case. Layers base and custom get levels 2 and 4.
		TestContainer.create(tmp.newFolder(), "layer-class",
				DravedorRecord.class.getName() + "=" + Record.class.getName() + "\njava.lang.Runnable=java.lang.String\n",
				"layer-definition", "base=2\ncustom=4\n");
		new FrameworkListener().contextInitialized(null);
	}

	@AfterClass
	public static void stop() {
		new FrameworkListener().contextDestroyed(null);
	}

	@Test
	public void registersReplacesAndRemovesSingletonsAndNamedObjects() {
		// Registering the same type twice replaces the singleton, so the second value, b, is
		// returned.
		ObjectContainer.registerInstance(CharSequence.class, "a");
		ObjectContainer.registerInstance(CharSequence.class, "b");
		assertEquals("b", ObjectContainer.getInstance(CharSequence.class));
		ObjectContainer.removeInstance(CharSequence.class);
		assertNull(ObjectContainer.getInstance(CharSequence.class));

		// Named entries are keyed by type and name together, so removing CharSequence "x" leaves
		// Comparable "x" with value 1 in place.
		ObjectContainer.registerInstance(CharSequence.class, "x", "a");
		ObjectContainer.registerInstance(Comparable.class, "x", 1);
		ObjectContainer.registerInstance(CharSequence.class, "x", "b");
		assertEquals("b", ObjectContainer.getInstance(CharSequence.class, "x"));
		ObjectContainer.removeInstance(CharSequence.class, "x");
		assertNull(ObjectContainer.getInstance(CharSequence.class, "x"));
		assertEquals(1, ObjectContainer.getInstance(Comparable.class, "x"));
	}

	@Test
	public void newInstanceNeedsARegisteredType() {
		// newInstance builds the registered implementation. An unregistered type such as Set is
		// expected to raise WARN.
		ObjectContainer.registerType(List.class, ArrayList.class);
		assertTrue(ObjectContainer.newInstance(List.class) instanceof ArrayList);
		assertEquals(ERPExceptionType.WARN,
				assertThrows(ERPException.class, () -> ObjectContainer.newInstance(Set.class)).getType());
	}

	@Test
	public void refusesAnInstanceOfAnotherType() {
		// The object is checked against the type. A String registered as Number fails with WARN,
		// and the message starts with the simple class names.
		ERPException e = assertThrows(ERPException.class, () -> ObjectContainer.registerObject(Number.class, null, "text"));
		assertEquals(ERPExceptionType.WARN, e.getType());
		assertTrue(e.getMessage(), e.getMessage().startsWith("String并不是Number"));
	}

	@Test
	public void layeredInstanceFollowsLayerClassConfiguration() {
		// The first call loads Record through the layer-class mapping, builds it and opens its
		// field format. The second call returns the same object.
		DravedorRecord record = ObjectContainer.getLayeredInstance(DravedorRecord.class);
		assertTrue(((Record) record).opened);
		assertSame(record, ObjectContainer.getLayeredInstance(DravedorRecord.class));
		// Runnable maps to String, which does not implement it, so WARN is expected.
		assertEquals(ERPExceptionType.WARN,
				assertThrows(ERPException.class, () -> ObjectContainer.getLayeredInstance(Runnable.class)).getType());
	}

	@Test
	public void layerAppMayNotOverwriteProtectedInstancesAndIsClearedWithItsLayer() throws Exception {
		// Each class compiles into its own folder. App implements both layer interfaces and
		// DravedorRecord, so it needs BaseApi and CustomApi on its classpath.
		File baseDir = compile("BaseApi", "public interface BaseApi {}");
		File customDir = compile("CustomApi", "public interface CustomApi {}");
		File appDir = compile("App", "public class App implements BaseApi, CustomApi, " + DravedorRecord.class.getName()
				+ " { public void doOpenFieldFormat() {} }", baseDir, customDir);
		// Builds the chain test loader, then base, then custom, then app, so App resolves each
		// interface through the parent loader that defines it.
		LayerClassLoader base = new LayerClassLoader("base", urls(baseDir), getClass().getClassLoader());
		LayerClassLoader custom = new LayerClassLoader("custom", urls(customDir), base);
		Object app = new LayerAppClassLoader("app", urls(appDir), custom).loadClass("App").newInstance();
		// The interfaces must come from the same loaders App used; otherwise they would be
		// different Class objects and App would fail the type check.
		Class<?> baseApi = base.loadClass("BaseApi");
		Class<?> customApi = custom.loadClass("CustomApi");

		// The first registration of the layered object succeeds. Registering it again under the
		// framework type DravedorRecord is expected to fail with ERROR.
		ObjectContainer.registerInstance(DravedorRecord.class, (DravedorRecord) app);
		assertEquals(ERPExceptionType.ERROR, assertThrows(ERPException.class,
				() -> ObjectContainer.registerInstance(DravedorRecord.class, (DravedorRecord) app)).getType());
		// The base layer's interface under the name app behaves the same way: the first
		// registration passes and the repeat fails with ERROR.
		ObjectContainer.registerObject(baseApi, "app", app);
		assertEquals(ERPExceptionType.ERROR,
				assertThrows(ERPException.class, () -> ObjectContainer.registerObject(baseApi, "app", app)).getType());
		// Under the custom layer's interface, a repeat registration is expected to succeed.
		ObjectContainer.registerObject(customApi, "app", app);
		ObjectContainer.registerObject(customApi, "app", app);

		// Clearing by the base loader is expected to drop every entry holding App, which was
		// loaded below base in the chain. Framework objects registered at startup must survive.
		ObjectContainer.clear(base, ObjectContainer.secretAccessKey);
		assertNull(ObjectContainer.getInstance(DravedorRecord.class));
		assertNull(ObjectContainer.getInstance(baseApi, "app"));
		assertNull(ObjectContainer.getInstance(customApi, "app"));
		assertNotNull(ObjectContainer.getInstance(DravedorEnvironment.class));
		assertNotNull(ObjectContainer.getInstance(ClassLoaderManager.class));
	}

	@Test
	public void clearWithAWrongKeyRemovesNothing() {
		// A wrong key must throw for both clear overloads and leave the registrations intact.
		assertThrows(ERPException.class, () -> ObjectContainer.clear("wrong"));
		assertThrows(ERPException.class, () -> ObjectContainer.clear(getClass().getClassLoader(), "wrong"));
		assertNotNull(ObjectContainer.getInstance(DravedorEnvironment.class));
	}

	private static URL[] urls(File dir) throws Exception {
		return new URL[] { dir.toURI().toURL() };
	}

	/** 在临时目录中编译一个层级类 */
	private static File compile(String name, String source, File... classpath) throws Exception {
		// The classpath starts with the location of the framework classes so App can see
		// DravedorRecord, followed by the given folders.
		File dir = tmp.newFolder();
		File file = new File(dir, name + ".java");
		TestContainer.write(file, source);
		StringBuilder path = new StringBuilder(
				new File(DravedorRecord.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		for (File entry : classpath) {
			path.append(File.pathSeparator).append(entry.getPath());
		}
		// Needs a JDK, because ToolProvider returns null on a plain JRE. Exit code 0 means the
		// source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp",
				path.toString(), file.getPath()));
		return dir;
	}
}
