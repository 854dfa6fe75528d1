package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Comparator for ordering by PROJECT ASCENDING (alphabetically, A to Z).
 *
 * To get DESCENDING, reverse the return value of compare().
 */
public class FormsListProjectComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // A null item or a blank project sorts before every item with a project, and two such items
      // tie. Case is ignored.
      if (obj1 == null || Utilities.stringIsBlank(obj1.getProject())) {
         return (obj2 == null || Utilities.stringIsBlank(obj2.getProject())) ? 0 : -1;
      } else if (obj2 == null || Utilities.stringIsBlank(obj2.getProject())) {
         return 1;
      }
      return obj1.getProject().compareToIgnoreCase(obj2.getProject());
   }
}
