/*
 * Plain data holder for one local notification. The constructor copies each argument into the
 * public field of the same name without checking it, so callers read and may change any field
 * directly afterwards.
 */
package com.zenrilix.election.knockout.data;

/**
 * A stored local notification, as NotificationManager keeps it in shared preferences.
 */
public class Notification {
  public int notificationId;
  public long reminderDate;
  public long interval;
  public String message;
  public String action;
  public String sound;
  public boolean recurring;

  public Notification(int notificationId, long reminderDate, long interval, String message, String action,
                      String sound, boolean recurring) {
    this.notificationId = notificationId;
    this.reminderDate = reminderDate;
    this.interval = interval;
    this.message = message;
    this.action = action;
    this.sound = sound;
    this.recurring = recurring;
  }
}
