package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Comparator for ordering by DISPATCH TITLE ASCENDING (alphabetically, A to Z).
 *
 * To get DESCENDING, reverse the return value of compare().
 */
public class FormsListDispatchTitleComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // A null item or a blank dispatch title sorts before every titled item, and two such items
      // compare as equal.
      if (obj1 == null || Utilities.stringIsBlank(obj1.getDispatchTitle())) {
         return (obj2 == null || Utilities.stringIsBlank(obj2.getDispatchTitle())) ? 0 : -1;
      } else if (obj2 == null || Utilities.stringIsBlank(obj2.getDispatchTitle())) {
         return 1;
      }
      // Case is ignored, so titles differing only in case tie.
      return obj1.getDispatchTitle().compareToIgnoreCase(obj2.getDispatchTitle());
   }
}
