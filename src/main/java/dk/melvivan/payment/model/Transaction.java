package dk.melvivan.payment.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Immutable once built: all four fields are final and are set only in the constructor. It is
 * Serializable, so Java serialization can write it out.
 */
public class Transaction implements Serializable {

    final private String id;
    final private String code;
    final private String reference;
    final private BigDecimal amount;

    public Transaction(String id, String code, String reference, BigDecimal amount) {
        this.id = id;
        this.code = code;
        this.reference = reference;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }
}
