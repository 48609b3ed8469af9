package com.torrotix.commons.web.util;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test helper: an embedded Jetty on a free loopback port whose one servlet runs the body on each
 * GET, in the request's thread, and hands its result back to the caller of get.
 */
public class ServletRunner extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public interface Body {
        Object run(HttpServletRequest request) throws Exception;
    }

    private final transient Body body;
    private final transient Server server =
        new Server(new InetSocketAddress("127.0.0.1", 0));
    private volatile Object result;
    private String sessionCookie;

    public ServletRunner(Body body) throws Exception {
        this.body = body;
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(this), "/");
        server.setHandler(context);
        server.start();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            result = body.run(request);
        }
        catch (Throwable t) {
            result = t;
        }
    }

    /**
     * Sends a GET in the session of the earlier calls, with the given cookie (name=value) if any.
     */
    public Object get(String cookie) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection =
            (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        String cookies = sessionCookie == null ? cookie : cookie == null ? sessionCookie : sessionCookie + "; " + cookie;
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        connection.getResponseCode();
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            sessionCookie = setCookie.split(";")[0];
        }
        connection.disconnect();
        if (result instanceof Throwable) {
            throw new Exception((Throwable) result);
        }
        return result;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
