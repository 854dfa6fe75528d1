package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.MappingUtils;

import java.util.Comparator;

/**
 * Comparator for ordering by LOCATION *ADDRESS* ASCENDING (alphabetically, A to Z).
 *
 * To get DESCENDING, reverse the return value of compare().
 */
public class FormsListLocationComparator<T extends FormsListItem> implements Comparator<T> {

   @Override
   public int compare(T obj1, T obj2) {
      // Items without an address location sort first and tie with each other.
      if (!MappingUtils.formHasAddressLocation(obj1)) {
         return (!MappingUtils.formHasAddressLocation(obj2)) ? 0 : -1;
      } else if (!MappingUtils.formHasAddressLocation(obj2)) {
         return 1;
      }
      // Relies on formHasAddressLocation having passed for both items. Case is ignored.
      return obj1.getLocation().getAddress().compareToIgnoreCase(obj2.getLocation().getAddress());
   }
}
