/*
 * Runs the registration handshake for this sync instance through browser redirects. GET sends an
 * unregistered caller to the /register page. The form POST stores a random state in the session,
 * then redirects to the external registration service with a callback URL pointing back here. The
 * callback checks the sync id and the state, stores the token, registrar and name through
 * CloudSocketComponent, and puts the registrar in the session as the logged-in user. Once the
 * instance is registered, every endpoint here only redirects to the root.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.ibm.cloud.torrotix.sync.cloud.CloudSocketComponent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.wink.json4j.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Path("/registration")
public class RegistrationResource {

    @Autowired
    private CloudSocketComponent socketService;

    /**
     * Base URL of the registration service; register appends "sync/register" to it.
     */
    @Value("${registrationUrl}")
    private String registrationUrl;

    @GET
    public Response registration() throws URISyntaxException {
        if (socketService.isRegistered()) {
            return responseToRedirectToIntegrations();
        }
        URI uri = UriBuilder.fromPath("/register").build();
        return Response.seeOther(uri).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/register")
    public Response register(@Context UriInfo uriInfo, @Context HttpServletRequest request,
            @FormParam("name") String name) throws URISyntaxException {
        if (socketService.isRegistered()) {
            return responseToRedirectToIntegrations();
        }
        // A blank or missing name sends the browser back to the form without starting
        // registration.
        if (StringUtils.isBlank(name)) {
            URI registerUrl = UriBuilder.fromPath("/register").build();
            return Response.seeOther(registerUrl).build();
        }

        String syncId = socketService.getSyncId();
        // The callback must come back to this session with this state, so that nobody else can
        // complete the registration with a token and registrar of their own.
        String state = UUID.randomUUID().toString();
        request.getSession().setAttribute("registrationState", state);
        // Built from the request's base URI, giving
        // <base>/registration/callback?syncId=…&name=…&state=…, so the service returns the caller
        // to this resource's callback method.
        URI callbackUrl = uriInfo.getBaseUriBuilder()
                .path("registration")
                .path("callback")
                .queryParam("syncId", syncId)
                .queryParam("name", name)
                .queryParam("state", state)
                .build();
        // The whole callback URL travels as the redirectUrl query parameter, and UriBuilder
        // encodes it.
        URI uri = UriBuilder.fromUri(registrationUrl)
                .path("sync")
                .path("register")
                .queryParam("syncId", syncId)
                .queryParam("redirectUrl", callbackUrl)
                .build();
        return Response.seeOther(uri).build();
    }

    @GET
    @Path("/callback")
    public Response callback(@Context HttpServletRequest request) throws Exception {
        if (socketService.isRegistered()) {
            return responseToRedirectToIntegrations();
        }

        String error = request.getParameter("error");
        String name = request.getParameter("name");
        String syncId = request.getParameter("syncId");
        String syncToken = request.getParameter("syncToken");
        String registrar = request.getParameter("registrar");

        // verify the one sought is the one returned
        if (!socketService.getSyncId().equals(syncId)) {
            throw new Exception("Invalid id returned from registration");
        }
        // getSession(false) creates no new session; a missing session, or a state different from
        // the one register stored, rejects the callback.
        HttpSession session = request.getSession(false);
        if (session == null || !StringUtils.equals(request.getParameter("state"),
                (String) session.getAttribute("registrationState"))) {
            throw new Exception("Registration was not started from this session");
        }
        // The matched state is removed, so the same callback URL can pass the state check only
        // once in this session.
        session.removeAttribute("registrationState");

        // A non-blank token means success. The registrar parameter is parsed as a JSON object, and
        // its "sub" field becomes the user name in both the stored registration and the session; a
        // blank token instead throws with the error parameter.
        if (StringUtils.isNotBlank(syncToken)) {
            JSONObject registrarJson = new JSONObject(registrar);
            String registrarName = registrarJson.optString("sub");
            socketService.setRegistration(syncToken, registrarName, name);
            request.getSession().setAttribute("user", registrarName);
            request.getSession().setAttribute("userInfo", registrar);
            return responseToRedirectToIntegrations();
        }

        throw new Exception("Error during registration: " + error);
    }

    /**
     * Every redirect in this resource is a 303 See Other.
     */
    private Response responseToRedirectToIntegrations() {
        URI uri = UriBuilder.fromPath("/").build();
        return Response.seeOther(uri).build();
    }
}
