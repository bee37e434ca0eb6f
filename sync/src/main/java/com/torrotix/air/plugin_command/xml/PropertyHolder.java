package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

import java.util.List;

/**
 * A descriptor part that the XML properties element fills, such as a step.
 */
public interface PropertyHolder {

    void addPluginProp(PluginCommandProperty property);

    List<PluginCommandProperty> getPluginProps();
}
