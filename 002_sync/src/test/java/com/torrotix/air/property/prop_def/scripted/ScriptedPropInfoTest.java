package com.torrotix.air.property.prop_def.scripted;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.air.property.prop_def.PropDefAllowedValue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ScriptedPropInfoTest {

    static String pairs(List<PropDefAllowedValue> values) {
        return values.stream().map(v -> v.getValue() + "=" + v.getLabel()).collect(Collectors.joining(","));
    }

    @Test
    void readsAllowedValuesFromJsonAndXmlOutput() throws Exception {
        ScriptedPropInfo info = new ScriptedPropInfo();
        info.setBasePath("result.items");
        info.setValuePath("id");
        info.setLabelPath("info.name");
        assertEquals("1=one,2=2", pairs(info.getAllowedValues(
                "{\"result\": {\"items\": [{\"id\": 1, \"info\": {\"name\": \"one\"}}, {\"id\": 2}]}}")));

        info.setFormatName("xml");
        info.setBasePath("/items/item");
        info.setValuePath("@id");
        info.setLabelPath("name");
        assertEquals("a=Alpha,b=b", pairs(info.getAllowedValues(
                "<items><item id='a'><name>Alpha</name></item><item id='b'/><item/></items>")));
    }
}
