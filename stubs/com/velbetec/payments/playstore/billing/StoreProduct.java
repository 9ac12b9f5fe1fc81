package com.velbetec.payments.playstore.billing;

/**
 * Stand-in for the billing library's store product (DESIGN.md): a product the store sells, with
 * its price as the store formats it.
 */
public class StoreProduct {

	private final String productId;
	private final String price;

	public StoreProduct(String productId, String price) {
		this.productId = productId;
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
