package com.torrotix.air.plugin.server.ext;

/**
 * Widget types of a step property, spelled as in the type attribute of property-ui in
 * plugin.xml (the values PluginLoader.convertPropType maps).
 */
public enum PluginCommandPropertyUIType {
    textBox,
    textAreaBox,
    selectBox,
    httpSelectBox,
    scriptedSelectBox,
    checkBox,
    secureBox,
    checkedMultiSelectBox,
    httpMultiSelectBox,
    httpCheckedMultiSelectBox,
    scriptedCheckedMultiSelectBox,
    scriptedMultiSelectBox,
    button,
    paragraph
}
