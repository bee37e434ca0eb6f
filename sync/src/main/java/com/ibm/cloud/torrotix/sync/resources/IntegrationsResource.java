/*
 * REST endpoints under /integrations for listing plugin types; reading, creating, updating,
 * deleting and enabling integrations; describing plugin steps; resolving property options through
 * the plugin helper; and running an integration on demand. Integrations are read and written
 * through the integration DAO and plugins through the plugin DAO. Writes first apply the request
 * JSON to the entity and its property sheet, then persist, then schedule or unschedule, and answer
 * with JSON built by integrationToJson. Property sheets leave this class with secure values
 * masked, and integration JSON has the directional embedding characters removed.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.IntegrationService;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.PluginHelper;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.plugin.quartz.IntegrationRunner;
import com.ibm.cloud.torrotix.sync.resources.json.Association;
import com.ibm.cloud.torrotix.sync.resources.json.JsonSerializer;
import com.ibm.cloud.torrotix.sync.resources.json.Updater;
import com.torrotix.air.property.prop_def.PropDef;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/integrations")
@Component("IntegrationsResource")
public class IntegrationsResource extends CSResource<Integration> {
    public static final Logger log = LoggerFactory.getLogger(IntegrationsResource.class);

    private IntegrationCloudDao dao;

    private ConnectorPluginCloudDao pluginDao;
    
    private PluginHelper pluginHelper;
    
    private IntegrationService service;

    /**
     * The four collaborators come through constructor injection and are kept for the lifetime of
     * the resource.
     */
    @Inject
    public IntegrationsResource(
        ConnectorPluginCloudDao pluginDao,
        PluginHelper pluginHelper,
        IntegrationCloudDao dao,
        IntegrationService service) {
        
        this.pluginDao = pluginDao;
        this.pluginHelper = pluginHelper;
        this.dao = dao;
        this.service = service;
    }

    /* ************************************************************************
     * Plugins
     **************************************************************************/

    /**
     * This API is used to fetch all deployed plugin types, each in its
     * newest version.
     * 
     * @return The set as JSON.
     */
    @GET
    @Path("/type")
    @Produces(MediaType.APPLICATION_JSON)
    public String getPluginTypes() {
        JsonArray result = new JsonArray();

        // A null list from the DAO gives an empty JSON array rather than an error.
        List<ConnectorPlugin> plugins = this.pluginDao.getAll(); 
        if (plugins != null) {
            Map<String, JsonObject> pluginObjMap = new HashMap<String, JsonObject>();
            
            // Keeps one entry per pluginId, replacing it only with a strictly higher version; for
            // versions 2, 5 and 3 of one plugin in that order the map ends with the entry for 5,
            // and two equal versions keep the first one seen.
            for (Plugin plugin : plugins) {
                if (pluginObjMap.containsKey(plugin.getPluginId())) {
                    JsonObject currentPlugin = pluginObjMap.get(plugin.getPluginId());
                    // The version is read back from the stored JSON object rather than kept
                    // separately, so serializePluginType must always write the version property.
                    Long ver = currentPlugin.get("version").getAsLong();
                    if (plugin.getPluginVersion() > ver) {
                        pluginObjMap.put(plugin.getPluginId(), serializePluginType(plugin));
                    }
                }
                else {
                    pluginObjMap.put(plugin.getPluginId(), serializePluginType(plugin));
                }
            }
            
            // HashMap key order is unspecified, so the order of the array is not stable between
            // calls.
            for (String pluginId : pluginObjMap.keySet()) {
                result.add(pluginObjMap.get(pluginId));
            }
        }

        return result.toString();
    }
    
    /**
     * value carries the plugin id shared by all versions, while plugin carries the id of this
     * specific stored version; properties starts out empty.
     */
    private JsonObject serializePluginType(Plugin plugin) {
        JsonObject pluginObject = new JsonObject();
        pluginObject.addProperty("name", plugin.getName());
        pluginObject.addProperty("value", plugin.getPluginId());
        pluginObject.addProperty("version", plugin.getPluginVersion());
        pluginObject.addProperty("plugin", plugin.getId().toString());
        pluginObject.add("properties", new JsonObject());
        return pluginObject;
    }

    /* ************************************************************************
     * Integrations
     **************************************************************************/
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getAll() throws Exception {
        List<Integration> integrations = dao.getAll();
        JsonArray result = new JsonArray();
        // Same serializer setup as integrationToJson, but here the property sheet stays under the
        // propSheet key and its flat propSheet/name members instead of being moved to properties.
        JsonSerializer serial = new JsonSerializer(null, new Association(Integration.class, "plugin"));
        JsonParser parser = new JsonParser();

        if (integrations != null) {
            for (Integration integration : integrations) {
                JsonObject jo = parser.parse(serial.toJson(integration)).getAsJsonObject();
                addPropSheetToJson(integration, jo);
                result.add(jo);
            }
        }

        // The embedding characters are removed from the whole serialized text, including names and
        // property values.
        return stripBidi(result.toString());
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("id") String id) throws Exception {
        // A malformed id makes UUID.fromString throw IllegalArgumentException; an id with no
        // stored integration gives 404.
        Integration model = dao.get(UUID.fromString(id));
        if (model == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(integrationToJson(model)).build();
    }

    /**
     * Serializes the integration, then adds its property sheet with secure values shown as ****,
     * both as a nested object and as flat propSheet/name members. The nested object is moved to
     * properties, the key updatePropSheetFromJson falls back to, while the flat members stay, so
     * this output can be sent back as an update body.
     */
    private String integrationToJson(Integration integration) {
        JsonSerializer serial = new JsonSerializer(null, new Association(Integration.class, "plugin"));
        JsonParser parser = new JsonParser();
        JsonObject jo = parser.parse(serial.toJson(integration)).getAsJsonObject();
        addPropSheetToJson(integration, jo);
        jo.add("properties", jo.get("propSheet"));
        jo.remove("propSheet");
        return stripBidi(jo.toString());
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@PathParam("id") String id) throws Exception {
    	// The entity is deleted before it is unscheduled; the response is 204 with no body.
    	Integration integration = dao.get(UUID.fromString(id));
        dao.delete(integration);
        service.unschedule(integration);
        return Response.noContent().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createIntegration(String json) {
        // getAsJsonObject throws if the body is valid JSON but not an object.
        JsonObject jsonObj = new JsonParser().parse(json).getAsJsonObject();

        Integration integration = new Integration();
        // The JSON goes through Updater first, then its propSheet/ members or properties object
        // are written to the property sheet with updating false, and only then is the entity
        // created, so the stored row already holds both.
        new Updater(pluginDao).update(integration, jsonObj);
        updatePropSheetAndIntegrationProviderFromJson(integration, jsonObj, false);
        dao.create(integration);
        
        // A scheduling failure is only logged. The integration stays created and 201 is still
        // returned. A disabled integration is not scheduled, as on update.
        try {
            if (!integration.isDisabled()) {
                service.schedule(integration);
            }
        }
        catch (Exception e) {
            log.error("Error scheduling integration " + integration.toString(), e);
        }

        // The Location header is built from the id the integration holds after dao.create, relative
        // to the API's base URI.
        URI uri = UriBuilder.fromPath("integrations").path("/{id}").build(integration.getId());
        // Built after scheduling, with secure properties shown as ****.
        String entity = integrationToJson(integration);

        return Response.created(uri).entity(entity).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateIntegration(@PathParam("id") String id, String json) {
    	// The stored entity is loaded and the request JSON applied over it with updating true;
    	// property sheet entries not named in the body keep their values, and sending **** for a
    	// secure property keeps the stored secret.
    	Integration integration = dao.get(UUID.fromString(id));
        JsonObject jsonObj = new JsonParser().parse(json).getAsJsonObject();
        new Updater(pluginDao).update(integration, jsonObj);
        updatePropSheetAndIntegrationProviderFromJson(integration, jsonObj, true);
        dao.update(integration);
        
        // As on create, scheduling errors are only logged and 200 is still returned; an
        // integration that is disabled is neither scheduled nor unscheduled here.
        try {
            if (!integration.isDisabled()) {
                service.schedule(integration);
            }
        }
        catch (Exception e) {
            log.error("Error scheduling integration " + integration.toString(), e);
        }

        String entity = integrationToJson(integration);
        return Response.status(Response.Status.OK).entity(entity).build();
    }
    
    /**
     * Handles both directions: disable true unschedules, false schedules. The disabled flag is
     * saved only after the scheduler call succeeds, so a failure answers 500 and leaves the stored
     * flag unchanged.
     */
    @POST
    @Path("{id}/disable")
    public Response enableIntegration(
        @PathParam("id") String id,
        @FormParam("disable") boolean disable) {
        
        Integration integration = dao.get(UUID.fromString(id));
        try {
            if (disable) {
                log.info("Disabling schedule for integration: " + integration.getName());
                service.unschedule(integration);
            }
            else {
                log.info("Enabling schedule for integration: " + integration.getName());
                service.schedule(integration);
            }
        }
        catch (Exception e) {
            log.error("Error scheduling integration " + integration.toString(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error enabling/disabling the integration").build();
        }
        
        integration.setDisabled(disable);
        dao.update(integration);
        return Response.status(Response.Status.OK).build();
    }

    /* ************************************************************************
     * Plugin Versions
     **************************************************************************/

    /**
     * This API is used to fetch the plugin with the given id, including the
     * fields of its default displayable step.
     * 
     * @return A JSON array holding the plugin.
     */
    @GET
    @Path("{id}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public String getPlugin(@PathParam("id") String id) {
        JsonArray result = new JsonArray();
        try {
            // The plugin is wrapped in a one-element list, so the result array holds at most one
            // object.
            Plugin p = pluginDao.get(UUID.fromString(id));
            List<Plugin> plugins = new ArrayList<Plugin>();
            plugins.add(p);
            JsonParser parser = new JsonParser();

            for (Plugin plugin : plugins) {
                JsonObject pluginObject = new JsonObject();
                // The serializer is configured with associations for propDef on each field and
                // allowedValues on each PropDef.
                JsonSerializer serial = new JsonSerializer(null, 
                    new Association(UIFieldDefinition.class, "propDef"),
                    new Association(PropDef.class, "allowedValues"));
                // Fields come from the default displayable step, in the sorted set's order.
                SortedSet<UIFieldDefinition> fields = 
                    plugin.getDefaultDisplayableStep().getUICommandDefinition().getFields();
                JsonArray uiFieldDefArr = new JsonArray();
                for (UIFieldDefinition field : fields) {
                    uiFieldDefArr.add(parser.parse(serial.toJson(field)));
                }

                pluginObject.addProperty("name", plugin.getName());
                pluginObject.addProperty("version", plugin.getPluginVersion());
                pluginObject.addProperty("plugin", plugin.getId().toString());
                pluginObject.add("properties", new JsonObject());
                pluginObject.addProperty("description",  plugin.getDescription());
                pluginObject.add("pluginProperties", uiFieldDefArr);
                result.add(pluginObject);
            }
        }
        catch(Exception e) {
            // Any failure, including a malformed id or an unknown plugin, is logged and answered
            // with an empty array instead of an error status.
            log.error("Error processing plug-ins", e);
        }

        return result.toString();
    }

    @GET
    @Path("{versionId}/steps")
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllStepsForVersion(@PathParam("versionId") String id) {
        JsonArray result = new JsonArray();
        JsonParser parser = new JsonParser();

        // Unlike getPlugin, errors here are not caught, so a malformed or unknown id surfaces as
        // an exception from the endpoint.
        Plugin p = pluginDao.get(UUID.fromString(id));
        SortedSet<Command> commands = p.getCommands();
        for (Command command : commands) {
            // Only displayed commands are listed, in the order of the sorted command set, each
            // with its name and its UI fields serialized as in getPlugin.
            if (command.isDisplayed()) {
                JsonSerializer serial = new JsonSerializer(null, 
                    new Association(UIFieldDefinition.class, "propDef"),
                    new Association(PropDef.class, "allowedValues"));
                SortedSet<UIFieldDefinition> fields = 
                    command.getUICommandDefinition().getFields();
                JsonArray uiFieldDefArr = new JsonArray();
                for (UIFieldDefinition field : fields) {
                    uiFieldDefArr.add(parser.parse(serial.toJson(field)));
                }

                JsonObject commandJson = new JsonObject();
                commandJson.addProperty("name", command.getName());
                commandJson.add("pluginProperties", uiFieldDefArr);
                result.add(commandJson);
            }
        }

        return result.toString();
    }

    /**
     * Resolves options for <var>propDefName</var> of the plug-in
     * <var>pluginId</var>. Compared to
     * {@link #resolvePropertyValues(String, String, String, String, String, String, HttpServletResponse, UriInfo, HttpHeaders)},
     * which resolves for a provider, this variant resolves for transient or
     * standalone steps.
     *
     * @param range the Range header, passed on to the plug-in helper
     * @param labelFilter a filter on values or labels, passed on to the
     *      plug-in helper
     */
    @GET
    @Path("{pluginId}/{commandName}/resolveValues/{propDefName}/")
    @Produces(MediaType.APPLICATION_JSON)
    public String resolveTransientPropertyValues(
        @PathParam("propDefName") String propDefName, 
        @PathParam("pluginId") String pluginId, 
        @PathParam("commandName") String commandName,
        @QueryParam("label") String labelFilter,
        @HeaderParam("Range") String range,
        @Context HttpServletResponse response,
        @Context UriInfo allQueryParams,
        @Context HttpHeaders allHeaderParams) {
        JsonArray result = new JsonArray();
        
        // Transient steps have no integration, so the helper receives a null provider.
        Integration provider = null;
        
        Plugin plugin = pluginDao.get(UUID.fromString(pluginId));
        try {
            result = pluginHelper.resolveExternalPropertiesValues(provider, propDefName, plugin, commandName, labelFilter,
                range, response, allQueryParams, allHeaderParams);
        }
        catch (Exception e) {
            log.error("Error evaluating plug-in property '"+propDefName+"' for plug-in '"+plugin.getName()+"' with command '"+commandName+"'", e);
            // Failures are logged with full details and rethrown as WebApplicationException, which
            // answers with a server error carrying only a short message.
            throw new WebApplicationException("Error evaluating plug-in property '"+propDefName+"'");
        }
        
        return result.toString();
    }

    /**
     * Resolves options for <var>propDefName</var> of the provider
     * <var>integrationId</var>.
     *
     * @param range the Range header, passed on to the plug-in helper
     * @param labelFilter a filter on values or labels, passed on to the
     *      plug-in helper
     */
    @GET
    @Path("{integrationId}/{pluginId}/{commandName}/resolveValues/{propDefName}/")
    @Produces(MediaType.APPLICATION_JSON)
    public String resolvePropertyValues(
        @PathParam("propDefName") String propDefName, 
        @PathParam("integrationId") String integrationId,
        @PathParam("pluginId") String pluginId, 
        @PathParam("commandName") String commandName,
        @QueryParam("label") String labelFilter,
        @HeaderParam("Range") String range,
        @Context HttpServletResponse response,
        @Context UriInfo allQueryParams,
        @Context HttpHeaders allHeaderParams) {
        JsonArray result = new JsonArray();
        
        // Both the integration and the plugin are looked up, and the integration is passed to the
        // helper as the provider argument.
        Integration provider = dao.get(UUID.fromString(integrationId));
        Plugin plugin = pluginDao.get(UUID.fromString(pluginId));

        try {
            result = pluginHelper.resolveExternalPropertiesValues(provider, propDefName, plugin, commandName, labelFilter,
                range, response, allQueryParams, allHeaderParams);
        }
        catch (Exception e) {
            log.error("Error evaluating integration property '"+propDefName+"' for plug-in '"+plugin.getName()+"' with command '"+commandName+"' for integration '"+integrationId, e);
            throw new WebApplicationException("Error evaluating integration property '"+propDefName+"'");
        }
        
        return result.toString();
    }

    /* ************************************************************************
     * Job Schedule
     **************************************************************************/
    
    @POST
    @Path("execute")
    public Response runIntegration(@FormParam("integrationProviderId") String integrationProviderId) throws Exception  {
        JsonObject result = null;
        UUID uuid = UUID.fromString(integrationProviderId);
        Integration provider = dao.get(uuid);
        // Returns 404 when no integration has this id; a malformed id throws from UUID.fromString.
        if(provider == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        else {
            // run() is called directly on the request thread, so the response waits for the
            // integration to finish and then carries the runner's job result.
            IntegrationRunner job = new IntegrationRunner(dao, uuid, pluginHelper);
            job.run();
            result = job.getJobResult();
        }
        
        return Response.ok().entity(result).build();
    }
}
