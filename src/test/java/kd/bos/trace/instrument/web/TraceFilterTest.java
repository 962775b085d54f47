/*
 * Starts an embedded Jetty server on a free port with the project's web.xml at the root and a
 * second context under /app, fronted by a handler that fills ThreadTruck from request headers,
 * then drives TraceFilter with real HTTP calls. Tests cover the traceId response header, masked
 * query strings and cookies in span tags and slow logs, thread statistics in the slow log, the
 * metrics endpoint, skipped static paths, a disabled filter and the virtual span for microservice
 * requests. The slow threshold property is cleared after each test.
 */
package kd.bos.trace.instrument.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.TestSupport;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.MemSpanTrace;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TraceFilter in Jetty with the project's web.xml; a handler in front plays the request layer
 * that puts "rcinfo" and "isMserviceRequset" into ThreadTruck.
 */
public class TraceFilterTest {

    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        // a second context: the filter off under /off, on under /on, and a servlet that closes a mem span
        ServletContextHandler app = new ServletContextHandler();
        app.setContextPath("/app");
        // The same filter is mapped twice, with enable set to false under /off and with defaults
        // under /on, so both cases are reachable in one context.
        app.addFilter(TraceFilter.class, "/off/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("enable", "false");
        app.addFilter(TraceFilter.class, "/on/*", EnumSet.of(DispatcherType.REQUEST));
        app.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                // Closing a mem span inside the request gives the slow log a jdbc entry with count
                // 1.
                MemSpanTrace.create("jdbc", "query").close();
            }
        }), "/*");
        HandlerWrapper requestLayer = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                String userName = request.getHeader("userName");
                // rcinfo is set only when a userName header is sent and is null otherwise, so a
                // value from an earlier request on a reused thread does not carry over.
                ThreadTruck.put("rcinfo", userName == null ? null : Collections.singletonMap("userName", userName));
                // The mservice header value, or null when absent, marks the request as coming from
                // the microservice platform.
                ThreadTruck.put("isMserviceRequset", request.getHeader("mservice"));
                super.handle(target, baseRequest, request, response);
            }
        };
        // The collection picks a context by path: /app/... goes to the servlet context, everything
        // else to the web app built from src/main/webapp.
        requestLayer.setHandler(new ContextHandlerCollection(app, new WebAppContext("src/main/webapp", "/")));
        server.setHandler(requestLayer);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @After
    public void tearDown() {
        System.clearProperty("trace.slow.time.WebRequest");
    }

    private static HttpURLConnection get(String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
        // Headers come as name-value pairs, e.g. get(path, "traceId", "1a2b") sets traceId to
        // 1a2b; an odd count fails on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Asking for the response code sends the request and waits for the response before the
        // caller reads headers or body.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void slowRequestIsTracedLoggedMaskedAndCounted() throws Exception {
        // A threshold of -1 makes every request slow, so this one reaches the slow log.
        System.setProperty("trace.slow.time.WebRequest", "-1");
        double before = TestSupport.total("b_slow_logger_web_total");
        String log = TestSupport.log(() -> assertEquals("1a2b", get("/orders?appId=a1&password=secret123",
                "traceId", "1a2b", "userName", "alice", "Cookie", "JSESSIONID=abcdef").getHeaderField("traceId")));
        assertTrue(log, log.contains("traceId=1a2b, type=WebRequest, name=http://"));
        // Each masked part keeps its first two characters and stars the rest, e.g. password (8)
        // becomes pa****** and secret123 (9) becomes se*******, while a1 stays as is; the cookie
        // name stays and only its value is masked.
        assertTrue(log, log.contains("tags={appId=a1, userName=alice, queryString=ap***=a1&pa******=se*******, cookies=JSESSIONID=ab****, parameter="));
        assertTrue(log, log.contains("SlowLogger-WEB: web request cost "));
        assertTrue(log, log.contains("the queryString is:\r\n    ap***=a1&pa******=se*******"));
        assertTrue(log, log.contains("the params is:\r\n    {ap***=a1, pa******=se*******}"));
        try (InputStream metrics = get("/metrics").getInputStream(); Scanner scanner = new Scanner(metrics, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so the full metrics text is read
            // at once and must show the slow counter raised by exactly one.
            String text = scanner.useDelimiter("\\A").next();
            assertTrue(text, text.contains("b_slow_logger_web_total{") && text.contains("} " + (before + 1)));
        }
    }

    @Test
    public void slowLogCarriesThreadStatistics() throws Exception {
        System.setProperty("trace.slow.time.WebRequest", "-1");
        String log = TestSupport.log(() -> get("/app/on/orders"));
        // The jdbc line comes from the mem span the servlet closed during the request.
        assertTrue(log, log.contains("the statics is:\r\njdbc: count=1, cost="));
    }

    @Test
    public void clientIdIsKeptOnlyWhenHex() throws Exception {
        // A client traceId that isn't hex is replaced by a new one of 1 to 16 lowercase hex
        // digits.
        String traceId = get("/orders", "traceId", "not-hex").getHeaderField("traceId");
        assertTrue(traceId, traceId.matches("[0-9a-f]{1,16}"));
        assertFalse("not-hex".equals(traceId));
    }

    @Test
    public void staticPathsAndDisabledFilterAreNotTraced() throws Exception {
        String log = TestSupport.log(() -> {
            // A .js path at the root and the /off mapping get no traceId header and log no span,
            // while .js under /kdctlres is still traced.
            assertNull(get("/app.js").getHeaderField("traceId"));
            assertNull(get("/app/off/orders").getHeaderField("traceId"));
        });
        assertFalse(log, log.contains("trace span"));
        assertTrue(get("/kdctlres/plugin.js").getHeaderField("traceId") != null);
    }

    @Test
    public void microservicePlatformRequestGetsVirtualSpanWithWebTags() throws Exception {
        // With the mservice header the filter opens a VirtualMserviceRequst span whose tags carry
        // a client starting virtual-mservice@ and destAppId userClientAppId.
        String log = TestSupport.log(() -> get("/orders", "mservice", "true"));
        assertTrue(log, log.contains("type=VirtualMserviceRequst"));
        assertTrue(log, log.contains("client=virtual-mservice@"));
        assertTrue(log, log.contains("destAppId=userClientAppId"));
    }
}
