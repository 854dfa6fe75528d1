package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.model.StringPair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LookupMappingCommon {

   private static final String TAG = "LookupMappingCommon";

   // Conflicting lookup or search mapping conflicts with list / distinct values generation. These 3 are improperly configured for list / distinct values generation:
   // Mapping A | Mapping B | Mapping C
   // Field 1 -> Field 1 -> Field 2
   // Field 2 -> Field 2 -> Field 3
   // Field 3 -> Field 3 -> Field 1
   // So any config with at least one circular ref would fall into this category
   public static Set<StringPair> ConflictingMappingsExist (LookupField currentLookupField, List<LookupField> allLookupFields) {

      // An empty set is returned when either input is null or empty, or when the current field has
      // no display mappings.
      Set<StringPair> lookupMappingConflicts = new HashSet<StringPair>();

      if (allLookupFields != null && !allLookupFields.isEmpty() && currentLookupField != null) {

         if (currentLookupField.getDisplayMappings() == null) {
            return lookupMappingConflicts;
         }

         for (LookupField mappingToCheck : allLookupFields) {

            if (mappingToCheck == null || mappingToCheck.getDisplayMappings() == null || mappingToCheck.getDisplayMappings().isEmpty()) {
               continue;
            }

            // Are there any cases with a single mapping that conflict with list / distinct vals?
            if (mappingToCheck.getSearchMappings() != null) {
               // A mapping whose search key equals one of its own display keys conflicts with
               // itself. That pair holds its own name twice. This runs for every mapping,
               // including the current one.
               for (LookupFieldData search : mappingToCheck.getSearchMappings()) {
                  for (LookupFieldData display : mappingToCheck.getDisplayMappings()) {
                     if (search.getFieldKey().equals(display.getFieldKey())) {
                        lookupMappingConflicts.add(new StringPair(mappingToCheck.getMappingName(), mappingToCheck.getMappingName()));
                        Utilities.logInfo(TAG, String.format("ConflictingMappingsExist: Adding lookup mapping conflict for circular ref in single lookup mapping: '%s'", mappingToCheck.getMappingName()));
                     }
                  }
               }
            }

            if (currentLookupField.getSearchMappings() != null) {

               for (LookupFieldData currentLookupFieldSearch : currentLookupField.getSearchMappings()) {

                  // Do not compare the current field against itself
                  if (!mappingToCheck.getMappingName().equals(currentLookupField.getMappingName())) {

                     // Conflict scenarios check start
                     boolean hasConflictingOutputField = mappingToCheck.getDisplayMappings().stream()
                           .anyMatch(d -> d.getFieldKey().equals(currentLookupFieldSearch.getFieldKey()));

                     if (hasConflictingOutputField && mappingToCheck.getSearchMappings() != null) {
                        // check for circular ref
                        boolean hasCircularRef = mappingToCheck.getSearchMappings().stream()
                              .filter(s -> currentLookupField.getDisplayMappings().contains(s))
                              .findAny()
                              .orElse(null) != null;

                        if (hasCircularRef) {
                           lookupMappingConflicts.add(new StringPair(currentLookupField.getMappingName(), mappingToCheck.getMappingName()));
                           Utilities.logInfo(TAG, String.format("ConflictingMappingsExist: Adding lookup mapping conflict, hasCircularRef?: %s, conflicting pair: %s - %s",
                                 hasCircularRef, currentLookupField.getMappingName(), mappingToCheck.getMappingName()));
                        }
                     }
                     // Conflict scenarios check end
                  }
               }
            }
         }
      }

      return lookupMappingConflicts;
   }
}
