/*
 * Shows the signed-in user's referral code and wallet balance and lets them share the code.
 * onCreate takes the user from AMApp and calls loadWallet. loadWallet either reads the existing
 * wallet once from Firebase or, when the user has no walletId yet, builds and saves a new one
 * through createNewWallet. Both paths set mWallet and then call populateData, which fills the
 * views and only then wires the share button, so onClick never runs before mWallet is set.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Wallet;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ReferNEarnActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared user object from AMApp; createNewWallet changes its walletId in place before saving
     * it.
     */
    private AppUser mAppUser;
    /**
     * Null until a wallet is read or created; populateData and onClick both read it.
     */
    private Wallet mWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_n_earn);
        setupToolbar();
        mAppUser = AMApp.getAppUser();
        loadWallet();
        GAUtil.trackScreen(this, "ReferNEarnActivity");
    }


    public void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Refer n Earn");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shareCode) {
            EmailUtil.shareReferralCode(this, mWallet.getReferralCode());
            GAUtil.trackEvent(this, "ShareReferralCode");
        }
    }

    /**
     * A blank or null walletId (StringUtils.isEmpty covers both) means no wallet exists yet.
     * Otherwise Wallet/<walletId> is read a single time; if nothing is stored there the snapshot
     * yields null, and the screen is left unfilled with the share button still unwired.
     */
    public void loadWallet() {
        if (StringUtils.isEmpty(mAppUser.getWalletId())) {
            createNewWallet();
        } else {
            FirebaseDatabase.getInstance().getReference("Wallet").child(mAppUser.getWalletId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Wallet wallet = snapshot.getValue(Wallet.class);
                    if (wallet != null) {
                        mWallet = wallet;
                        populateData();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }

    /**
     * Create new Wallet for user and store in firebase
     */
    public void createNewWallet() {
        // The referral code doubles as the wallet's database key and as the user's walletId, so
        // Wallet/<code> is where loadWallet will look on the next visit.
        Wallet wallet = new Wallet();
        String referralCode = UtilActions.generateReferralCode();
        wallet.setReferralCode(referralCode);
        wallet.setUId(mAppUser.getUid());

        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("Wallet").child(referralCode);
        mAppUser.setWalletId(referralCode);
        DBUtil.saveAppUser(mAppUser);
        // None of these writes waits for completion; the screen is filled from the local object at
        // the end whether or not they succeed.
        myRef.setValue(wallet);

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("AppUser").child(mAppUser.getUid());
        Map<String, Object> updateWallet = new HashMap<>();
        // updateChildren merges only this key, leaving the rest of the user's stored fields
        // untouched.
        updateWallet.put("walletId", referralCode);
        userRef.updateChildren(updateWallet);
        // Sign-in reads Profile/<uid> first, so the walletId is kept there as well.
        FirebaseDatabase.getInstance().getReference("Profile").child(mAppUser.getUid()).updateChildren(updateWallet);

        mWallet = wallet;
        populateData();
        GAUtil.trackEvent(this, "CreateNewWallet");
    }

    /**
     * Set Data on Views
     */
    public void populateData() {
        TextView referralCode = findViewById(R.id.referralCode);
        TextView amount = findViewById(R.id.balance);
        referralCode.setText(mWallet.getReferralCode());
        amount.setText(UtilActions.formatDouble(mWallet.getBalance()));
        Button button = findViewById(R.id.shareCode);
        button.setOnClickListener(this);
    }

}
