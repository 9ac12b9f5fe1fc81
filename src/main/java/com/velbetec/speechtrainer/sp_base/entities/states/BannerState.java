package com.velbetec.speechtrainer.sp_base.entities.states;

/**
 * The states a banner is shown in.
 */
public enum BannerState {
    CLOSED_STATE
}
