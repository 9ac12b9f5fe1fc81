package org.tankus.flowengine.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of a flow: the activity it opens, the extras it starts with when it is a flow's
 * first stage, the stage a plain launch moves on to, and its transitions.
 */
public class Stage {

    @Attribute
    private String id;

    @Attribute(required = false)
    private String nextStageId;

    @Element
    private StageActivity activity;

    @ElementList(entry = "extra", inline = true, required = false)
    private List<Extra> extras = new ArrayList<Extra>();

    @ElementList(entry = "goto", inline = true, required = false)
    private List<GoToStage> gotoStages = new ArrayList<GoToStage>();

    public String getId() {
        return id;
    }

    public String getNextStageId() {
        return nextStageId;
    }

    public StageActivity getActivity() {
        return activity;
    }

    public List<Extra> getExtras() {
        return extras;
    }

    public List<GoToStage> getGotoStages() {
        return gotoStages;
    }
}
