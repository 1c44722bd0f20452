package com.priteren.panduaniduladha;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar no support action bar is set here, so getSupportActionBar below may
        // return null; that case is guarded.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.invalidateOptionsMenu();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView textView = (TextView) findViewById(R.id.app_version);
        if (textView != null) {
            // Html.fromHtml renders any markup in the formatted resource string; the version name
            // comes from VersionHelper for this context.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is wrapped in bold tags, and the view is made visible in case the
            // layout hides it by default.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>indonesia</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }

        textView = (TextView) findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
            // The analytics notice appears only while AnalyticsHelper reports analytics as
            // enabled; otherwise GONE removes its space from the layout.
            view.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
        }

        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.custom_text);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home id is the up arrow enabled above; finishing returns to the previous screen, and
        // super still runs so its result is what gets returned.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
