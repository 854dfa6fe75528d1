/*
 * Immutable pair of an int sort selector and a direction flag, set once in the constructor and
 * only read afterwards.
 */
package com.sydadex.fastfield.model;

public class MenuSortChoice {

   private int sortItem;
   private boolean ascending;

   public MenuSortChoice(int sortItem, boolean ascending) {
      this.sortItem = sortItem;
      this.ascending = ascending;
   }

   public int getSortItem() {
      return sortItem;
   }

   public boolean isAscending() {
      return ascending;
   }
}
