package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A product of an employer: Products/<uid>/<productId>; also a line of an order, where totalPrice
 * is that line's total. status is "Available" or "Not Available".
 */
@IgnoreExtraProperties
public class Product implements Comparable<Product> {

    private String productId;
    private String productName;
    private String productDesc;
    private String productHsnSac;
    private String status;
    private double basePrice;
    private double purchasePrice;
    private double interstateGST;
    private double intrastateGST;
    private long addedDate;
    private double totalPrice;

    public Product() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductHsnSac() {
        return productHsnSac;
    }

    public void setProductHsnSac(String productHsnSac) {
        this.productHsnSac = productHsnSac;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public double getInterstateGST() {
        return interstateGST;
    }

    public void setInterstateGST(double interstateGST) {
        this.interstateGST = interstateGST;
    }

    public double getIntrastateGST() {
        return intrastateGST;
    }

    public void setIntrastateGST(double intrastateGST) {
        this.intrastateGST = intrastateGST;
    }

    public long getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(long addedDate) {
        this.addedDate = addedDate;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * By name, ignoring case.
     */
    @Override
    public int compareTo(Product another) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(productName), String.valueOf(another.getProductName()));
    }
}
