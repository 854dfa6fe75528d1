/*
 * Syncs the current account's global lists and lookup lists from the server into the local
 * database, replacing a stored list only when its version changed or its stored values are empty.
 * loadLists fetches both kinds of definition in one call. It loads global lists first, with a
 * counted progress bar and an alert on failure, then lookup lists, whose errors are only logged.
 * The bulk loaders and the single-list loaders follow the same order: make sure the definition
 * tables exist, compare against stored definitions, delete the stale definition and data together,
 * then write the new data and definition. The single-list methods use GlobalState's application
 * context for database and file access.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadLookupGlobalLists {

   private static final String TAG = "LoadLookupGlobalLists";

   /**
    * Context used for string resources, the database adapter, file loading and the failure alert,
    * so it has to be able to host a dialog when global list loading fails.
    */
   private final Context mContext;

   // CONSTRUCTOR

   public LoadLookupGlobalLists(Context mContext) {
      this.mContext = mContext;
   }

   // PUBLIC

   public void loadLists(TaskProgressDialog tpd) {
      // An account id of -1 means there is no current account, and then nothing is fetched or
      // loaded.
      int accountId = GlobalState.getInstance().getCurrentAccountId();
      if (accountId != -1) {
         LibraryUtils libUtils = new LibraryUtils(mContext);
         tpd.updateProgressMessage(mContext.getString(R.string.global_lists_checking_for_update));

         // One server call returns both the global list and the lookup list definitions; a null
         // result skips both stages.
         AuthenticateResult result = libUtils.retrieveLookupGlobalListDefinitions(accountId);
         if (result != null && result.getGlobalLists() != null && result.getGlobalLists().size() > 0) {
            String loadRet;
            try {
               loadRet = loadGlobalListsToDb(result.getGlobalLists(), tpd);
               // Any status other than "Success" (compared ignoring case) is a localized error
               // string from loadGlobalListsToDb and triggers the alert.
               if (!"Success".equalsIgnoreCase(loadRet)) {
                  loadListsFailure();
               }
            } catch (Exception ex) {
               Utilities.logException(ex);
               loadListsFailure();
            }
         }

         // Lookup lists are processed even if the global list stage failed; their status string is
         // not checked and exceptions are only logged, so no alert appears for them.
         if (result != null && result.getLookupLists() != null && result.getLookupLists().size() > 0) {

            ArrayList<LookupData> lookupListDefs = result.getLookupLists();
            try {
               loadLookupListsToDb(lookupListDefs, tpd);
            } catch (Exception ex) {
               Utilities.logException(ex);
            }
         }
      }
   }

   /**
    * Reconciles server lookup definitions with stored ones and bulk-loads the data of every list
    * that is new or stale. Returns "Success", including for null or empty input, or a localized
    * error when the definition table cannot be created or an exception escapes.
    */
   private String loadLookupListsToDb(ArrayList<LookupData> lookupListDefs, TaskProgressDialog tpd) {
      String retStatus = "Success";

      if (lookupListDefs != null && lookupListDefs.size() > 0) {
         try {
            DBAdapter dba = new DBAdapter(mContext);
            boolean tablesCreated = dba.createLookupListTable();
            if (tablesCreated) {

               // Stored definitions are fetched for the account of the first definition, so all
               // definitions in one call are expected to belong to the same account.
               ArrayList<LookupData> existingDefinitions = dba.getLookupListDefinitions(lookupListDefs.get(0).getAccountId());
               // Keys are lower-cased list ids, so a server id matches a stored one regardless of
               // case; a later duplicate id overwrites an earlier one.
               HashMap<String, LookupData> existingHash = new HashMap<>();

               if (existingDefinitions != null && existingDefinitions.size() > 0) {
                  for (LookupData thisDef : existingDefinitions) {
                     existingHash.put(thisDef.getListId().toLowerCase(), thisDef);
                  }
               }

               ArrayList<LookupData> listsWithUpdates = new ArrayList<>();
               boolean addNewList;
               LookupData existingListData;
               boolean deleteExisting;
               boolean listToProcess = false;

               for (LookupData mDefinition : lookupListDefs) {

                  addNewList = true;
                  deleteExisting = false;

                  if (existingDefinitions != null && existingDefinitions.size() > 0 &&
                     existingHash.containsKey(mDefinition.getListId().toLowerCase())) {

                     existingListData = existingHash.get(mDefinition.getListId().toLowerCase());
                     if (existingListData != null) {

                        // A stored list is reloaded when its version differs or its data table is
                        // empty. For example, stored version 3 against server version 4 sets
                        // deleteExisting, while equal versions with data present clear addNewList
                        // and leave the list alone.
                        if (existingListData.getVersion() != mDefinition.getVersion() ||
                           !dba.lookupListTableHasData(existingListData.getListId())) {

                           deleteExisting = true;
                        } else {
                           addNewList = false;
                        }
                     }
                  }

                  if (deleteExisting) {
                     // The definition row and data table are dropped together, so a recreated
                     // table never sits beside an outdated definition.
                     dba.deleteLookupListDefinition(mDefinition.getListId());
                     dba.deleteLookupListDataTable(mDefinition.getListId());
                  }

                  if (addNewList) {
                     // Only lists whose data table was created are queued for the data load.
                     boolean tableCreated = dba.createLookupListDataTable(mDefinition);
                     if (tableCreated) {
                        listsWithUpdates.add(mDefinition);
                        listToProcess = true;
                     }
                  }
               }

               if (listToProcess) {
                  try {
                     // All queued lists are loaded in one call that also drives the progress
                     // dialog; errors here are logged and leave the status at "Success".
                     dba.loadLookupListDataToDb(listsWithUpdates, tpd);
                  } catch (Exception ex) {
                     Utilities.logException(ex);
                     Utilities.logError(TAG, String.format("loadLookupListsToDb () - Error in loadLookupData. Exception : %s",
                        ex.getMessage()));
                  }
               }
            } else {
               retStatus = mContext.getString(R.string.global_list_tables_failed_find_or_create);
            }

         } catch (Exception ex) {
            Utilities.logError(TAG, String.format("Error in loadLookupListsToDb: %s",
               ex.getMessage()));
            retStatus = mContext.getString(R.string.global_list_tables_failed_to_load);
         }
      }

      return retStatus;
   }

   /**
    * Reconciles server global list definitions with stored ones, downloading the values file of
    * each new or stale list. Returns "Success", or a localized message when the tables cannot be
    * created; an exception is logged and the status is left as it was.
    */
   private String loadGlobalListsToDb(ArrayList<GlobalListData> globalLists, TaskProgressDialog tpd) {
      String retStatus = "Success";

      if (globalLists != null && globalLists.size() > 0) {
         try {
            DBAdapter dba = new DBAdapter(mContext);
            boolean tablesCreated = dba.createGlobalListTables();
            if (tablesCreated) {
               ArrayList<GlobalListData> existingGL = dba.getGlobalListDefinitions(globalLists.get(0).getAccountId());
               // Progress counts one step per server list, including lists that turn out to be
               // current, so it reaches globalLists.size() unless an exception stops the loop.
               tpd.startCounting(globalLists.size(),
                  String.format("%s %s %s…", mContext.getString(R.string.syncing), globalLists.size(), mContext.getString(R.string.global_lists)));

               boolean addNewList;
               boolean deleteExisting;

               for (GlobalListData mList : globalLists) {

                  addNewList = true;
                  deleteExisting = false;

                  if (existingGL != null && existingGL.size() > 0) {
                     // Only the first stored definition with a matching id is considered
                     for (GlobalListData thisGl : existingGL) {
                        if (thisGl.getId().equalsIgnoreCase(mList.getId())) {
                           // A match with a different version or no stored values is replaced. A
                           // current match clears addNewList, and no match at all keeps the
                           // defaults, so the list is added fresh.
                           if (thisGl.getVersion() != mList.getVersion() || dba.globalListValuesCount(mList.getId()) == 0) {
                              addNewList = true;
                              deleteExisting = true;
                              break;
                           }
                           addNewList = false;
                           break;
                        }
                     }
                  }

                  if (addNewList) {
                     if (deleteExisting) {
                        dba.deleteGlobalListLookupRecord(mList.getId());
                        dba.deleteGlobalListValues(mList.getId());
                     }

                     LibraryUtils libUtils = new LibraryUtils(mContext);
                     // Values come from the file at the list's path. When loadFile returns null
                     // the definition record is still added but its value count stays 0, so the
                     // next sync treats it as stale and tries again.
                     ArrayList<DataSource> gListData = libUtils.loadFile(mList.getPath());
                     if (gListData != null) {
                        dba.addGlobalListValues(mList.getId(), gListData);
                     }
                     dba.addGlobalListLookupRecord(mList);
                  }

                  tpd.incrementProgressBy(1);
               }
            } else {
               retStatus = mContext.getString(R.string.global_list_tables_failed_find_or_create);
            }
         } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("Error in loadGlobalListsToDb %s",
               ex.getMessage()));
         } finally {
            // Runs on success and on failure, leaving counting mode and showing the message
            // returned by getLastNonCountingMessage.
            tpd.stopCounting(tpd.getLastNonCountingMessage());
         }
      }

      return retStatus;
   }

   // Shows an alert that the global lists could not be loaded.
   private void loadListsFailure() {
      // Building or showing the dialog can throw, for example when the context cannot display a
      // window; the exception is logged so the sync caller continues.
      try {

         AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
         builder.setTitle(R.string.global_list_error_loading);
         builder.setMessage(R.string.global_list_error_loading);
         // The OK button only dismisses the dialog.
         builder.setPositiveButton(R.string.ok, (dialog, which) -> {});
         builder.show();

      } catch (Exception e) {
         Utilities.logException(e);
      }
   }

   // Returns "Success" when the local copy is current, null after a reload,
   // otherwise an error message.
   public String loadLookupListById (String listId) {

      String retStatus = null;

      try {
         GlobalState gs = GlobalState.getInstance();
         DBAdapter dbAdapter = new DBAdapter(gs.applicationContext);

         // The server definition is fetched first; if it is null the local copy is left untouched
         // and the missing-file message is returned.
         LookupData listToLoad = GatekeeperApiClient.getInstance().retrieveLookupListDefinitionById(listId);
         if (listToLoad != null) {

            // skip reloading when the local version matches the server version
            if (dbAdapter.lookupListTableHasData(listId)) {
               // Versions are compared only when the data table has rows, so an empty table forces
               // a reload even when versions match.
               LookupData exitingList = dbAdapter.getLookupListDefinitionById(listId);
               if (exitingList != null) {
                  if (exitingList.getVersion() == listToLoad.getVersion()) {
                     return "Success";
                  }
               }
            }

            boolean tablesCreated = dbAdapter.createLookupListTable();
            if (tablesCreated) {
               // The stale definition row and data table are removed before
               // createAndLoadLookupDataTable rebuilds both from the server definition.
               dbAdapter.deleteLookupListDefinition(listId);
               dbAdapter.deleteLookupListDataTable(listId);

               try {
                  dbAdapter.createAndLoadLookupDataTable(listToLoad);
               } catch (Exception ex) {
                  Utilities.logException(ex);
                  Utilities.logError(TAG, String.format("loadLookupListById - Error in loadLookupData. listId = %s, listName = %s. Exception : %s",
                     listToLoad.getListId(), listToLoad.getName(), ex.getMessage()));
                  retStatus = mContext.getString(R.string.global_list_tables_failed_to_load);
               }
            }
         } else {
            retStatus = mContext.getString(R.string.global_list_file_missing_msg);
         }

      } catch (Exception ex) {
         // Any other exception returns its own message text instead of a localized string.
         return ex.getMessage();
      }

      return retStatus;
   }

   /**
    * Refreshes one global list by id, skipping the work when the stored copy has the same version
    * and at least one value. Errors and a list missing on the server are only logged; callers get
    * no result.
    */
   public static void loadGlobalListById (String globalListId) {

      try {
         GlobalState gs = GlobalState.getInstance();
         GlobalListData globalListToLoad = null;

         // Anonymous dispatch launches fetch the definition through the anonymous call; other
         // launches use the authenticated one.
         if (gs.isAnonDispatchLaunch()) {
            globalListToLoad = GatekeeperApiClient.getInstance().retrieveAnonymousGlobalListById(globalListId);
         } else {
            globalListToLoad = GatekeeperApiClient.getInstance().retrieveGlobalListById(globalListId);
         }

         if (globalListToLoad != null) {
            try {

               DBAdapter dba = new DBAdapter(gs.applicationContext);
               GlobalListData localGl = dba.getGlobalListDataById(globalListId);

               if (localGl != null) {
                  // The id comparison ignores case; a stored list with a different version or zero
                  // values falls through to a full reload.
                  if (localGl.getId().equalsIgnoreCase(globalListToLoad.getId())) {
                     if (localGl.getVersion() == globalListToLoad.getVersion() && dba.globalListValuesCount(globalListToLoad.getId()) != 0) {
                        return;
                     }
                  }
               }

               boolean tablesCreated = dba.createGlobalListTables();
               if (tablesCreated) {
                  // The old record and values are cleared before the file's values and the new
                  // definition record are written.
                  dba.deleteGlobalListLookupRecord(globalListId);
                  dba.deleteGlobalListValues(globalListId);

                  LibraryUtils libUtils = new LibraryUtils(gs.applicationContext);
                  ArrayList<DataSource> gListData = libUtils.loadFile(globalListToLoad.getPath());
                  if (gListData != null) {
                     dba.addGlobalListValues(globalListId, gListData);
                  }
                  // The definition record is written even when the file yields no values, in which
                  // case the next call reloads it because its value count is 0.
                  dba.addGlobalListLookupRecord(globalListToLoad);
               } else {
                  Utilities.logError(TAG, String.format("Error in loadGlobalListById() - unable to create table, globalListId = %s", globalListId));
               }
            } catch (Exception ex) {
               Utilities.logException(ex);
               Utilities.logError(TAG, String.format("Error in loadGlobalListById(), globalListId = %s, exception : %s",
                  globalListId, ex.getMessage()));
            }
         } else {
            Utilities.logError(TAG, String.format("Error in loadGlobalListById() - Global list was not found. Please verify that it has not been deleted. globalListId = %s",
               globalListId));
         }
      } catch (Exception ex) {
         Utilities.logException(ex);
         Utilities.logError(TAG, String.format("Error in loadGlobalListById(), main globalListId = %s, exception : %s",
            globalListId, ex.getMessage()));
      }
   }
}
