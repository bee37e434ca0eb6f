/*
 * Servlet filter that decides, for each HTTP request, whether it passes, is redirected or is
 * rejected. Static assets and a few fixed pages always pass, and registration API calls pass even
 * before registration. Everything else is redirected to /register until CloudSocketComponent
 * reports the instance as registered. After that, /api/login passes, and other requests pass with
 * a matching CloudSyncToken Authorization header, with a session "user" attribute, or when the dev
 * profile is active.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.ibm.cloud.torrotix.sync.cloud.CloudSocketComponent;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class SecurityFilter implements Filter {
    /**
     * True when "dev" is among the active Spring profiles; it lifts only the session-user
     * requirement, not the token comparison.
     */
    private final boolean isDev;
    private final CloudSocketComponent socketService;

    @Inject
    public SecurityFilter(Environment environment, CloudSocketComponent socketService) {
        boolean foundDev = false;
        for (String activeProfile : environment.getActiveProfiles()) {
            if ("dev".equals(activeProfile)) {
                foundDev = true;
                break;
            }
        }
        this.isDev = foundDev;
        this.socketService = socketService;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Non-HTTP requests are refused with a ServletException instead of being passed on.
        if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
            doHttpFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
        } else {
            throw new ServletException("Expecting HTTP requests");
        }
    }

    void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // getRequestURI returns the full path, including any context path, so the exact matches
        // below compare against that full path.
        String pathInfo = request.getRequestURI();

        // Need to exclude certain HTML content
        if ((pathInfo.equals("/api/status")) ||
                (pathInfo.equals("/favicon.ico")) ||
                (pathInfo.equals("/login")) ||
                (pathInfo.equals("/register")) ||
                (pathInfo.startsWith("/css/")) ||
                (pathInfo.startsWith("/images/")) ||
                (pathInfo.startsWith("/js/")) ||
                (pathInfo.startsWith("/lib/"))) {
            chain.doFilter(request, response);
            return;
        }

        // the callback is a special case, it handles login itself
        if (pathInfo.startsWith("/api/registration")) {
            // registration api calls needs to go through while not registered
            chain.doFilter(request, response);
            return;
        }

        // Unregistered instances redirect every remaining request, API calls included, to
        // /register.
        if (!socketService.isRegistered()) {
            URI uri = UriBuilder.fromPath("/register").build();
            response.sendRedirect(uri.toString());
            return;
        }

        // this needs to go through while not logged in
        if (pathInfo.startsWith("/api/login")) {
            chain.doFilter(request, response);
            return;
        }

        String authHeader = request.getHeader("Authorization");
        // getSession() creates a session if the request has none.
        HttpSession session = request.getSession();

        // A header starting with "CloudSyncToken " must equal that prefix plus the stored token;
        // for token abc only "CloudSyncToken abc" passes, and any other value gets 401 without
        // falling back to the session check.
        if (socketService.isRegistered() && StringUtils.isNotBlank(authHeader) && authHeader.startsWith("CloudSyncToken ")) {
            String expectedHeader = "CloudSyncToken " + socketService.getSyncToken();
            if (expectedHeader.equals(authHeader)) {
                chain.doFilter(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else if (!isDev && session.getAttribute("user") == null) {
            // API paths get 401 plus a location header naming /login instead of a redirect; other
            // paths are redirected to /login.
            if (pathInfo.startsWith("/api/")) {
                response.addHeader("location", "/login");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                URI uri = UriBuilder.fromPath("/login").build();
                response.sendRedirect(uri.toString());
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Has nothing to set up, because all state comes from the constructor.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }
}
