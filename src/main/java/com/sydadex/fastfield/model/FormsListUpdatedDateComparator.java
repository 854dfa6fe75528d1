package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Comparator for ordering by UPDATED DATE ASCENDING (old to new).
 *
 * To get DESCENDING (new to old), reverse the return value of compare().
 */
public class FormsListUpdatedDateComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // A null item or a blank updated date sorts before every dated item, and two such items
      // compare as equal.
      if (obj1 == null || Utilities.stringIsBlank(obj1.getUpdatedAt())) {
         return (obj2 == null || Utilities.stringIsBlank(obj2.getUpdatedAt())) ? 0 : -1;
      } else if (obj2 == null || Utilities.stringIsBlank(obj2.getUpdatedAt())) {
         return 1;
      }
      return Utilities.compareDateStrings(obj1.getUpdatedAt(), obj2.getUpdatedAt());
   }
}
