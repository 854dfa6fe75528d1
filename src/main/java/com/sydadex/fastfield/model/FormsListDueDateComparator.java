package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Comparator for ordering by DUE DATE ASCENDING (old to new).
 *
 * To get DESCENDING (new to old), reverse the return value of compare().
 */
public class FormsListDueDateComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // A null item or a blank due date sorts before every dated item, and two such items compare
      // as equal.
      if (obj1 == null || Utilities.stringIsBlank(obj1.getDueDate())) {
         return (obj2 == null || Utilities.stringIsBlank(obj2.getDueDate())) ? 0 : -1;
      } else if (obj2 == null || Utilities.stringIsBlank(obj2.getDueDate())) {
         return 1;
      }
      return Utilities.compareDateStrings(obj1.getDueDate(), obj2.getDueDate());
   }
}
