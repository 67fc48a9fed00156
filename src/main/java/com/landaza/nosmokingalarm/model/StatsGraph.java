package com.landaza.nosmokingalarm.model;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class StatsGraph {
   int totalStats;
   String statsText;
   int color;
   ArrayList<String> xXaxisTxt;
   ArrayList<Integer> xXaxisFigures;



   /**
    * The lists are stored as given, not copied, and the getters return the same instances, so any
    * holder's changes are shared.
    */
   public StatsGraph(int totalStats, String statsText, int color, ArrayList<String> xXaxisTxt, ArrayList<Integer> xXaxisFigures) {
      this.totalStats = totalStats;
      this.statsText = statsText;
      this.color = color;
      this.xXaxisTxt = xXaxisTxt;
      this.xXaxisFigures = xXaxisFigures;
   }

   public int getTotalStats() {
      return totalStats;
   }

   public void setTotalStats(int totalStats) {
      this.totalStats = totalStats;
   }

   public String getStatsText() {
      return statsText;
   }

   public void setStatsText(String statsText) {
      this.statsText = statsText;
   }

   public int getColor() {
      return color;
   }

   public void setColor(int color) {
      this.color = color;
   }

   public ArrayList<String> getxXaxisTxt() {
      return xXaxisTxt;
   }

   public void setxXaxisTxt(ArrayList<String> xXaxisTxt) {
      this.xXaxisTxt = xXaxisTxt;
   }

   public ArrayList<Integer> getxXaxisFigures() {
      return xXaxisFigures;
   }

   public void setxXaxisFigures(ArrayList<Integer> xXaxisFigures) {
      this.xXaxisFigures = xXaxisFigures;
   }
}
