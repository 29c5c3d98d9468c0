/*
 * Holds one catalog: a product list, a string-to-string text map, and a message heading and body.
 * Setters store the given references and getters return the same objects, so callers share the
 * list and the map.
 */
package dk.melvivan.android.mobilporto.data;

import java.util.HashMap;
import java.util.List;

public class Catalog {
	
	private String name = null;
	private List<Product> products = null;
	/**
	 * Stays null until setTexts is called, so getTexts can return null.
	 */
	private HashMap<String, String> texts = null;
	private String messageHeading = null;
	private String messageBody = null;

	public List<Product> getProducts() {
		return products;
	}

	public void setMessageHeading(String messageHeading) {
		this.messageHeading = messageHeading;
	}

	public void setTexts(HashMap<String, String> texts) {
		this.texts = texts;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public HashMap<String, String> getTexts() {
		return texts;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public String getMessageHeading() {
		return messageHeading;
	}

	public String getMessageBody() {
		return messageBody;
	}	
}
