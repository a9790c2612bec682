package com.taltetro.am4aib.pojo;

import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;

/**
 * A user's referral wallet: Wallet/<referralCode>, also kept locally.
 */
@IgnoreExtraProperties
public class Wallet extends SugarRecord {

    private String referralCode;
    private String uId;
    private double balance;

    public Wallet() {
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
