/*
 * Serves connector plugins as JSON under /plugins and accepts uploaded plugin zips. Reads go
 * through the injected connector-plugin DAO: a GET by id returns one plugin, and a GET without id
 * builds a JSON array one plugin at a time. The multipart POST first copies the upload into a
 * temporary file, then hands that file to a new PluginLoader together with both DAOs and the
 * plugin repository directory. Import failures are reported in the response body, not as an HTTP
 * error status.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.PluginInitialization;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.plugin.loader.PluginLoader;
import com.ibm.cloud.torrotix.sync.resources.json.Association;
import com.ibm.cloud.torrotix.sync.resources.json.JsonSerializer;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipException;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/plugins")
@Produces(MediaType.APPLICATION_JSON)
@Component(value = "PluginsResource")
public class PluginsResource extends CSResource<Plugin> {
    public final static Logger log = LoggerFactory.getLogger(PluginsResource.class);

    @Inject
    private ConnectorPluginCloudDao dao;

    @Inject
    private IntegrationCloudDao integrationDao;

    @Inject
    private PluginInitialization pluginInitialization;

    /**
     * return specific plugin
     */
    @GET
    @Path("{id}")
    public String getPlugin(@PathParam("id") UUID id) {
        // The result of dao.get goes to the serializer as is, and this method makes no separate
        // check for an unknown id.
        Plugin plugin = dao.get(id);
        // Unlike getAll, this serializer is built with no associations.
        JsonSerializer serial = new JsonSerializer(null);
        return serial.toJson(plugin);
    }
    
    /**
     * return a list of all plugins
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getAll() throws Exception {
        List<ConnectorPlugin> plugins = dao.getAll();
        JsonArray result = new JsonArray();
        // Names the propDef field of UIFieldDefinition and the allowedValues field of PropDef as
        // associations for every plugin this serializer writes.
        JsonSerializer serial = new JsonSerializer(null,
                new Association(UIFieldDefinition.class, "propDef"),
                new Association(PropDef.class, "allowedValues"));
        // Each plugin's JSON string is parsed back into a Gson tree, so the array gets an object
        // element rather than a quoted string.
        JsonParser parser = new JsonParser();
        // A null list from the DAO yields the empty array "[]".
        if (plugins != null) {
            for (Plugin plugin : plugins) {
                result.add(parser.parse(serial.toJson(plugin)));
            }
        }
        return result.toString();
    }
    
    @POST
    @Path("import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importPlugin(@FormDataParam("file") InputStream uploadedInputStream) throws Exception {
        JSONObject jsonResult = new JSONObject();
        try {
            // to load a plugin file, we need a local temporary file to stage the plugin uploaded. however
            // this is a multi-part form, so there is no associated File, therefore we need to create
            // the temporary file and copy the content to it.
            File stagePluginFile = File.createTempFile("plugin-", ".zip");
            OutputStream out = new FileOutputStream(stagePluginFile);
            try {
                int read = 0;
                // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte
                // upload is written as 1024, 1024 and 452 bytes.
                byte[] bytes = new byte[1024];

                while ((read = uploadedInputStream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
            }
            finally {
                // Both streams are closed even when a read or write throws, and that exception
                // then reaches the catch blocks below.
                uploadedInputStream.close();
                out.close();
            }
            
            // The loader gets the file only after it has been fully written and closed.
            loadPlugin(stagePluginFile);
            
            jsonResult.put("status", "ok");
        }
        catch (ZipException zipEx) {
            // A ZipException is caught before the general handler, and its message is inserted
            // into a translated template about opening the zip.
            jsonResult.put("status", "failed");
            jsonResult.put("error", TranslateUtil.i18n("An exception occured while opening plug-in zip file ( %s )", 
                    zipEx.getMessage()));
            log.error("Error loading plug-in",zipEx);
        }

        catch (Exception e) {
            jsonResult.put("status", "failed");
            // With no message, the exception's toString, which starts with its class name, fills
            // the template; otherwise the message itself is passed to i18n as the text to
            // translate.
            if (e.getMessage() == null) {
                jsonResult.put("error", TranslateUtil.i18n("An exception ( %s ) occured while loading the plug-in ", 
                        e.toString()));
            } else {
                jsonResult.put("error", TranslateUtil.i18n(e.getMessage()));
            }
            
            log.error("Error loading plug-in",e);
        }
        
        // The JSON text sits inside a textarea so that the response is an HTML page, as the
        // TEXT_HTML media type declares.
        return "<html><body><textarea>" + jsonResult.toString() + "</textarea></body></html>"; 
    }
    
    private void loadPlugin(File pluginFile) throws Exception {
        // A new loader is built for each upload.
        PluginLoader loader = new PluginLoader(dao, integrationDao, pluginInitialization.getPluginRepoDir(), pluginFile);
        
        loader.loadPlugin();
    }

}
