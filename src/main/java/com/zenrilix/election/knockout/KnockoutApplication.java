package com.zenrilix.election.knockout;

import android.app.Application;

/**
 * The application. Its store version picks the billing backend, the ad units and the store that
 * PlatformManager reports.
 */
public class KnockoutApplication extends Application {
  /**
   * The Amazon Appstore installs the Amazon build; any other installer counts as Google Play.
   */
  public Constants.Version getAppStoreVersion() {
    String installer = getPackageManager().getInstallerPackageName(getPackageName());
    return "com.amazon.venezia".equals(installer) ? Constants.Version.AMAZON : Constants.Version.GOOGLE;
  }
}
