package com.landaza.nosmokingalarm.model;

import android.support.annotation.Keep;

/**
 * One day's row of the Statistics table. smokePrice is not stored; getData works it out from the
 * count and the current price.
 */
@Keep
public class Stats {
   int id;
   String date;
   int count;
   int smokePrice;

   public Stats() {
   }

   public Stats(int id, String date, int count) {
      this.id = id;
      this.date = date;
      this.count = count;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getDate() {
      return date;
   }

   public void setDate(String date) {
      this.date = date;
   }

   public int getCount() {
      return count;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public int getSmokePrice() {
      return smokePrice;
   }

   public void setSmokePrice(int smokePrice) {
      this.smokePrice = smokePrice;
   }

   @Override
   public String toString() {
      return "Stats{id=" + id + ", date=" + date + ", count=" + count + ", smokePrice=" + smokePrice + "}";
   }
}
