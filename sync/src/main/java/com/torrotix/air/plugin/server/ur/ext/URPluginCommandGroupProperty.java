/*
 * Holds the plain string settings and UI type of one property group, which URCommandExtension
 * collects through addGroupProperty. Every value comes in through the constructor and can be
 * replaced later by its setter; nothing is validated or checked for null.
 */
package com.torrotix.air.plugin.server.ur.ext;

public class URPluginCommandGroupProperty {
    private String name;
    private String description;
    /**
     * Can only be mappingBox or null, since the enum has one constant.
     */
    private URPropertyGroupUIPropertyType type;
    private String title;
    private String prerequisites;
    protected String unless;
    protected String options;

    /**
     * Arguments arrive in the order name, title, description, prerequisites, unless, options,
     * type, which differs from the field order; swapping two adjacent strings still compiles
     * without error.
     */
    public URPluginCommandGroupProperty(String name, String title, String description,
            String prerequisites, String unless, String options,
            URPropertyGroupUIPropertyType type) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.title = title;
        this.prerequisites = prerequisites;
        this.unless = unless;
        this.options = options;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public URPropertyGroupUIPropertyType getType() {
        return this.type;
    }

    public void setType(URPropertyGroupUIPropertyType type) {
        this.type = type;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrerequisites() {
        return this.prerequisites;
    }

    public void setPrerequisites(String prerequisites) {
        this.prerequisites = prerequisites;
    }

    public String getUnless() {
        return this.unless;
    }

    public void setUnless(String unless) {
        this.unless = unless;
    }

    public String getOptions() {
        return this.options;
    }

    public void setOptions(String options) {
        this.options = options;
    }
}
