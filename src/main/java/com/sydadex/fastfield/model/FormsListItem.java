package com.sydadex.fastfield.model;

import com.sydadex.fastfield.enums.Priority;

/**
 * Interface for POJOS that contain data for control and sorting of items in the FORMS LIST.
 */
public interface FormsListItem {
   /**
    * Each getter backs one forms list comparator, where null or blank values sort ahead of set
    * ones.
    */
   String getCreatedAt();
   String getDispatchTitle();
   String getDueDate();
   String getFormName();
   String getProject();
   String getUpdatedAt();
   String getWorkflowStatus();
   Location getLocation();
   Priority getPriority();
}
