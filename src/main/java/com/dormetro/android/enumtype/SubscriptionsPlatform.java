/*
 * Lists three subscription platform values; the constants carry no data.
 */
package com.dormetro.android.enumtype;

public enum SubscriptionsPlatform {
  SIS,
  APPLE,
  GOOGLE;
}
