/*
 * Writes configuration sections into a directory and points the dravedor.container.dir system
 * property at it, so the next FrameworkListener start reads them.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 测试用容器目录：写入配置节，并作为系统属性dravedor.container.dir
 */
final class TestContainer {

	/**
	 * @param sections
	 *            依次为配置节名称和内容
	 */
	static File create(File dir, String... sections) throws IOException {
		for (int i = 0; i < sections.length; i += 2) {
			// Arguments alternate between section name and content; an odd count throws
			// ArrayIndexOutOfBoundsException.
			write(new File(dir, "config/" + sections[i] + ".properties"), sections[i + 1]);
		}
		// The property is JVM-wide, so the most recently created container is used by every later
		// start.
		System.setProperty("dravedor.container.dir", dir.getPath());
		return dir;
	}

	static void write(File file, String text) throws IOException {
		// Creates missing parent folders so nested paths such as config or resource/img can be
		// written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
