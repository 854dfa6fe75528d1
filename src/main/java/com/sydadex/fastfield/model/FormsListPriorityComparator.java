package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Comparator for ordering by PRIORITY ASCENDING (enum order).
 *
 * To get DESCENDING, reverse the return value of compare().
 */
public class FormsListPriorityComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // Null items or null priorities sort first. Otherwise the order follows the declaration
      // order of the Priority constants.
      if (obj1 == null || obj1.getPriority() == null) {
         return (obj2 == null || obj2.getPriority() == null) ? 0 : -1;
      } else if (obj2 == null || obj2.getPriority() == null) {
         return 1;
      }
      return obj1.getPriority().compareTo(obj2.getPriority());
   }
}
