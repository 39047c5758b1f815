/*
 * Keeps process-wide static registries: one instance per interface type, named instances grouped
 * by base type, and interface-to-implementation class mappings used to build new objects. Every
 * registration first passes validateRegisterObject, which checks the type and stops classes loaded
 * by a layer's application loader from replacing existing Framework-interface or low-level-layer
 * instances. That check calls getInstance(ClassLoaderManager.class) and
 * getInstance(LayerDefinationManager.class), so both must be registered before any layer-loaded
 * object is. getLayeredInstance builds layered implementations on demand through the
 * LayerClassLocator and caches them by implementation class name. The clear methods empty all
 * maps, or only the entries tied to one class loader tree, and only when given the matching access
 * key.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 对象容器（IoC容器：控制反转）<br/>
 * 
 * 
 */
public final class ObjectContainer {
	/**
	 * 清理容器时使用的SecretKey
	 */
	static final String secretAccessKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	private static Logger log = Logger.getLogger(ObjectContainer.class);

	/** 全局唯一的单例 */
	private static Map<Class<?>, Object> instanceMap;

	/** 为每个真实基类维护一个单例容器 */
	private static Map<Class<?>, Map<String, Object>> namedInstanceMap;

	/** 全局唯一的类型映射 */
	private static Map<Class<?>, Class<?>> clsMap;

	static {
		// All three maps are created once when the class loads and are shared by every caller; the
		// clear methods empty them but never replace them.
		instanceMap = new HashMap<Class<?>, Object>();
		namedInstanceMap = new HashMap<Class<?>, Map<String, Object>>();
		clsMap = new HashMap<Class<?>, Class<?>>();
	}

	/**
	 * 把实现类对象注册为全局唯一的单例<br/>
	 * 如果该接口已经有了全局单例，则会覆盖之前的注册。<br/>
	 * 实例在提供之前必须构造完毕且不为null。
	 * 
	 * @param c
	 *            接口类型
	 * @param instance
	 *            接口实现类对象
	 */
	public static <T, I extends T> void registerInstance(Class<T> c, I instance) {
		// 首先验证对象
		validateRegisterObject(c, null, instance);
		// Logging uses instance.getClass(), which would already have failed in validation if
		// instance were null.
		log.debug("调用ObjectContainer.registerInstance: 接口类型为" + c.getName() + "，实例为"
				+ instance.getClass().getName());
		// HashMap.put replaces any earlier instance for the same interface, so the last
		// registration wins.
		instanceMap.put(c, instance);
	}

	/**
	 * 注册指定名称(即实现类对象名称)的对象，如果已经存在于单例容器中，则覆盖之前的注册；<br/>
	 * 分层应用的实例不允许覆盖Framework接口实例，也不允许覆盖层级小于4的接口实例。
	 * 
	 * @param c
	 *            接口类型
	 * @param name
	 *            对象名称
	 * @param instance
	 *            接口实现类
	 */
	public static <T, I extends T> void registerInstance(Class<T> c,
			String name, I instance) {
		// 首先验证对象
		validateRegisterObject(c, name, instance);
		// registerObject runs validateRegisterObject again before storing under the name.
		registerObject(c, name, instance);
	}

	/**
	 * 注册指定名称(即实现类对象名称)的对象，如果已经存在于单例容器中，则覆盖之前的注册；<br/>
	 * 分层应用的实例不允许覆盖Framework接口实例，也不允许覆盖层级小于4的接口实例。
	 * 
	 * @param baseType
	 *            接口类型
	 * @param name
	 *            对象名称
	 * @param instance
	 *            接口实现类
	 */
	public static void registerObject(Class<?> baseType, String name,
			Object instance) {
		// 首先验证对象
		validateRegisterObject(baseType, name, instance);
		// Logged at info level, unlike the debug-level logging of the unnamed overload.
		log.info("调用ObjectContainer.registerInstance: 接口类型为"
				+ baseType.getName() + "，对象名称为" + name + "，实例为"
				+ instance.getClass().getName());
		// The inner map for a base type is created lazily on its first named registration and is
		// kept even after all its names are removed.
		if (!namedInstanceMap.containsKey(baseType)) {
			namedInstanceMap.put(baseType, new HashMap<String, Object>());
		}
		Map<String, Object> namedObjectsMap = namedInstanceMap.get(baseType);
		// Same name under the same base type overwrites; the same name under different base types
		// are separate entries.
		namedObjectsMap.put(name, instance);
	}

	/**
	 * 验证注入的对象
	 * 
	 * @param instanceType
	 * @param name
	 * @param instance
	 */
	private static void validateRegisterObject(Class<?> instanceType,
			String name, Object instance) {
		// 首先验证是否是接口合格的实现类
		if (!instanceType.isAssignableFrom(instance.getClass())) {
			// A null instance fails before this point with a NullPointerException from
			// instance.getClass().
			throw new ERPException(
					ERPExceptionType.WARN,
					String.format(
							"%s并不是%s接口（或基类）的子类对象，不能注册为待托管的管理对象！",
							instance.getClass().getSimpleName(),
							instanceType.getSimpleName()));
		}

		// 前提是被管的实例对象，不是Framework进行的托管，而是LayerAppClassLoader加载的实例才需要验证
		if (instance.getClass().getClassLoader() instanceof LayerAppClassLoader) {
			// Only instances whose class comes from a LayerAppClassLoader get the overwrite checks
			// below; objects from any other loader are stored after the assignability check alone.
			LayerAppClassLoader valueClassLoader = (LayerAppClassLoader) instance
					.getClass().getClassLoader();
			// The app loader's parent is assumed to be a LayerClassLoader and is used only for its
			// layer name in the error messages.
			LayerClassLoader valueLayerClassLoader = (LayerClassLoader) valueClassLoader
					.getParent();

			// 对于Framework接口进行判断（Framework接口一旦注册，分层应用不可以修改）
			if (instanceType.getClassLoader() == ObjectContainer
					.getInstance(ClassLoaderManager.class)
					.getFrameworkClassLoader()) {
				// 当前尝试注册的对象是Framework层接口的实例---->不允许修改
				if (((name != null && getInstance(instanceType, name) != null) || ((name == null && getInstance(instanceType) != null)))) {
					// A named call checks the named map and an unnamed call the singleton map, so
					// a first registration of a Framework interface by a layer app is still
					// allowed; only replacing an existing one is refused.
					throw new ERPException(
							ERPExceptionType.ERROR,
							String.format(
									"【%s】层【%s】应用不允许覆盖Framework接口实例:%s",
									valueLayerClassLoader.getLayerName(),
									valueClassLoader.getAppName(), instance
											.getClass().getName()));
				}
			} else if (instanceType.getClassLoader() instanceof LayerClassLoader) {
				// 对于分层加载的接口，根据接口所在层级判断是否允许覆盖
				LayerClassLoader keyClassLoader = (LayerClassLoader) instanceType
						.getClassLoader();
				// 接口所在层级小于4时，不允许重复注入同名对象
				if (getInstance(LayerDefinationManager.class).getLayerLevel(
						keyClassLoader.getLayerName()) < 4) {
					// For example, an interface loaded by a layer of level 3 already holding an
					// instance under that name refuses a new one, while for level 4 and above the
					// new instance overwrites it.
					if (((name != null && getInstance(instanceType, name) != null) || ((name == null && getInstance(instanceType) != null)))) {
						throw new ERPException(
								ERPExceptionType.ERROR,
								String.format(
										"【%s】层【%s】应用不允许注册或覆盖下层接口实例:%s",
										valueLayerClassLoader.getLayerName(),
										valueClassLoader.getAppName(),
										instance.getClass().getName()));
					}
				}
			}
		}
	}

	/**
	 * 从IoC中移除单例，当且仅当该类没有注册单例时移除无效，当前的类型关系会继续保留
	 * 
	 * @param c
	 *            接口类型
	 */
	public static <T> void removeInstance(Class<T> c) {
		// Removes only the singleton entry; any type mapping in clsMap stays, so newInstance still
		// works for this interface.
		log.debug("调用ObjectContainer.removeInstance: 接口类型为" + c.getName());
		// 移除单例关系
		if (instanceMap.containsKey(c)) {
			instanceMap.remove(c);
		}
	}

	/**
	 * 从IoC中移除指定名称(即实现类对象名称)的对象，当且仅当该类没有注册单例时移除无效，当前的类型关系会继续保留
	 * 
	 * @param c
	 *            接口类型
	 * @param name
	 *            对象名称（一般为类的全名称）
	 */
	public static void removeInstance(Class<?> c, String name) {
		// Removing an absent base type or name is silently ignored; the empty inner map is left in
		// place.
		log.debug("调用ObjectContainer.removeInstance: 接口类型为" + c.getName()
				+ "，对象名称为" + name);
		// 移除单例关系
		if (namedInstanceMap.containsKey(c)) {
			Map<String, Object> namedObjectsMap = namedInstanceMap.get(c);
			if (namedObjectsMap.containsKey(name)) {
				namedObjectsMap.remove(name);
			}
		}
	}

	/**
	 * 获取在IoC中某个接口的全局单例
	 * 
	 * @param c
	 *            接口类型
	 * @return 该接口的单例（如果尚未注册单例，则获取结果为null）
	 */
	public static <T> T getInstance(Class<T> c) {
		// Returns null when nothing is registered; the cast is unchecked, which is fine because
		// registration required the instance to be assignable to the key type.
		@SuppressWarnings("unchecked")
		T singleInstance = (T) instanceMap.get(c);
		return singleInstance;
	}

	/**
	 * 获取在IoC中某个接口的全局单例（这里根据基类和对象名称指定一个全局单例）
	 * 
	 * @param c
	 *            接口类型
	 * @return 该接口的单例（如果尚未注册单例，则获取结果为null）
	 */
	public static <T> T getInstance(Class<T> c, String name) {
		// Returns null both when the base type has no named map and when the name is missing
		// inside it.
		if (namedInstanceMap.containsKey(c)) {
			@SuppressWarnings("unchecked")
			T singleInstance = (T) namedInstanceMap.get(c).get(name);
			return singleInstance;
		}
		return null;
	}

	/**
	 * 注册一个接口类型和具体类型的映射关系（即指定接口对应的实现类）
	 * 
	 * @param baseType
	 *            接口类型
	 * @param implType
	 *            实现类类型
	 */
	public static <T, I extends T> void registerType(Class<T> baseType,
			Class<I> implType) {
		log.debug("调用ObjectContainer.registerType: 基类类型为"
				+ baseType.getName() + "，实现类类型为" + implType.getName());
		// A later mapping for the same base type replaces the earlier one; no validation or layer
		// check applies to type mappings.
		clsMap.put(baseType, implType);
	}

	/**
	 * 根据接口的类类型，创建一个对应实现类的新实例。<br/>
	 * 该方法调用前，确保该接口对应的实现类已经注册。
	 * 
	 * @param c
	 *            接口类型（所注册的接口类型必须存在与对应实现类的父类型中）
	 */
	public static <T> T newInstance(Class<T> c) {
		log.debug("调用ObjectContainer.newInstance: 接口类型为" + c.getName());
		// 已经注册了该接口类型的实现类，则可动态构造实例，否则抛出异常供调用者决定如何处理
		if (clsMap.containsKey(c)) {
			try {
				// Class.newInstance needs an accessible no-argument constructor; every failure,
				// including ones thrown by the constructor, is wrapped in an ERPException with the
				// cause attached.
				Class<?> implType = clsMap.get(c);
				@SuppressWarnings("unchecked")
				T singleInstance = (T) implType.newInstance();
				return singleInstance;
			} catch (Exception e) {
				throw new ERPException("为基类" + c.getName() + "构造实例失败："
						+ e.getMessage(), e);
			}
		}
		// An unregistered interface is reported as a WARN-level ERPException instead of returning
		// null, so callers must register a type first or catch this.
		throw new ERPException(ERPExceptionType.WARN, "没有为基类"
				+ c.getName() + "注册实现类，无法构造实例。");
	}

	/**
	 * 动态构造一个分层式实例，如果实例构造错误，则抛出异常<br/>
	 * <strong>实例不在ObjectContainer全局管理</strong>
	 * 
	 * @param c
	 *            接口类型
	 * @return 对应层级的实例（不在ObjectContainer中注册）<br/>
	 * 
	 * @see dravedor.erp.framework.core.ObjectContainer#getLayeredInstance(Class)
	 */
	public static <T> T newLayeredInstance(Class<T> c) {
		log.debug("调用ObjectContainer.newLayeredInstance: 接口类型为" + c.getName());
		// 根据实例类型找到对应的分层式实现类
		try {
			// The locator maps the interface's full name to the implementation class for the
			// current layering; it must already be registered or this throws.
			Class<?> layerClass = getInstance(LayerClassLocator.class)
					.getLayerClass(c.getName());
			// 检验层级实现类和顶层类的关联（层顶的基类必须是第一层对应类的父级或者本身）
			if (!c.isAssignableFrom(layerClass)) {
				// The WARN exception thrown here passes through the catch below unchanged, because
				// ERPExceptions are rethrown as they are.
				throw new ERPException(ERPExceptionType.WARN, String.format(
						"类%s无法转换为底层的类%s，缺少合法的继承关系！", layerClass.getName(),
						c.getSimpleName()));
			}
			@SuppressWarnings("unchecked")
			T singleInstance = (T) layerClass.newInstance();
			// Record instances get their field format opened right after construction, before the
			// caller sees them.
			if (singleInstance instanceof DravedorRecord) {
				DravedorRecord dravedorRecord = (DravedorRecord) singleInstance;
				// 打开业务层级Record类的字段格式
				dravedorRecord.doOpenFieldFormat();
			}
			return singleInstance;
		} catch (Exception e) {
			// Keeps the original ERPException type and level; only other exceptions are wrapped
			// with the interface name added.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			throw new ERPException("为层控制类" + c.getName() + "构造实例失败："
					+ e.getMessage(), e);
		}
	}

	/**
	 * 获取一个分层式标准实例，如果ObjectContainer没有，则自动注册一个标准的分层式实例，如果该实例已存在则返回单例
	 * 
	 * @param c
	 *            接口类型
	 * @return 对应层级的实例（在ObjectContainer中以分层实现类名称注册）
	 */
	public static <T> T getLayeredInstance(Class<T> c) {
		// 根据实例类型找到对应的分层式实现类
		Class<?> layerClass = getInstance(LayerClassLocator.class)
				.getLayerClass(c.getName());
		// The cache key is the implementation class name, so two interfaces that resolve to the
		// same layer class keep separate entries under their own base types.
		String layerClassName = layerClass.getName();
		T instance = getInstance(c, layerClassName);
		// A miss builds a new instance and registers it; later calls with the same interface
		// return that same object until it is removed or cleared.
		if (instance == null) {
			instance = newLayeredInstance(c);
			// Registration runs the normal validation, so a layer-loaded implementation can still
			// be refused here even though it was just built.
			registerInstance(c, layerClassName, instance);
		}
		return instance;
	}

	/**
	 * 清空所有容器数据，仅供Framework使用<br/>
	 * <strong>静态方法</strong>
	 */
	public static void clear(String secretKey) {
		// Callers without the exact access key get an ERPException and nothing is cleared.
		if (!secretAccessKey.equals(secretKey)) {
			throw new ERPException("二次开发代码不允许执行ObjectContainer容器对象操清理操作");
		}
		// The Exception is passed only so the log shows the call stack that triggered the clear.
		log.debug("Clear ObjectContainer", new Exception("非异常信息，用于跟踪执行堆栈"));
		clsMap.clear();
		instanceMap.clear();
		namedInstanceMap.clear();
	}

	/**
	 * 清空所有容器数据，仅供Framework清理指定类加载器中的对象容器数据使用。<br/>
	 * <strong>静态方法</strong>
	 */
	public static void clear(ClassLoader classLoader, String secretKey) {
		// A null loader returns before the key is checked, so that call does nothing and never
		// throws.
		if (classLoader == null) {
			return;
		}
		if (!secretAccessKey.equals(secretKey)) {
			throw new ERPException("二次开发代码不允许执行ObjectContainer容器对象操清理操作");
		}
		log.debug("Clear ObjectContainer", new Exception("非异常信息，用于跟踪执行堆栈"));
		// 清除所有ClassLoader下的对象
		Iterator<Entry<Class<?>, Class<?>>> classMapIterator = clsMap
				.entrySet().iterator();
		// Removal goes through Iterator.remove so the map can shrink while it is being walked
		// without a ConcurrentModificationException.
		while (classMapIterator.hasNext()) {

			Entry<Class<?>, Class<?>> entry = classMapIterator.next();
			// 检测到了基础类是指定类加载器，或者引用类属于指定类加载器
			if (isUnderneathClassLoader(entry.getKey().getClassLoader(),
					classLoader)
					|| isUnderneathClassLoader(entry.getValue()
							.getClassLoader(), classLoader)) {
				// A mapping is dropped if either the base type or the implementation class belongs
				// to the loader or one of its descendants.
				classMapIterator.remove();
			}
		}

		Iterator<Entry<Class<?>, Object>> instanceMapIterator = instanceMap
				.entrySet().iterator();
		while (instanceMapIterator.hasNext()) {
			Entry<Class<?>, Object> entry = instanceMapIterator.next();
			// 检测到了基础类是指定类加载器的对象，或者引用类的实例属于指定类加载器
			if (isUnderneathClassLoader(entry.getKey().getClassLoader(),
					classLoader)
					|| isUnderneathClassLoader(entry.getValue().getClass()
							.getClassLoader(), classLoader)) {
				// For singletons the value's runtime class is checked, since the value is an
				// instance rather than a class.
				instanceMapIterator.remove();
			}
		}

		Iterator<Entry<Class<?>, Map<String, Object>>> namedInstanceMapIterator = namedInstanceMap
				.entrySet().iterator();
		while (namedInstanceMapIterator.hasNext()) {
			Entry<Class<?>, Map<String, Object>> entry = namedInstanceMapIterator
					.next();
			// 检测到了基础类是指定类加载器的对象，则直接移除该基础类
			if (isUnderneathClassLoader(entry.getKey().getClassLoader(),
					classLoader)) {
				// A base type from the cleared loader tree loses all its named instances at once.
				namedInstanceMapIterator.remove();
			} else {
				// 检测到了引用类的实例属于指定类加载器，则移除该基础类下的全部对象
				for (Entry<String, Object> namedEntry : entry.getValue()
						.entrySet()) {
					if (isUnderneathClassLoader(namedEntry.getValue()
							.getClass().getClassLoader(), classLoader)) {
						// One matching instance removes the whole base type with all its names;
						// the break is needed because this outer entry is already gone and the
						// inner loop must not go on over it.
						namedInstanceMapIterator.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * 判断候选类加载器是否属于指定类加载器之下,如果相等也认为属于该类加载器
	 * 
	 * @param candidate
	 * @param parent
	 * @return
	 */
	private static boolean isUnderneathClassLoader(ClassLoader candidate,
			ClassLoader parent) {
		// Classes from the bootstrap loader report a null loader, so their entries are never
		// treated as part of the cleared tree.
		if (candidate == null || parent == null) {
			return false;
		}
		// 特殊的移除Framework类加载器下的对象，候选类加载器强制不属于该指定类加载器（Framework不允许移除）
		if (candidate == ObjectContainer
				.getInstance(ClassLoaderManager.class)
				.getFrameworkClassLoader()) {
			// Classes loaded by the Framework loader are never reported as inside the tree, so
			// clear(ClassLoader, ...) cannot remove Framework entries even when given the
			// Framework loader.
			return false;
		}
		// 如果是相同的类加载器，则属于该指定类加载器
		if (candidate == parent) {
			return true;
		}
		// 遍历候选类加载器的父级，判断父级是否是指定类加载器
		for (ClassLoader classLoaderToCheck = candidate; classLoaderToCheck != null; classLoaderToCheck = classLoaderToCheck
				.getParent()) {
			// Walks from the candidate up through getParent; for example, an app loader whose
			// parent is layer loader L matches when L is passed as parent.
			if (classLoaderToCheck == parent) {
				return true;
			}
		}
		// Reached when the chain ends at the bootstrap loader without meeting parent, so a loader
		// above parent or in a sibling branch does not match.
		return false;
	}
}
