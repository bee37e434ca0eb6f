/*
 * Describes one field or group on a command's UI form, linked to a property definition, with
 * title, type, widget, prerequisite, unless and option strings stored as given. Fields form a tree
 * through parent and children, and the sets holding them sort by order first, then by the
 * inherited comparison.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.models.Described;
import com.torrotix.air.property.prop_def.PropDef;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

public class UIFieldDefinition extends Described implements Comparable<UIFieldDefinition>{
    public enum UIFieldType {
        FIELD,
        GROUP
    }
    
    private String title = null;
    private Integer order;
    private String type = null;
    private String widget = null;
    
    @ManyToOne
    private PropDef propDef;
    private String prerequisites;
    private String unless;
    private String options;
    @ManyToOne
    private UIFieldDefinition parent;
    @ManyToOne    
    private UICommandDefinition uiCommandDefinition;

    /**
     * Kept sorted by compareTo, so each child needs a non-null order before it is added.
     */
    @OneToMany(mappedBy="parent")
    private SortedSet<UIFieldDefinition> children = new TreeSet<>();
    
    public UIFieldDefinition(){
        
    }
    
    public UIFieldDefinition(UICommandDefinition uiCommandDefinition) {
        this.uiCommandDefinition = uiCommandDefinition;
    }
    
    public PropDef getPropDef() {
        return propDef;
    }

    public void setPropDef(PropDef propDef) {
        this.propDef = propDef;
    }

    public String getPrerequisites() {
        return prerequisites;
    }

    public void setPrerequisites(String prerequisites) {
        this.prerequisites = prerequisites;
    }

    public String getUnless() {
        return unless;
    }

    public void setUnless(String unless) {
        this.unless = unless;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }
    
    public UIFieldDefinition getParent() {
        return parent;
    }
    
    public void setParent(UIFieldDefinition parent) {
        this.parent = parent;
    }

    /**
     * Keeps the passed set itself rather than a copy, so later changes to that set show up here.
     */
    public void setChildren(SortedSet<UIFieldDefinition> children) {
        this.children = children;
    }

    public UICommandDefinition getUiCommandDefinition() {
        return uiCommandDefinition;
    }

    public void setUiCommandDefinition(UICommandDefinition uiCommandDefinition) {
        this.uiCommandDefinition = uiCommandDefinition;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }
    
    /**
     * Adds only to this side of the tree; the child's parent is set separately through setParent.
     * A child that compares equal to one already present is not added.
     */
    public void addChild(UIFieldDefinition child) {
        if (!this.children.contains(child)) {
            this.children.add(child);
        }
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A read-only view, so children added later through addChild still show through it.
     */
    public SortedSet<UIFieldDefinition> getChildren() {
        return Collections.unmodifiableSortedSet(children);
    }

    /**
     * Sorts by order, then by the inherited comparison. Example: orders 1 and 3 give a negative
     * result, putting the first field ahead; two fields both at order 2 fall back to the inherited
     * comparison. A null order on either side throws NullPointerException.
     */
    @Override
    public int compareTo(UIFieldDefinition other) {
        int comp = getOrder().compareTo(other.getOrder());
        if (comp == 0) {
            comp = super.compareTo(other);
        }
        
        return comp;
    }
}
