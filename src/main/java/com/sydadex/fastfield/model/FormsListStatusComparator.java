package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Comparator for ordering by STATUS ASCENDING (alphabetically, A to Z).
 *
 * To get DESCENDING, reverse the return value of compare().
 */
public class FormsListStatusComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // A null item or a blank workflow status sorts before every item with a status, and two such
      // items tie. Case is ignored.
      if (obj1 == null || Utilities.stringIsBlank(obj1.getWorkflowStatus())) {
         return (obj2 == null || Utilities.stringIsBlank(obj2.getWorkflowStatus())) ? 0 : -1;
      } else if (obj2 == null || Utilities.stringIsBlank(obj2.getWorkflowStatus())) {
         return 1;
      }
      return obj1.getWorkflowStatus().compareToIgnoreCase(obj2.getWorkflowStatus());
   }
}
