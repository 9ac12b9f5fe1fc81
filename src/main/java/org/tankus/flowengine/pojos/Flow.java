package org.tankus.flowengine.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow: its stages and the id of the stage it starts at. initializerId names the view that
 * starts the flow when FlowEngine.bindFlowButtons binds it.
 */
public class Flow {

    @Attribute
    private String id;

    @Attribute(required = false)
    private String initializerId;

    @Attribute
    private String initialStage;

    @ElementList(entry = "stage", inline = true)
    private List<Stage> stages = new ArrayList<Stage>();

    public String getId() {
        return id;
    }

    public String getInitializerId() {
        return initializerId;
    }

    public List<Stage> getStages() {
        return stages;
    }

    public Stage getInitialStage() {
        return getStage(initialStage);
    }

    /**
     * Returns null for an unknown or null id.
     */
    public Stage getStage(String stageId) {
        for (Stage stage : stages) {
            if (stage.getId().equals(stageId)) {
                return stage;
            }
        }
        return null;
    }
}
