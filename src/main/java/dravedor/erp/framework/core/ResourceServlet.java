/*
 * Serves static resource files from the framework resource directory through Tomcat's
 * DefaultServlet, with paths split per data area and gated by login. init points the inherited
 * resources field at that directory, creating it when missing, and needs DravedorEnvironment to be
 * registered first. doGet answers "/list" itself with a JSON list of file names and hands every
 * other path to serveResource. The overridden getRelativePath puts the caller's data area in front
 * of each path, so the same URL reaches different subdirectories for different data areas.
 * Requests without a user session are served only when their prefixed path fully matches one of
 * the regular expressions in ignorePaths.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.commons.lang.StringUtils;
import org.apache.naming.resources.FileDirContext;
import org.apache.naming.resources.ProxyDirContext;

/**
 * 静态资源文件管理Servlet
 */
public class ResourceServlet extends DefaultServlet {

    private static final long serialVersionUID = 1471380112668254178L;
    
    /**
     * Public, static and mutable: entries are Java regular expressions, and every entry added
     * anywhere affects every instance of this servlet.
     */
    public static List<String> ignorePaths = new ArrayList<String>();
    
    @Override
    public void init() throws ServletException {
        super.init();
        // 优先校验是否自定义了资源基准路径
        File resourceBaseDir = null;
        // Only the presence of the environment is checked; the directory itself comes from
        // FrameworkEnvironment.
        DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
        if (environment != null) {
            resourceBaseDir = FrameworkEnvironment.getResourceDir();
            // An existing plain file at the resource path stops initialization, since it cannot
            // serve as the document base.
            if (resourceBaseDir.exists() && resourceBaseDir.isFile()) {
                throw new ERPException(String.format("Resource基准路劲必须为文件夹：%s", resourceBaseDir.getAbsolutePath()));
            }
            else if (!resourceBaseDir.exists()) {
                // The mkdirs result is not checked, so a directory that cannot be created shows up
                // only later when resources are served.
                resourceBaseDir.mkdirs();
            }
            FileDirContext dirContext = new FileDirContext();
            dirContext.setDocBase(resourceBaseDir.getAbsolutePath());  
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("context", "/DravedorERP");
            env.put("host", "localhost");
            // Replacing the inherited resources field makes DefaultServlet serve from the resource
            // directory instead of the web application root.
            resources = new ProxyDirContext(env, dirContext);
        }else {
            throw new ERPException("DravedorEnvironment未注册");
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // 列出指定资源目录下的文件
        if ("/list".equals(request.getPathInfo())) {
            // errcode 0 with an empty errmsg means success; other codes reuse HTTP status numbers
            // inside a response that is not itself sent as an error status.
            JSONObject resultJson = new JSONObject();
            resultJson.put("errcode", 0);
            resultJson.put("errmsg", "");
            // Listing requires a user session; the ignorePaths exceptions apply only to file
            // downloads, not to "/list".
            if (isOnline(request)) {
                String resourcePath = request.getParameter("path");
                if (StringUtils.isBlank(resourcePath)) {
                    resultJson.put("errcode", HttpServletResponse.SC_NOT_FOUND);
                    resultJson.put("errmsg", "获取资源列表失败：资源路径为空");
                }else {
                    JSONArray resourceArrays = new JSONArray();
                    // Resolving "." and then taking the canonical form gives a root path with no
                    // trailing dot or symbolic links, so it can be compared with the canonical
                    // target path.
                    File resourceRootDir = new File(FrameworkEnvironment.getResourceDir(), ".").getCanonicalFile();
                    File resourceDir = new File(FrameworkEnvironment.getResourceDir(), resourcePath);
                    // 只允许列出资源目录之内的文件
                    if (resourceDir.getCanonicalFile().toPath().startsWith(resourceRootDir.toPath())
                            && resourceDir.exists() && resourceDir.isDirectory()) {
                        // Only plain files are listed, by simple name; subdirectories are skipped,
                        // so the list does not recurse.
                        for (File resourceFile : resourceDir.listFiles()) {
                            if (resourceFile.isFile()) {
                                resourceArrays.add(resourceFile.getName());
                            }
                        }
                    }
                    // A path outside the root, missing, or not a directory still gets errcode 0
                    // with an empty data array; for example path "../other" resolves outside the
                    // root and lists nothing.
                    resultJson.put("data", resourceArrays);
                }
            }else {
                resultJson.put("errcode", HttpServletResponse.SC_FORBIDDEN);
                resultJson.put("errmsg", "获取资源列表失败：当前请求未登录");
            }
            // The JSON is written as UTF-8 bytes to match the declared charset, and the return
            // keeps "/list" from ever reaching serveResource.
            response.setContentType("application/json;charset=utf-8");
            ServletOutputStream os = response.getOutputStream();
            os.write(resultJson.toJSONString().getBytes("UTF-8"));
            os.flush();
            return;
        }
        try {
            // Each logged-in file request gets a fresh random session ID in thread-local storage
            // before the file is served.
            if (isOnline(request)) {
                // 为资源请求分配独立的会话ID
                ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
                serveResource(request, response, true);
            }else {
                // The path checked against ignorePaths already carries the data-area prefix, so
                // patterns must allow for it.
                String relativePath = getRelativePath(request);
                if (ignoreCheckOnline(relativePath)) {
                    serveResource(request, response, true);
                }else {
                    // The forbidden response carries the request URI as its message.
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, request.getRequestURI());
                }
            }
        }catch (Exception e) {
            // Any failure while serving, including a missing file or a missing data-area manager,
            // becomes a 404 carrying the exception message.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getLocalizedMessage());
        }
    }
    
    /**
     * 当前上下文环境是在线用户和离线用户，需要根据不同的当前用户身份，切换不同的数据区域
     * @param request
     * @param allowEmptyPath
     * @return
     */
    @Override
    protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath) {
        // The allowEmptyPath flag is ignored; the path is always built from getPathInfo.
        String pathInfo = request.getPathInfo();
        if (!isOnline(request)) {
            // For example, with default data area "DA1" and pathInfo "/img/a.png", the result is
            // "/DA1/img/a.png"; a null pathInfo ends up as the text "null".
            return String.format("/%s%s", DataAreaHelper.getDefaultDataArea(), pathInfo);
        }
        else {
            // Logged-in users are served from their current data area, which requires a
            // DataAreaManager in the container.
            String currentDataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
            return String.format("/%s%s", currentDataArea, pathInfo);
        }
    }

    protected boolean ignoreCheckOnline(String path) {
        if (ignorePaths != null && path != null) {
            for(String ignorePath : ignorePaths) {
                if(path.matches(ignorePath)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    protected boolean isOnline(HttpServletRequest request) {
        // 存在当前用户会话即视为已登录
        if (UserSession.current() == null) {
            return false;
        }else {
            return true;
        }
    }
}
