package com.ibm.cloud.torrotix.sync.resources;

import com.ibm.cloud.torrotix.sync.cloud.CloudSocketComponent;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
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
    public Response register(@Context UriInfo uriInfo, @FormParam("name") String name) throws URISyntaxException {
        if (socketService.isRegistered()) {
            return responseToRedirectToIntegrations();
        }
        if (StringUtils.isBlank(name)) {
            URI registerUrl = uriInfo.getBaseUriBuilder().path("register").build();
            return Response.seeOther(registerUrl).build();
        }

        String syncId = socketService.getSyncId();
        URI callbackUrl = uriInfo.getBaseUriBuilder()
                .path("registration")
                .path("callback")
                .queryParam("syncId", syncId)
                .queryParam("name", name)
                .build();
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

    private Response responseToRedirectToIntegrations() {
        URI uri = UriBuilder.fromPath("/").build();
        return Response.seeOther(uri).build();
    }
}
