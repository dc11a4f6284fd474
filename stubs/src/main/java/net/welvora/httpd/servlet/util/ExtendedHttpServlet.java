package net.welvora.httpd.servlet.util;

import de.norvania.codecs.HTMLFormatCodec;
import de.norvania.template.TemplateParser;
import de.norvania.util.HelperExtract;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the servlet base class of the maker's web server (not available), on javax.servlet.
 * Per request: a login form (login_user, login_pass) calls cb_login and keeps the level in the
 * session, a request without a login gets the page "login"; then cb_display and cb_service run and
 * the parameter "page" (default 2000) calls the public method WA&lt;page&gt;(action), action being
 * the parameter "action" or "". Requests are served one at a time.
 */
public abstract class ExtendedHttpServlet extends HttpServlet {
	protected TemplateParser tpl = null;
	protected int intAccessLevel = -1;
	protected String strAPPLICATIONNAME = "";
	protected String strFILERESDIR = null;
	protected SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
	protected SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	protected HTMLFormatCodec htmlcodec = new HTMLFormatCodec();
	protected HttpServletRequest req = null;
	protected HttpServletResponse res = null;
	protected HttpSession session = null;
	protected ServletOutputStream sos = null;

	protected abstract boolean cb_login(String strUSER, String strPASS) throws IOException;

	protected abstract boolean cb_service() throws IOException, ServletException;

	protected abstract void cb_display() throws IOException;

	public void init() throws ServletException {
		strFILERESDIR = getInitParameter("FILERESDIR");
	}

	protected synchronized void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		this.req = req;
		this.res = res;
		session = req.getSession();
		res.setContentType("text/html; charset=UTF-8");
		sos = res.getOutputStream();
		tpl = new TemplateParser();

		// Level from the session or from the login form
		Integer intLevel = (Integer)session.getAttribute("level");
		intAccessLevel = (intLevel == null) ? -1 : intLevel.intValue();
		if (req.getParameter("login_user") != null) {
			if (cb_login(reqGetParameter("login_user", ""), reqGetParameter("login_pass", ""))) {
				session.setAttribute("level", Integer.valueOf(intAccessLevel));
			}
			else {
				session.removeAttribute("level");
			}
		}
		if (session.getAttribute("level") == null) {
			serve_page("login");
			return;
		}

		// Common variables first, so a page may set its own value of the same name
		cb_display();
		if (!cb_service())  return;

		Method mth = null;
		try {
			mth = getClass().getMethod("WA" + reqGetParameter("page", "2000"), String.class);
		}
		catch (NoSuchMethodException e) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			mth.invoke(this, reqGetParameter("action", ""));
		}
		catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof IOException)  throw (IOException)t;
			if (t instanceof RuntimeException)  throw (RuntimeException)t;
			throw new ServletException(t);
		}
		catch (IllegalAccessException e) {
			throw new ServletException(e);
		}
	}

	protected String reqGetParameter(String strName, String strDefault) {
		String str = req.getParameter(strName);
		return (str == null) ? strDefault : str;
	}

	protected boolean reqGetParameterBoolean(String strName, boolean blnDefault) {
		return (req.getParameter(strName) == null) ? blnDefault : true;
	}

	protected int reqGetParameterInt(String strName, int intDefault) {
		return HelperExtract.getNumeric(req.getParameter(strName), intDefault);
	}

	protected void serve_page(String strName) throws IOException {
		serve_page(strName, strAPPLICATIONNAME);
	}

	/**
	 * Renders &lt;FILERESDIR&gt;/&lt;name&gt;.html with the variables set and the title.
	 */
	protected void serve_page(String strName, String strTitle) throws IOException {
		tpl.setVar("title", strTitle);
		String strTpl = new String(Files.readAllBytes(new File(strFILERESDIR, strName + ".html").toPath()), StandardCharsets.UTF_8);
		sos.write(tpl.process(strTpl).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the file as a download named strName.
	 */
	protected void serve_file_raw(String strPath, String strName) throws IOException {
		res.setContentType("application/octet-stream");
		res.setHeader("Content-Disposition", "attachment; filename=\"" + strName + "\"");
		Files.copy(new File(strPath).toPath(), sos);
	}
}
