/*
 * Serializable payment transaction record whose id, order id, signature and amount are fixed in
 * the constructor; only id and signature are readable.
 */
package dk.melvivan.payment.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class Transaction implements Serializable {

    final private String id;
    final private String orderId;
    final private String signature;
    final private BigDecimal amount;

    /**
     * No argument is checked, so null values are stored as given.
     */
    public Transaction(String id, String orderId, String signature, BigDecimal amount) {
        this.id = id;
        this.orderId = orderId;
        this.signature = signature;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public String getSignature() {
        return signature;
    }
}
