/*
 * Builds a vertical layout in code with two checkboxes and an OK button. Each checkbox starts
 * checked if consent is already stored under its string-resource key, so reopening the screen
 * shows the earlier choices. OK writes both choices back and closes with RESULT_OK. setAdConsent
 * is a separate static entry that passes a consent choice to the AppLovin SDK; onCreate does not
 * call it.
 */
package com.zenrilix.election.knockout.gdprmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.zenrilix.election.knockout.R;

/**
 * The GDPR screen: the user gives or refuses consent for analytics and personalized advertising.
 * The choices are stored through GdprManager; the caller runs the queue on the result.
 */
public class PrivacyCenterActivity extends Activity {

  public static void setAdConsent(boolean consent, Context context) {
    AppLovinPrivacySettings.setHasUserConsent(consent, context);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String analytics = getString(R.string.permission_app_analytics);
    final String advertising = getString(R.string.permission_personalized_advertising);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    final CheckBox analyticsBox = new CheckBox(this);
    analyticsBox.setText(R.string.privacy_app_analytics);
    analyticsBox.setChecked(GdprManager.hasGivenConsentFor(analytics));
    final CheckBox advertisingBox = new CheckBox(this);
    advertisingBox.setText(R.string.privacy_personalized_advertising);
    advertisingBox.setChecked(GdprManager.hasGivenConsentFor(advertising));
    Button save = new Button(this);
    save.setText(android.R.string.ok);
    // Both keys are written on every save, even when unchanged. After the first save,
    // GdprManager.getSetPermissions is non-empty and needsToSeeGdpr turns false. Leaving with the
    // back button skips this block and stores no choice.
    save.setOnClickListener(v -> {
      GdprManager.setConsentGiven(analytics, analyticsBox.isChecked());
      GdprManager.setConsentGiven(advertising, advertisingBox.isChecked());
      setResult(RESULT_OK);
      finish();
    });
    layout.addView(analyticsBox);
    layout.addView(advertisingBox);
    layout.addView(save);
    setContentView(layout);
  }
}
