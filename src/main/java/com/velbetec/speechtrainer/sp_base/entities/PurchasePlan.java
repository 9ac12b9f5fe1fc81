package com.velbetec.speechtrainer.sp_base.entities;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchase plans the shop offers, as the server described them (JSON: {"plans": [Plan, ...]}).
 */
public class PurchasePlan {

    private List<Plan> plans = new ArrayList<Plan>();

    /** The plans the text describes; null for an empty text. */
    public static PurchasePlan fromString(String json) {
        return new Gson().fromJson(json, PurchasePlan.class);
    }

    public List<Plan> getPlans() {
        return plans;
    }

    /** The plans by their id, in the server's order. */
    public Map<Long, Plan> getPlansMap() {
        Map<Long, Plan> map = new LinkedHashMap<Long, Plan>();
        for (Plan plan : plans) {
            map.put(plan.getId(), plan);
        }
        return map;
    }
}
