package dk.melvivan.payment.model;

import java.math.BigDecimal;

/**
 * Plain holder for an order's id, price, status and token. Price is a BigDecimal, so amounts
 * keep their exact decimal scale. The email and note fields are deprecated.
 */
public class OrderInfo {

    private String orderId;
    private BigDecimal price;

    @Deprecated
    private String email;

    @Deprecated
    private String note;

    private String status;
    private String token;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPrice() {
        return price;
    }

    @Deprecated
	public void setEmail(String email) {
		this.email = email;
	}

    @Deprecated
	public String getEmail() {
		return email;
	}

    @Deprecated
	public void setNote(String note) {
		this.note = note;
	}

    @Deprecated
	public String getNote() {
		return note;
	}

	public void setStatus(String status) {
    	this.status = status;
	}

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
