package org.tankus.flowengine.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition to another stage of the same flow: started by the view named initializerId, or by
 * Back when it is a back transition; for a result when it has a request code.
 */
public class GoToStage {

    @Attribute
    private String stageId;

    @Attribute(required = false)
    private boolean back;

    @Attribute(required = false)
    private Integer requestCode;

    @Attribute(required = false)
    private String initializerId;

    @Attribute(required = false)
    private boolean showInterstitialAd;

    @ElementList(entry = "extra", inline = true, required = false)
    private List<Extra> extras = new ArrayList<Extra>();

    public String getStageId() {
        return stageId;
    }

    public boolean isBack() {
        return back;
    }

    public Integer getRequestCode() {
        return requestCode;
    }

    public String getInitializerId() {
        return initializerId;
    }

    public boolean showInterstitialAd() {
        return showInterstitialAd;
    }

    public List<Extra> getExtras() {
        return extras;
    }
}
