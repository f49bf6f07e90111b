/*
 * Holds one row of the BILLING_TRANSACTION table: product, purchase and expiry dates, transaction
 * id, receipt and signature, all keyed by a nullable Long id.
 */
package com.brisanor.android.le.biling.models;

import com.brisanor.android.le.biling.util.PurchaseInfo;

import java.util.Date;

/**
 * Entity mapped to table "BILLING_TRANSACTION".
 */
public class BillingTransaction {

    /**
     * Null for an entity that has not been inserted; the DAO's updateKeyAfterInsert fills it with
     * the SQLite row id.
     */
    private Long id;
    private String productIdentifier;
    /**
     * Kept in the database as epoch milliseconds in an INTEGER column, like expirationDate.
     */
    private Date transactionDate;
    private Date expirationDate;
    private String transactionIdentifier;
    private String transactionReceipt;
    private String transactionSignature;

    public BillingTransaction() {
    }

    public BillingTransaction(Long id) {
        this.id = id;
    }

    public BillingTransaction(Long id, String productIdentifier, Date transactionDate, Date expirationDate, String transactionIdentifier, String transactionReceipt, String transactionSignature) {
        this.id = id;
        this.productIdentifier = productIdentifier;
        this.transactionDate = transactionDate;
        this.expirationDate = expirationDate;
        this.transactionIdentifier = transactionIdentifier;
        this.transactionReceipt = transactionReceipt;
        this.transactionSignature = transactionSignature;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public String getTransactionReceipt() {
        return transactionReceipt;
    }

    public void setTransactionReceipt(String transactionReceipt) {
        this.transactionReceipt = transactionReceipt;
    }

    public String getTransactionSignature() {
        return transactionSignature;
    }

    public void setTransactionSignature(String transactionSignature) {
        this.transactionSignature = transactionSignature;
    }

    /**
     * Copies the order id, product id, original JSON and signature from a purchase, and turns its
     * purchase time in milliseconds into transactionDate; id and expirationDate are left
     * unchanged.
     */
    public void updateWithPurchaseInfo(PurchaseInfo purchase) {
        transactionIdentifier = purchase.getOrderId();
        productIdentifier = purchase.getProductId();
        transactionDate = new Date(purchase.getPurchaseTime());
        transactionReceipt = purchase.getOriginalJson();
        transactionSignature = purchase.getSignature();
    }

}
