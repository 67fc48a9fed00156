/*
 * Callback contract with one method that takes a message string.
 */
package com.landaza.nosmokingalarm.listener;

public interface SmsListener {
   void messageReceived(String message);
}
