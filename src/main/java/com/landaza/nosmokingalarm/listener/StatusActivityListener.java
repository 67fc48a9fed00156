/*
 * Callback contract with one method that takes a single text string.
 */
package com.landaza.nosmokingalarm.listener;

public interface StatusActivityListener {
  void setUiElements(String text);
}
