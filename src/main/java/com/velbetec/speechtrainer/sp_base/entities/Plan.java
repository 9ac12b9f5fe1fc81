package com.velbetec.speechtrainer.sp_base.entities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One purchase plan: the categories it opens, its price, and the id the store sells it under
 * (JSON: {"id": 1, "billerPlanId": "...", "title": "...", "description": "...", "price": 4.99,
 * "currency": "USD", "categoryIds": [3]}).
 */
public class Plan {

    private long id;
    private String billerPlanId;
    private String title;
    private String description;
    private BigDecimal price = BigDecimal.ZERO;
    private String currency;
    private List<Long> categoryIds = new ArrayList<Long>();

    public long getId() {
        return id;
    }

    public String getBillerPlanId() {
        return billerPlanId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public List<Long> getCategoryIds() {
        return categoryIds;
    }
}
