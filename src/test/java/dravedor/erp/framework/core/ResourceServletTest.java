/*
 * Starts the real web application in embedded Tomcat, adds a test login filter, and checks
 * ResourceServlet over HTTP. Offline requests are refused unless their path matches
 * ResourceServlet.ignorePaths. Requests with a Data-Area header list and serve files for that
 * area. The container configuration points the resource base path at a separate folder, and decoy
 * files in the default location prove that the setting wins.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.data.DataAreaSwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在嵌入式Tomcat 7中由web.xml启动应用，通过HTTP请求资源
 */
@SuppressWarnings("deprecation")
public class ResourceServletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in start and shared by every test.
	 */
	private static Tomcat tomcat;

	private static String url;

	/**
	 * 代替外围ERP的登录：请求头Data-Area存在时，以服务身份进入该数据区域
	 */
	public static class LoginFilter implements Filter {

		@Override
		public void init(FilterConfig config) {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			// Without the header the request passes through untouched; the offline tests send no
			// header.
			String dataArea = ((HttpServletRequest) request).getHeader("Data-Area");
			if (dataArea == null) {
				chain.doFilter(request, response);
				return;
			}
			// Sets up the service session for this data area before switching. The guard's own
			// rules are exercised in ServiceGuardTest.
			ServiceGuard.ensureFrameworkPolicy("service_web", dataArea);
			// Looked up by the same fixed name that FrameworkListener uses to register
			// DataAreaManager.
			DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class,
					"6F8618FF-8B86-D011-B52D-00C06FC868FF");
			switcher.startUsingDataArea(dataArea);
			// The finally block resets the thread. Tomcat reuses worker threads, so a data area or
			// session ID left behind would make a later offline request on the same thread look
			// logged in.
			try {
				chain.doFilter(request, response);
			} finally {
				switcher.endUsingDataArea(dataArea);
				// Storing null makes getProperty return null, the same as an absent key.
				ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, null);
			}
		}

		@Override
		public void destroy() {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File container = tmp.newFolder();
		File resources = tmp.newFolder();
		// Forward slashes keep a Windows path intact in a properties file, where a backslash is an
		// escape character.
		TestContainer.create(container, "general-configuration",
				"dravedor.framework.core.resource.basepath=" + resources.getPath().replace('\\', '/'));
		// 未配置basepath时的目录，不应被使用
		TestContainer.write(new File(container, "resource/default/a.txt"), "unused");
		// These decoys sit where the base path would point if the setting were ignored.
		TestContainer.write(new File(container, "resource/img/unused.png"), "unused");
		TestContainer.write(new File(resources, "default/a.txt"), "default");
		TestContainer.write(new File(resources, "acme/a.txt"), "acme");
		TestContainer.write(new File(resources, "img/logo.png"), "logo");
		// An empty subfolder inside img. The online listing expects only logo.png, so subfolders
		// are left out.
		new File(resources, "img/icons").mkdirs();

		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder().getPath());
		// Port 0 picks a free port, and the real port is read back after start.
		tomcat.setPort(0);
		// The application boots from its own web.xml under src/main/webapp. The relative path
		// needs the project root as the working directory.
		Context context = tomcat.addWebapp("/DravedorERP", new File("src/main/webapp").getAbsolutePath());
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("login");
		// Tomcat creates the filter by class name, so LoginFilter must be public and static and
		// have a no-argument constructor.
		filterDef.setFilterClass(LoginFilter.class.getName());
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("login");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);
		tomcat.start();
		url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/DravedorERP/resource/";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void offlineRequestsAreRefusedUnlessIgnored() throws Exception {
		// An offline listing returns JSON with errcode 403, while an offline file request returns
		// HTTP 403, which get turns into the string "403".
		assertEquals(403, JSONObject.parseObject(get("list?path=img", null)).getIntValue("errcode"));
		assertEquals("403", get("a.txt", null));
		// ignorePaths is static and shared, so it is cleared in finally. The pattern names the
		// default folder because offline requests fall back to the default data area.
		ResourceServlet.ignorePaths.add("/default/.*\\.txt");
		try {
			assertEquals("default", get("a.txt", null));
		} finally {
			ResourceServlet.ignorePaths.clear();
		}
	}

	@Test
	public void onlineRequestsListAndServeTheSessionsDataArea() throws Exception {
		// Listing img finds the file under the base path's img folder, even though the header
		// names acme.
		assertEquals(Arrays.asList("logo.png"), JSONObject.parseObject(get("list?path=img", "acme")).getJSONArray("data"));
		// An empty path is expected to give errcode 404.
		assertEquals(404, JSONObject.parseObject(get("list?path=", "acme")).getIntValue("errcode"));
		// A path that climbs above the base is expected to give an empty list, not the parent's
		// contents.
		assertEquals(Collections.emptyList(),
				JSONObject.parseObject(get("list?path=../", "acme")).getJSONArray("data"));
		// a.txt is served from the acme folder, not the default one.
		assertEquals("acme", get("a.txt", "acme"));
	}

	/** 返回响应内容，非200时返回状态码 */
	private static String get(String path, String dataArea) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		if (dataArea != null) {
			connection.setRequestProperty("Data-Area", dataArea);
		}
		// Returns the status code as text, because getInputStream would throw for error statuses.
		if (connection.getResponseCode() != 200) {
			return String.valueOf(connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			// The \A delimiter reads the whole body as one token; an empty body would throw
			// NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
