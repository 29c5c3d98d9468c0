package dk.melvivan.android.mobilporto.data;

import java.util.HashMap;
import java.util.List;

/**
 * The setters store the given list and map as they are and the getters return them, so changes a
 * caller makes show up here.
 */
public class Catalog {
	
	private String name = null;
	private List<Product> products = null;
	private HashMap<String, String> labels = null;
	private String title = null;
	private String subtitle = null;

	public List<Product> getProducts() {
		return products;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLabels(HashMap<String, String> labels) {
		this.labels = labels;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public HashMap<String, String> getLabels() {
		return labels;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}	
}
