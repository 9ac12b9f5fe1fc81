package org.tankus.flowengine.pojos;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root of a raw flow definitions resource: named properties, which "@@name" extra values refer
 * to, and the flows.
 */
@Root(name = "FlowDefinitions")
public class FlowDefinitions {

    @ElementMap(name = "properties", entry = "property", key = "name", attribute = true, required = false)
    private Map<String, String> properties = new HashMap<String, String>();

    @ElementList(entry = "flow", inline = true, required = false)
    private List<Flow> unitFlows = new ArrayList<Flow>();

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<Flow> getUnitFlows() {
        return unitFlows;
    }
}
