/*
 * Holds the UI form for one command: a name taken from the Command, a property sheet, an optional
 * sub tag, and a sorted set of field definitions that callers fill through addUIFieldDefinition
 * and read back as a read-only view or by name.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.models.Described;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

public class UICommandDefinition extends Described implements Comparable<UICommandDefinition> {
    private String subTag = null;
    
    @ManyToOne
    private PropSheetDef propSheetDef = new PropSheetDef();
    
    @OneToOne
    private Command command;
    
    @OneToMany(mappedBy="uiCommandDefinition")
    private SortedSet<UIFieldDefinition> fields = new TreeSet<>();
    
    public UICommandDefinition() {}
    
    /**
     * Copies the command's name into the inherited name, so the command must not be null.
     */
    public UICommandDefinition(Command command) {
        super();
        
        name = command.getName();
        this.command = command;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }
    
    public String getSubTag() {
        return subTag;
    }

    /**
     * The TreeSet tests membership with compareTo, so a field that compares equal to one already
     * held is dropped, even if it is a different object.
     */
    public void addUIFieldDefinition(UIFieldDefinition field) {
        if (!this.fields.contains(field)) {
            this.fields.add(field);
        }
    }
    
    public SortedSet<UIFieldDefinition> getFields() {
        return Collections.unmodifiableSortedSet(fields);
    }
    
    /**
     * Scans in sorted order and returns the first name match, or null if none; a null name throws.
     */
    public UIFieldDefinition getFieldByName(String name) {
        for(UIFieldDefinition uiFieldDef: getFields()) {
            if (name.equals(uiFieldDef.getName())) {
                return uiFieldDef;
            }
        }
        return null;
    }

    @Override
    public int compareTo(UICommandDefinition o) {
        return super.compareTo(o);
    }
    
    
}
