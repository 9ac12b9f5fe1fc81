package sdk.core.catalog.model;

import java.math.BigDecimal;

/**
 * Stand-in for the maker's catalogue model: one item the shop sells, a category with its price.
 * Its screens name some fields two ways (name and title, colorHex and backgroundColor, the
 * colour as hex without '#'); whoever fills an item fills both. billerPlanId is the store's id.
 */
public class CatalogItem {

	public long id;
	public long categoryId;
	public String name;
	public String title;
	public String description;
	public String imageUrl;
	public String colorHex;
	public String backgroundColor;
	public String billerPlanId;
	public BigDecimal price = BigDecimal.ZERO;
	public String currency = "";
	/** False once the user owns what the item sells. */
	public boolean available = true;

	public boolean isAvailable() {
		return available;
	}
}
