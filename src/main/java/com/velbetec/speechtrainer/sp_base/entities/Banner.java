package com.velbetec.speechtrainer.sp_base.entities;

import com.velbetec.speechtrainer.sp_base.entities.states.BannerState;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner for one category and the plan that sells it, with what it shows in each of its states
 * (JSON: {"relatedCategoryId": 3, "planId": 1, "states": {"CLOSED_STATE": State}}).
 */
public class Banner {

    private long relatedCategoryId;
    private long planId;
    private Map<BannerState, State> states = new HashMap<BannerState, State>();

    public long getRelatedCategoryId() {
        return relatedCategoryId;
    }

    public long getPlanId() {
        return planId;
    }

    /** What the banner shows in the state, or null. */
    public State getState(BannerState state) {
        return states.get(state);
    }
}
