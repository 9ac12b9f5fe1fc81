package com.velbetec.speechtrainer.sp_base.entities;

/**
 * The purchase plans the shop offers, as the server described them.
 */
public class PurchasePlan {
}
