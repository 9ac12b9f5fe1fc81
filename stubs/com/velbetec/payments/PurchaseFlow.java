package com.velbetec.payments;

/**
 * Stand-in for the billing library's purchase callback (DESIGN.md): told how a purchase ended.
 */
public interface PurchaseFlow {

	void onPurchaseCompleted(String productId);

	void onPurchaseFailed(String productId, String reason);
}
