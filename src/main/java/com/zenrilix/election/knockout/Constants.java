/*
 * Holds the log tag and the store versions a build can target.
 */
package com.zenrilix.election.knockout;

public class Constants {

  public static final String TAG = "EYK";

  public enum Version {
    APPLE,
    GOOGLE,
    AMAZON,
    SLIDEME,
  }
}
