/*
 * Mutable holder for one chart's data: a total, a text label, a color int and two x-axis lists,
 * one of labels and one of integers. Fields are set once by the constructor and can be replaced
 * later through the setters.
 */
package com.landaza.nosmokingalarm.model;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class StatsGraph {
   int totalStats;
   String statsText;
   int color;
   ArrayList<String> xAxisTxt;
   ArrayList<Integer> xAxisFigures;



   /**
    * Stores the list references as given, so later changes the caller makes to those lists show
    * through here.
    */
   public StatsGraph(int totalStats, String statsText, int color, ArrayList<String> xAxisTxt, ArrayList<Integer> xAxisFigures) {
      this.totalStats = totalStats;
      this.statsText = statsText;
      this.color = color;
      this.xAxisTxt = xAxisTxt;
      this.xAxisFigures = xAxisFigures;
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

   public ArrayList<String> getXAxisTxt() {
      return xAxisTxt;
   }

   public void setXAxisTxt(ArrayList<String> xAxisTxt) {
      this.xAxisTxt = xAxisTxt;
   }

   public ArrayList<Integer> getXAxisFigures() {
      return xAxisFigures;
   }

   public void setXAxisFigures(ArrayList<Integer> xAxisFigures) {
      this.xAxisFigures = xAxisFigures;
   }
}
