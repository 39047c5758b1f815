/*
 * Boots the framework when the web application starts. It builds the environment from a system
 * property, reads configuration sections, and registers the shared framework objects in
 * ObjectContainer; on shutdown it clears the container. Each manager is built from one section.
 * DataAreaManager is registered twice, by type and as the named DataAreaSwitcher, so both lookups
 * share the same per-thread state. The event argument is never read, which lets tests pass null.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Framework启动：创建运行环境并在ObjectContainer中注册Framework对象<br/>
 * 容器目录由系统属性dravedor.container.dir指定，未指定时为工作目录
 */
public class FrameworkListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Falls back to the working directory when the property is absent. Tests set the property
		// through TestContainer before calling this.
		DravedorEnvironment environment = new DravedorEnvironment(new File(
				System.getProperty("dravedor.container.dir", System.getProperty("user.dir"))));
		Configuration configuration = environment.getConfiguration();
		// Registered first, because later lookups such as FrameworkEnvironment.getResourceDir
		// fetch the environment from the container.
		ObjectContainer.registerInstance(DravedorEnvironment.class, environment);
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManager());
		ObjectContainer.registerInstance(LayerDefinationManager.class,
				new LayerDefinationManager(configuration.getSection("layer-definition")));
		ObjectContainer.registerInstance(LayerClassLocator.class,
				new LayerClassLocator(configuration.getSection("layer-class")));
		ObjectContainer.registerInstance(GOTManager.class, new GOTManager(configuration.getSection("got-datatype")));
		DataAreaManager dataAreaManager = new DataAreaManager();
		ObjectContainer.registerInstance(DataAreaManager.class, dataAreaManager);
		// This is the same instance under a fixed name, so a switch made through DataAreaSwitcher
		// changes what DataAreaManager.getCurrentDataArea returns.
		ObjectContainer.registerInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF",
				dataAreaManager);
		// Registered as a type, not an instance, so DataAreaObjectContainer can build one
		// UserSessionManager per data area through newInstance.
		ObjectContainer.registerType(UserSessionManager.class, UserSessionManager.class);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ObjectContainer.clear(ObjectContainer.secretAccessKey);
	}
}
