/*
 * Wraps each HTTP request in a trace span, then records request details and writes a slow-request
 * log entry when the request runs too long. doFilter decides whether a request is traced at all;
 * generateTraceId picks or creates the trace id, opens the span, runs the rest of the chain, and
 * in a finally block adds tags, closes the span and logs if slow. Query strings, cookies and
 * parameters pass through the masking helpers before they are tagged or logged. The enable flag
 * and session cookie name are set once in init and read on every request.
 */
package kd.bos.trace.instrument.web;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.MaskUtil;
import kd.bos.util.StringUtils;

public class TraceFilter implements Filter {
	public static final String CTLRES = "/kdctlres/";

	/**
	 * Cookie name looked up by getSessionIds; init replaces it when the KERPSESSIONID_KEY init
	 * parameter is present.
	 */
	private String KERPSESSIONID_KEY = "KERPSESSIONID";

	/**
	 * When false, only /kdctlres/ paths are traced; every other request goes straight down the
	 * chain.
	 */
	private boolean enable = true;

	private static final DateTimeFormatter dateTimeFormatter =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * System properties read on each slow log; a missing property counts as enabled.
	 */
	private static final String KEY_LOGQUERYSTRING_ENABLE = "SlowLogger.web.queryString.enable";
	private static final String KEY_LOGPARAMS_ENABLE = "SlowLogger.web.params.enable";

	/**
	 * Matches on the servlet path prefix alone, so "/kdctlres/a.js" is traced even though it ends
	 * in ".js".
	 */
	public static boolean isDownloadPlugin(HttpServletRequest request, String path) {
		request.getContextPath();
		return path.startsWith(CTLRES);
	}

	public void destroy() {
	}


	/**
	 * A client-supplied traceId header is reused only if its trimmed value parses as a hex long;
	 * otherwise a new id is generated. Either way the chosen id is registered for the current
	 * thread before it is returned.
	 */
	private String createTraceId(HttpServletRequest req) {
		String clientTraceId = req.getHeader("traceId");
		boolean useClientTraceId = true;
		if (!StringUtils.isEmpty(clientTraceId)) {
			try {
				// Used only as a check: "1a2b" passes, while "xyz" or a hex value too large for a
				// signed long throws and a new id is created. The header value is returned
				// untrimmed.
				Long.parseLong(clientTraceId.trim(), 16);
			} catch (Exception ex) {
				useClientTraceId = false;
			}
		} else {
			useClientTraceId = false;
		}
		if (useClientTraceId) {
			TraceIdUtil.setCurrentTraceId(clientTraceId);
			return clientTraceId;
		} else {
			long id = TraceIdUtil.createTraceId();
			String traceId = TraceIdUtil.idToHex(id);
			SetThreadName.setTraceId(traceId);
			return traceId;
		}
	}

	/**
	 * Static assets (scripts, styles, source maps, images, fonts) and all requests when the filter
	 * is disabled skip tracing. The /kdctlres/ prefix is checked first, so those paths are traced
	 * regardless of either.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String servletPath = ((HttpServletRequest)request).getServletPath();
		boolean isNeedTrace = isDownloadPlugin((HttpServletRequest) request, servletPath);
		if (isNeedTrace) {
			this.generateTraceId(request, response, chain);
		} else {
			if (!this.enable || (servletPath.endsWith(".js")
					|| servletPath.endsWith(".css") || servletPath.endsWith(".map")
					|| servletPath.endsWith(".jpg") || servletPath.endsWith(".jpeg")
					|| servletPath.endsWith(".gif") || servletPath.endsWith(".bmp")
					|| servletPath.endsWith(".png") || servletPath.endsWith(".woff")
					|| servletPath.endsWith(".woff2"))) {
				chain.doFilter(request, response);
			} else {
				this.generateTraceId(request, response, chain);
			}
		}

	}

	/**
	 * Returns true when the property is unset; when it is set, only "true" in any letter case
	 * enables it.
	 */
	private boolean isSlowLoggerQueryStringEnable() {
		String str = System.getProperty(KEY_LOGQUERYSTRING_ENABLE);
		if (str != null) {
			return "true".equalsIgnoreCase(str);
		} else {
			return true;
		}
	}

	private boolean isSlowLoggerParamsEnable() {
		String str = System.getProperty(KEY_LOGPARAMS_ENABLE);
		if (str != null) {
			return "true".equalsIgnoreCase(str);
		} else {
			return true;
		}
	}

	/**
	 * The span must exist before chain.doFilter so that its cost covers the whole downstream call.
	 * Tags that depend on request parameters or on thread data set during the call are added
	 * afterwards.
	 */
	private void generateTraceId(ServletRequest request, ServletResponse response,
								 FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		String spanName = req.getRequestURL().toString();
		String queryString = req.getQueryString();
		String traceId = createTraceId(req);

		HttpServletResponse res = (HttpServletResponse)response;
		// The trace id is sent back as a response header so the caller can correlate its request
		// with the trace.
		res.addHeader("traceId", traceId);
		// 如果是微服务平台传到自建微服务, 则添加埋点信息
		TraceSpan span;
		// 微服务平台调微服务，虚拟微服务
		if (Boolean.TRUE.toString().equals(ThreadTruck.get("isMserviceRequset"))
				&& !Boolean.TRUE.toString().equals(req.getHeader("isTianshu"))) {
			// This branch is taken when the thread carries the microservice flag "true" and the
			// isTianshu header is not "true". The span then gets a different name and a topology
			// client tag.
			span = Tracer.create("VirtualMserviceRequst", spanName, true);
			TraceSpan traceSpan = Tracer.getCurrentSpan();
			if (traceSpan != null) {
				TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient("virtual-mservice"), "userClientAppId");
			}
		} else {
			span = Tracer.create("WebRequest", spanName, true);
		}

		// The finally block runs even when the chain throws, so the span is always tagged and
		// closed.
		try {
			chain.doFilter(request, response);
		} finally {
			String appId = request.getParameter("appId");
			if (StringUtils.isNotEmpty(appId)) {
				span.addTag("appId", appId,true);
			}

			Object rcinfo = ThreadTruck.get("rcinfo");
			if (rcinfo instanceof Map) {
				Map<String,String > rcInfoMap = (Map<String,String>) rcinfo;
				span.addTag("userName", rcInfoMap.get("userName"),true);

			}

			int cost = span.getCost();
			// force is true only when cost exceeds the WebRequest slow threshold. It is passed to
			// each detail tag and controls whether the slow log entry below is written.
			boolean force = cost > SlowConfig.getSlowTime("WebRequest");

			// Masking happens before the value is tagged or appended to the slow log.
			queryString = maskQueryString(queryString);

			if (queryString != null) {
				span.addTag("queryString",queryString,force);
			}
			if (req.getCookies() != null) {
				span.addTag("cookies",getCookies(req),force);
			}

			String params = getParams(req);

			if (params != null) {
				span.addTag("parameter",params,force);
			}

			// The span is closed only after every tag has been added.
			span.close();
			if (force) {
				String msg = "SlowLogger-WEB: web request cost "+cost+"ms,time is:" + dateTimeFormatter.format(LocalDateTime.now()) +",traceId is:" + traceId;
				if (queryString != null && isSlowLoggerQueryStringEnable()) {
					msg = msg + "\r\n the queryString is:\r\n    " + queryString;
				}
				if (params != null && isSlowLoggerParamsEnable()) {
					msg = msg + "\r\n the params is:\r\n    " + params;
				}
				String statics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
				if (StringUtils.isNotEmpty(statics)) {
					// The statistics text is HTML formatted, so non-breaking spaces and <br> tags
					// are turned into plain spaces and newlines for the log.
					msg = msg + "\r\n the statics is:\r\n" + statics.replaceAll("&nbsp;", " ").replaceAll("<br>", "\n");
				}
				SlowLogger.log(msg,"SlowLogger",cost);
				SlowLogger.count("WEB");
			}
		}
	}

	private String[] getSessionIds(HttpServletRequest req) {
		if (req.getCookies() == null || req.getCookies().length == 0) {
			return new String[]{null, null};
		}
		String KERPSESSIONID = null;
		String JSessionId = null;
		for (Cookie c : req.getCookies()) {
			if (c.getName().equals(this.KERPSESSIONID_KEY)) {
				KERPSESSIONID = c.getValue();
			} else if (c.getName().equals("JSESSIONID")) {
				JSessionId = c.getValue();
			}
		}

		return new String[]{KERPSESSIONID, JSessionId};
	}

	/**
	 * Builds "name=value;name=value" from all cookies. Values are masked with the configured
	 * reserve length unless masking is disabled, and null values are left as the text "null".
	 */
	private String getCookies(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		if (cookies == null || cookies.length == 0) {
			return null;
		}
		boolean mask = ConfigurationUtil.getBoolean("SlowLogger.params.mask.enable", true);
		int reserveLength = mask ? ConfigurationUtil.getInteger("SlowLogger.params.mask.reserve", 2) : 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cookies.length; i++) {
			Cookie c = cookies[i];
			if (i > 0) {
				sb.append(';');
			}
			String value = c.getValue();
			if (mask && value != null) {
				value = MaskUtil.maskString(value, reserveLength);
			}
			sb.append(c.getName()).append('=').append(value);
		}
		return sb.toString();
	}

	private String getParams(HttpServletRequest req) {
		Map<String, String[]> params = req.getParameterMap();
		if (params == null || params.size() == 0) {
			return null;
		}
		// If masking throws, the exception is ignored and the loop below runs over the parameter
		// map as it was.
		if (ConfigurationUtil.getBoolean("SlowLogger.params.mask.enable", true)) {
			try {
				params = maskParams(params);
			} catch (Exception e) {}
		}
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			// Only the first value of each parameter is kept, and the result is rendered with
			// HashMap.toString, so key order is not fixed.
			map.put(entry.getKey(), (entry.getValue() == null) ? null : entry.getValue()[0]);
		}
		return map.toString();
	}

	//查询字符串脱敏方法
	private static String maskQueryString(String queryString) {
		// Splits the string at '?', '&' and '=' and masks each piece on its own while keeping the
		// delimiters. For "a=123&b=4" the pieces "a", "123", "b" and "4" are masked separately and
		// the '=', '&', '=' stay in place.
		if (ConfigurationUtil.getBoolean("SlowLogger.params.mask.enable", true)) {
			int reserveLength = ConfigurationUtil.getInteger("SlowLogger.params.mask.reserve", 2);
			if (queryString == null || queryString.isEmpty())
				return queryString;
			StringBuilder sb = new StringBuilder();
			StringBuilder temp = new StringBuilder();
			char[] chars = queryString.toCharArray();
			for (char c : chars) {
				if (isDelimiter(c)) {
					sb.append(MaskUtil.maskString(temp.toString(), reserveLength)).append(c);
					temp = new StringBuilder();
				}else{
					temp.append(c);
				}
			}
			if (temp.length() > 0) {
				sb.append(MaskUtil.maskString(temp.toString(), reserveLength));
			}
			return sb.toString();
		} else {
			return queryString;
		}
	}
	private static boolean isDelimiter(char c) {
		char[] sp = { '?', '&', '=' };
		for (char c1 : sp) {
			if (c1 == c)
				return true;
		}
		return false;
	}

	/**
	 * Returns a new map in which both keys and first values are masked, with each value held as a
	 * one-element array.
	 */
	private static Map<String, String[]> maskParams(Map<String, String[]> params) {
		int reserveLength = ConfigurationUtil.getInteger("SlowLogger.params.mask.reserve", 2);
		Map<String, String[]> map = new HashMap<>(params.size());
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			String[] value = entry.getValue();
			String maskedKey = maskKey(MaskUtil.maskString(entry.getKey(), reserveLength), map);
			String maskedValue = (value[0] == null) ? null : MaskUtil.maskJsonString(value[0], reserveLength);
			map.put(maskedKey, new String[] { maskedValue });
		}
		return map;
	}

	/**
	 * When two original keys mask to the same string, the later one gets "*" appended, repeatedly
	 * if needed, until it is unique, so no entry overwrites another.
	 */
	private static String maskKey(String key, Map<String, String[]> map) {
		String maskedKey = key;
		if (map.get(key) != null)
			maskedKey = maskKey(key + "*", map);
		return maskedKey;
	}

	/**
	 * Absent init parameters leave the field defaults in place: tracing enabled and the
	 * KERPSESSIONID cookie name.
	 */
	@Override
	public void init(FilterConfig config) {
		String s = config.getInitParameter("enable");
		if (s != null) {
			this.enable = Boolean.parseBoolean(s);
		}
		s = config.getInitParameter("KERPSESSIONID_KEY");
		if (s != null) {
			this.KERPSESSIONID_KEY = s;
		}
	}
}
