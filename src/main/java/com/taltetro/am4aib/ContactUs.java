/*
 * Offers three ways to reach support, each started from a button's click handler: the dialer with
 * the number filled in, a mail app with the address and subject filled in, or WhatsApp through
 * UtilActions.
 */
package com.taltetro.am4aib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.util.UtilActions;

/**
 * Support contacts: call, email or WhatsApp the support team.
 */
public class ContactUs extends AppCompatActivity {

    private static final String SUPPORT_PHONE = "+910000000000";
    private static final String SUPPORT_EMAIL = "support@workforce.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Contact Us");
        GAUtil.trackScreen(this, "Contact Us");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void callUs(View view) {
        // ACTION_DIAL only opens the dialer with the number; the user still places the call.
        startContactIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SUPPORT_PHONE)));
    }

    public void emailUs(View view) {
        // A mailto uri with ACTION_SENDTO limits the choice of apps to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, "AI Workforce Support");
        startContactIntent(intent);
    }

    public void whatsAppUs(View view) {
        UtilActions.sendWhatsApp(this);
    }

    private void startContactIntent(Intent intent) {
        // When no app handles the intent, startActivity throws ActivityNotFoundException. It is
        // caught here and a toast is shown instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.T(this, "No app available for this action");
        }
    }
}
