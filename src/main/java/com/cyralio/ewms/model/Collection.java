/*
 * Plain data holder for one collection. Each setter returns this, so fields can be set in one
 * chain, such as new Collection().setColid("c1").setWeight(2.5). Any field not set stays null,
 * including the boxed weight.
 */
package com.cyralio.ewms.model;

/**
 * Collection encapsulates a single collection info that one has to show in
 * to the logged in User
 */
public class Collection {
    private String colorDetail;
    private String colid;
    private String qrCodeSeq;
    private Double weight;

    public String getColorDetail() {
        return colorDetail;
    }

    public Collection setColorDetail(String colorDetail) {
        this.colorDetail = colorDetail;
        return this;
    }

    public String getColid() {
        return colid;
    }

    public Collection setColid(String colid) {
        this.colid = colid;
        return this;
    }

    public String getQrCodeSeq() {
        return qrCodeSeq;
    }

    public Collection setQrCodeSeq(String qrCodeSeq) {
        this.qrCodeSeq = qrCodeSeq;
        return this;
    }

    public Double getWeight() {
        return weight;
    }

    public Collection setWeight(Double weight) {
        this.weight = weight;
        return this;
    }

}
