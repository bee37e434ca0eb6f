/*
 * Handles login by redirecting to an external registration service and accepting its callback.
 * Both endpoints first check that the socket component is registered and otherwise redirect to
 * /register. The callback verifies the returned access token, then stores the user and the
 * verification result in the HTTP session if that user is allowed.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.ibm.cloud.torrotix.sync.cloud.CloudSocketComponent;
import com.ibm.cloud.torrotix.sync.util.UsersUtil;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.wink.json4j.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Path("/login")
public class LoginResource {

    public static final Logger log = LoggerFactory.getLogger(LoginResource.class);

    @Autowired
    private CloudSocketComponent socketService;

    @Value("${registrationUrl}")
    private String registrationUrl;

    @Autowired
    private LoginVerification loginVerification;

    @GET
    public Response login(@Context UriInfo uriInfo) throws URISyntaxException {
        if (socketService.isRegistered()) {
            // The callback URL is built from this application's base URI, so a base of /api/ gives
            // /api/login/callback, and it is passed to the registration service as redirectUrl.
            URI callbackUrl = uriInfo.getBaseUriBuilder().path("login").path("callback").build();
            URI uri = UriBuilder.fromUri(registrationUrl).path("auth").path("login").queryParam("redirectUrl", callbackUrl)
                    .build();
            // seeOther answers with 303, so the browser follows with a GET.
            return Response.seeOther(uri).build();
        }
        else {
            URI uri = UriBuilder.fromPath("/register").build();
            return Response.seeOther(uri).build();
        }
    }

    @GET
    @Path("/callback")
    public Response callback(@Context HttpServletRequest request) throws Exception {    	
        if (socketService.isRegistered()) {
            String accessToken = request.getParameter("accessToken");
            // A missing or blank token restarts the login flow rather than failing.
            if (StringUtils.isBlank(accessToken)) {
                URI uri = UriBuilder.fromPath("/login").build();
                return Response.seeOther(uri).build();
            }
            JSONObject json = loginVerification.verify(accessToken);
            // The sub member of the verification result is taken as the user name and checked with
            // UsersUtil.
            String user = json.getString("sub");
            if (UsersUtil.isUserAllowed(user)) {
                log.info(user + " logged in.");
                // The session keeps the user name and the full verification result as a JSON
                // string.
                request.getSession().setAttribute("user", user);
                request.getSession().setAttribute("userInfo", json.toString());
                URI uri = UriBuilder.fromPath("/").build();
                return Response.seeOther(uri).build();
            }
            else {
                log.warn(user + " logged in but is not an allowed user.");
                // A verified user who is not allowed gets 403, and nothing is stored in the
                // session.
                throw new WebApplicationException("Not allowed", 403);
            }
        }
        else {
            URI uri = UriBuilder.fromPath("/register").build();
            return Response.seeOther(uri).build();
        }
    }

}
