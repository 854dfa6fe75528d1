package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Comparator for ordering by FORM NAME ASCENDING (alphabetically, A to Z).
 *
 * To get DESCENDING, reverse the return value of compare().
 */
public class FormsListFormNameComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // A null item or a blank form name sorts before every named item, and two such items compare
      // as equal.
      if (obj1 == null || Utilities.stringIsBlank(obj1.getFormName())) {
         return (obj2 == null || Utilities.stringIsBlank(obj2.getFormName())) ? 0 : -1;
      } else if (obj2 == null || Utilities.stringIsBlank(obj2.getFormName())) {
         return 1;
      }
      // Case is ignored, so names differing only in case tie.
      return obj1.getFormName().compareToIgnoreCase(obj2.getFormName());
   }
}
