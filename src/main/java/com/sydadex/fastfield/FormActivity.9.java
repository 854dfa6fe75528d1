package com.sydadex.fastfield;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormSectionEnd;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener
{
   private LinearLayout mFormLayout;
   /**
    * Keys are field keys, section keys and "<sectionKey>_end" for section end containers.
    */
   private LinkedHashMap<String, View> mFormFieldViews;
   // List of all fields, static, variable, visual
   private LinkedHashMap<String, Field> mFields;
   // List of all sections
   private LinkedHashMap<String, Section> mSections;
   /**
    * Fields that have triggers. It is kept in step with added and removed sections by addTriggers
    * and removeTriggers.
    */
   private ArrayList<Field> mTriggers;
   private NestedScrollView mFormScrollView;
   private boolean isActivityRunning;

   private Boolean mEnableTriggers;
   private Field missingField;

   private String loggingUserName;
   private int loggingAccountId;
   private int loggingUserId;
   /**
    * Last trim level logged, used to skip repeat log lines for the same level.
    */
   private int lastTrimMemory;

   private final SharedProgressDialog progressDialog;
   private RuleUtilities ruleUtility;

   @Override
   public void addSection(String sectionKey, Object infoBag)
   {
      String sKey = sectionKey;

      boolean repopulateDropDowns = true;
      Form currentForm = GlobalState.getInstance().currentForm;

      // With no current form nothing is added. The user is sent to log in again instead.
      if (currentForm == null)
      {
         Utilities.logInfo("FormActivity", "addSection - Current Form is null. Calling forceInvalidSessionLogout");
         forceInvalidSessionLogout();
         return;
      }

      Section section = (Section) infoBag;

      FormSection sectionView = new FormSection(this, section);
      mFormFieldViews.put(section.getSectionKey(), sectionView);
      // indexOfChild returns -1 when the view under sectionKey is not a child of the layout, which
      // pulls every index below down by one.
      int index = mFormLayout.indexOfChild(mFormFieldViews.get(sKey));

        // The new section view goes after the previous section's header and its visual fields
        ArrayList<Field> fields = section.getVisualFields();
        int childViewsCount = fields.size() + 1;

        // Example: the view under sectionKey sits at child 10 and the new section has 3 visual
        // fields, so childViewsCount is 4 and the new header goes in at 14.
        int previousIndex = index + childViewsCount;

        // if the section is repeatable and it has more than 6 fields, end of section container will be added. We need to use previousIndex + 1
        if ((section.isRepeatable() && section.getVisualFields().size() > 6) && !section.isParentCopy())
        {
           // The end container sits after the last field, so it takes one more child slot. Parent
           // copies are left out of this count.
           previousIndex++;
        }

       try
       {
          // If previousIndex is correct then we can add the view properly
          mFormLayout.addView(sectionView, previousIndex);
       }
       catch (Exception exception)
       {
          // Something went wrong. We lower the index by 1 to try to correct
          previousIndex--;
          // Second try, one slot lower. If it fails too, the error is only logged; the header view
          // stays registered in mFormFieldViews but is not in the layout.
          try
          {
             // Try again with an adjusted index.
             mFormLayout.addView(sectionView, previousIndex);

          }
          catch (Exception iex)
          {
             // indexes got out of sync, we tried to correct it but it was not successful.
             String msg = String.format("View section index calcs out of sync.");
             Utilities.logException(iex, msg);
             Object childCount = mFormLayout != null ? Integer.valueOf(mFormLayout.getChildCount()) : "null";
             Utilities.logError("FormActivity", String.format("addSection: indexes out of sync or null layout. mFormLayout child count: %s; previousIndex: %s; error: %s", childCount, previousIndex, iex.getMessage()));
          }

       }

        // Add the section to our form model
        currentForm.addSectionAfter(sKey, section);

        // Register the section's fields that have triggers
        addTriggers(section);

        // Fields are registered in mFields before their views are built, so later clones'
        // namesUnique checks see them.
        for (Field field : section.getField())
        {
            mFields.put(field.getFieldKey(), field);
        }

       // Add the section's fields to our form layout view
       previousIndex = populateSectionFields(section, previousIndex + 1);
       mSections.put(section.getSectionKey(), section);

      // if the section is repeatable and it has more than 6 fields, end of section container will be added after the fields
        if (section.isRepeatable() && (section.getField() != null && section.getField().size() > 6))
        {
             FormSectionEnd formSectionEnd = new FormSectionEnd(this, section);
             // The "<sectionKey>_end" key must match the one removeSection builds, or that
             // container is never taken off the layout.
             mFormFieldViews.put(String.format("%s_end", section.getSectionKey()), formSectionEnd);
             mFormLayout.addView(formSectionEnd, previousIndex);
        }

       // This same follow-up sequence runs after removeSection, so changes to the order should be
       // made in both places.
       rebuildScripts(section);
       LibraryUtils.scrollToView(mFormScrollView, sectionView);
       Log.i("RULES", "**** ADD SECTION ****");
       ruleUtility.performAllTriggers(mEnableTriggers);
       performAllRules(null);
       buildRuleScripts(repopulateDropDowns);
       performCalculations(null);
       performLookups(null);
       performFormRules();
      }

   @Override
   public void removeSection(String sectionKey, Object infoBag)
   {

      Section section = (Section) infoBag;

      View sectionView = mFormFieldViews.get(sectionKey);
      mFormLayout.removeView(sectionView);

      // Field views are looked up by key here, so they must leave the layout before their keys are
      // dropped from mFormFieldViews below; the other order would leave orphan views on screen.
      for (Field field : section.getField())
      {
         View fieldView = mFormFieldViews.get(field.getFieldKey());
         mFormLayout.removeView(fieldView);
      }

      //Remove sections from key value pairs
      mFormFieldViews.remove(sectionKey);

      for (Field field : section.getField())
      {
         mFormFieldViews.remove(field.getFieldKey());

         // Drop the form tasks that are triggered by the removed field.
         Form form = GlobalState.getInstance().currentForm;
         if (form != null)
         {
            List<Task> tasks = form.getTasks();
            if (tasks != null && !tasks.isEmpty()) {
               // Edits the form's own task list in place. It drops only tasks whose trigger key
               // equals this field's key.
               tasks.removeIf(task -> task.getTriggerFieldKey().equals(field.getFieldKey()));
            }
         }

      }

      if (section.isRepeatable() && (section.getField() != null && section.getField().size() > 6))
      {
         // Uses the same "<sectionKey>_end" key that addSection registered.
         View formSectionEnd = mFormFieldViews.get(String.format("%s_end", sectionKey));
         mFormLayout.removeView(formSectionEnd);
         mFormFieldViews.remove(String.format("%s_end", sectionKey));
      }

      // Trigger fields are dropped before mFields is updated, the reverse of addSection's order.
      removeTriggers(section);

      mSections.remove(sectionKey);
      // Remove the section's fields
      for (Field field : section.getField())
      {
         mFields.remove(field.getFieldKey());
      }

      rebuildScripts(section);

      // Remove the section's data from our form model.
      GlobalState.getInstance().currentForm.removeSection(section);

      // Update all sibling sections' visual fields because the deleted section may
      // have been used in a filter to populate the sibling's data.
      if (section.getParent() != null)
      {
         if (section.getParent().getRepeatingSections() != null)
         {
            for (Section siblingSection : section.getParent().getRepeatingSections())
            {
               // Every view registered under a sibling section key must implement
               // FieldRefreshListener, or this cast throws ClassCastException.
               FieldRefreshListener refreshListener = (FieldRefreshListener) mFormFieldViews
                       .get(siblingSection.getSectionKey());
               if (refreshListener != null)
               {
                  refreshListener.render(null);
               }
            }
         }
      }

       Log.i("RULES", "**** REMOVE SECTION ****");
       ruleUtility.performAllTriggers(mEnableTriggers);
       performAllRules(null);
       buildRuleScripts(true);
       performCalculations(null);
       performLookups(null);
       performFormRules();
   }

   private void addTriggers(Section section)
   {
      for (Field field3 : section.getField())
      {
         if (field3.hasTriggers())
         {
            mTriggers.add(field3);
         }
      }
   }

   private void removeTriggers(Section section)
   {
      for (Field field3 : section.getField())
      {
         if (field3.hasTriggers())
         {
            // ArrayList.remove(Object) removes only the first element equal to the field.
            mTriggers.remove(field3);
         }
      }
   }

   @SuppressWarnings("ConstantConditions")
   @Override
   public boolean namesUnique(Object infoBag)
   {
      Section sectionToClone = (Section) infoBag;
      if ((sectionToClone != null))
      {
         for (Field field : sectionToClone.getField())
         {
            // Check if cloned name is unique against all fields using a hash map lookup
            if (mFields.containsKey(String.format("%s_%s", field.getFieldKey(),
                                                  sectionToClone.getSectionCounter())))
            {
               return false;
            }
         }
      }

      return true;
   }

   private AlertDialog.Builder failedWorkflowFieldKey()
   {

      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.email_field_not_found_in_form);
      dialog.setMessage(R.string.workflow_email_field_required_msg);

      dialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
      });
      return dialog;
   }

   private AlertDialog.Builder missingWorkflowFieldKey()
   {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.email_address_empty_in_form);

      // String concat is not ideal for localization of workflow_requires_email_address & workflow_requires_email_address2
      String messageString = getString(R.string.workflow_requires_email_address);
      // missingField must be set before this builder is used. The dialog message and the OK action
      // both read it.
      messageString += " \"" + missingField.getFieldName() + "\" ";
      messageString += getString(R.string.workflow_requires_email_address2);

      dialog.setMessage(messageString);

      dialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
         // scroll the missing field into view
         View fieldView = mFormFieldViews.get(missingField.getFieldKey());
         if (fieldView != null)
         {

            // must delay this because scrollTo will not work unless the form is fully rendered
            mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, fieldView.getTop()), 30);
         }
      });


      return dialog;
   }

   /**
    * Marks every field used as a field filter (sibling or from a different section) as used in a rule.
    * @param selectedForm Form to mark fields in
    */
   private void markFieldFilters(Form selectedForm)
   {
      for (Page page: selectedForm.getPage())
      {
         for (Section section2: page.getSection())
         {
            if (section2.isRepeatable() && section2.getRepeatingSections() != null)
            {
               // Repeating copies carry their own filter keys, so they are scanned as well as the
               // section's own fields below.
               for (Section section3: section2.getRepeatingSections())
               {
                  if (section3.getField() != null)
                  {
                     for (Field field: section3.getField())
                     {
                        // Variable fields are skipped. Filter keys resolve against mFields, so
                        // every field must be registered before this runs.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE))
                        {
                           Field filterField = mFields.get(field.getFieldFilterKey());
                           if (filterField != null)
                           {
                              filterField.setUsedInRule(true);
                           }
                        }
                     }
                  }
               }
            }
            for (Field field2: section2.getField())
            {
               if (!Utilities.stringIsBlank(field2.getFieldFilterKey()) && !field2.getFieldType().equals(FieldType.VARIABLE) )
               {
                  Field filterField = mFields.get(field2.getFieldFilterKey());
                  if (filterField != null)
                  {
                     filterField.setUsedInRule(true);
                  }
               }
            }
         }
      }
   }

   private boolean allowOfflineWorkflow(Workflow workflow)
   {
      // True only when current equals total and neither is zero: 3 of 3 gives true, 2 of 3 false,
      // 0 of 0 false.
      return workflow != null && workflow.getCurrent() != 0 && workflow.getTotal() != 0 && workflow.getCurrent() == workflow.getTotal();
   }

   @Override
   public void onTrimMemory(int level)
   {
      if (level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_RUNNING_CRITICAL
              || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_MODERATE
              || level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_UI_HIDDEN)
      {
         // Logs only when the level changes, so repeated calls at the same level stay quiet.
         if (lastTrimMemory != level)
         {
            lastTrimMemory = level;
            Utilities.logInfo("FormActivity", String.format("onTrimMemory(), LEVEL =  %s", level));
         }
      }
      super.onTrimMemory(level);
   }

   @Override
   public void onLowMemory()
   {
      // Log total and free memory in megabytes
      long total = Runtime.getRuntime().totalMemory() / 1048576;
      long free = Runtime.getRuntime().freeMemory() / 1048576;
      Utilities.logError("FormActivity", String.format("onLowMemory() - Memory low! total Memory %smb, free memory = %smb", total, free));
      super.onLowMemory();
   }

   @Override
   protected void onStop()
   {
      Utilities.logInfo("FormActivity", "onStop");
      super.onStop();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      Utilities.logRemote("FormActivity", "onPause");
      isActivityRunning = false;

      try
      {
         // The form is saved on every pause unless it has just been submitted.
         if (GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().isSubmitted())
         {
            // Persist form state to permanent disk storage using a background task.
            SaveFormInstanceTask saveFormTask = new SaveFormInstanceTask(getApplicationContext());
            saveFormTask.execute();
         }
         else
         {
            // Reset the flag here so future saves happen correctly
            if (GlobalState.getInstance().isSubmitted())
            {
               // Clearing the flag makes the next pause save again, so a submitted flag affects
               // only one pause.
               GlobalState.getInstance().setSubmitted(false);
            }
         }
      }
      catch (Exception e)
      {
         Utilities.logException(e);
         Utilities.logError("FormActivity", String.format("Error in onPause: %s", e.getMessage()));
      }

   }

   @Override
   protected void onDestroy()
   {
      Utilities.hideKeyBoard(this);
      if (progressDialog != null)
      {
         progressDialog.hideProgress();
      }

      try
      {
         Utilities.logInfo("FormActivity", "onDestroy");

         if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
         {
            LocationServiceHelper.destroy();
         }

      }
      catch (Exception e)
      {
         Utilities.logException(e);
         Utilities.logError("FormActivity", String.format("Error in onDestroy: %s", e.getMessage()));
      }

      super.onDestroy();
   }

   private void returnToAnonDispatch()
   {
      AlertDialog.Builder promptExit = new AlertDialog.Builder((this));
      promptExit.setTitle(R.string.exit_form_prompt);
      promptExit.setMessage(R.string.form_saved_but_not_submitted);
      promptExit.setPositiveButton(R.string.yes_uc, (dialog, which) -> {
         try
         {
            Toast.makeText(FormActivity.this, R.string.saving_form_data, Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.setClass(getBaseContext(), AnonymousDispatchCompleteActivity.class);
            intent.putExtra("Status", "Save");
            startActivity(intent);

         }
         catch (Exception ex)
         {
            Utilities.logError("FormActivity", ex.getMessage());
         }
      });

      promptExit.setNegativeButton(R.string.no_uc, (dialog, which) -> {
      });

      // Showing a dialog on a finishing or destroyed activity throws a window token error, so it
      // is skipped then.
      if (!isFinishing() && !isDestroyed())
      {
         promptExit.show();
      }
   }

   private void forceInvalidSessionLogout()
   {
      Utilities.logError("FormActivity", String.format("forceInvalidSessionLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s", loggingUserId, loggingAccountId, loggingUserName));
      AlertDialog.Builder invalidSessionDlg = new AlertDialog.Builder(this);
      invalidSessionDlg.setCancelable(false);
      invalidSessionDlg.setTitle(R.string.session_state);
      invalidSessionDlg.setMessage(R.string.session_timeout_msg_extended);
      invalidSessionDlg
              .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                 // send them back to startactivity for log in again
                 Intent intent = new Intent();
                 intent.putExtra("type", "logout");
                 intent.setClass(getBaseContext(), StartActivity.class);
                 startActivity(intent);
                 finish();
              });

      if (!isFinishing() && !isDestroyed())
      {
         invalidSessionDlg.show();
      }
   }

   private void forceUnexpectedErrorLogout(String title, String optionalMessage)
   {
      Utilities.logError("FormActivity", String.format("forceUnexpectedErrorLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s optionalMessage: %s", loggingUserId, loggingAccountId, loggingUserName, optionalMessage));
      String message = getString(R.string.unexpected_error_logout_msg);
      AlertDialog.Builder invalidSessionDlg = new AlertDialog.Builder(this);
      invalidSessionDlg.setCancelable(false);
      invalidSessionDlg.setTitle(title != null ? title : getString(R.string.unexpected_error));
      invalidSessionDlg.setMessage(optionalMessage != null ? optionalMessage : message);

      invalidSessionDlg
              .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                 // send them back to startactivity for log in again
                 Intent intent = new Intent();
                 intent.putExtra("type", "logout");
                 intent.setClass(getBaseContext(), StartActivity.class);
                 startActivity(intent);
                 finish();
              });

      // Only isFinishing is checked here, unlike forceInvalidSessionLogout.
      if (!isFinishing())
      {
         invalidSessionDlg.show();
      }
   }

   public void onButtonTaskLaunchClick(View v)
   {
      TasksUtils.handleButtonTaskLaunchClick(this, v, null, null, null);
   }

   /*
       Runs a remote lookup in the background and hands the result to the calling activity,
       which must be a RemoteLookupListener. The skipIfValue and sectionFieldKeyAppend values
       are passed back to the listener so it can tell a main section field from a copied one.
    */
   public static class RemoteLookupTask extends AsyncTask<Void, Void, Map<String, String>>
   {

      private final LookupField mLookupField;
      private final RemoteLookupListener mRemoteLookupListener;
      private final WeakReference<Activity> mActivity;
      private final int mFormId;
      private final boolean mSkipIfValue;
      private final String mSectionFieldKeyAppend;
      private final SharedProgressDialog progress = SharedProgressDialog.getInstance();

      RemoteLookupTask(LookupField lookupField, Activity activity, int formId, boolean skipIfValue, String sectionFieldKeyAppend)
      {
         mLookupField = lookupField;
         mActivity = new WeakReference<>(activity);
         mFormId = formId;
         mSkipIfValue = skipIfValue;
         mSectionFieldKeyAppend = sectionFieldKeyAppend;

         // The activity passed in must implement RemoteLookupListener, or this cast throws
         // ClassCastException. This field keeps a strong reference to the same activity for as
         // long as the task lives.
         mRemoteLookupListener = (RemoteLookupListener) mActivity.get();
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
         {
            progress.showProgress(mActivity.get(), mActivity.get().getString(R.string.retrieving_remote_lookup_data));
         }
      }

      @Override
      protected Map<String, String> doInBackground(Void... voids)
      {
         Map<String, String> dictionaryData = null;

         try
         {
            if (mLookupField != null)
            {
               LibraryUtils librarian = new LibraryUtils(mActivity.get());
               // Any exception turns into null, so the listener must accept a null map.
               dictionaryData = librarian.remoteLookup(mLookupField, mFormId);
            }
         }
         catch (Exception ex)
         {
            // return null to the app on failure
            dictionaryData = null;
         }

         return dictionaryData;
      }

      @Override
      protected void onCancelled()
      {
         super.onCancelled();
         if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
         {
            progress.hideProgress();
         }
      }

      @Override
      protected void onPostExecute(Map<String, String> dictionaryData)
      {
         super.onPostExecute(dictionaryData);
         // The result reaches the listener only while the activity is alive. Otherwise it is
         // dropped, and the progress dialog is not hidden here.
         if (mActivity.get() != null && !mActivity.get().isFinishing() && !mActivity.get().isDestroyed())
         {
            progress.hideProgress();
            mRemoteLookupListener.onRemoteLookupComplete(dictionaryData, mLookupField, mSkipIfValue, mSectionFieldKeyAppend);
         }
      }
   }

   private static class PerformLoginTask extends AsyncTask<String, String, AuthenticateResult>
   {
      private final WeakReference<Context> context;

      PerformLoginTask(Context context)
      {
         this.context = new WeakReference<>(context);
      }

      @Override
      protected AuthenticateResult doInBackground(String... params)
      {
         Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - entry  ");

         // params must hold the user name at index 0 and the password at index 1.
         String username = params[0];
         String password = params[1];
         AuthenticateResult userAccount = null;

         try
         {
            LibraryUtils library = new LibraryUtils(context.get());
            // authenticate against the library over http

            userAccount = library.authenticate(username, password, "");

            Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - after authenticate() ");

         }
         catch (GatekeeperException gex)
         {
            Utilities.logException(gex);
            Utilities.logError("FormActivity", String.format("PerformLoginTask() doInBackground() GEX %s", gex.getLocalizedMessage()));
         }
         catch (Exception ex)
         {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("PerformLoginTask() doInBackground() exception %s", ex.getLocalizedMessage()));
         }

         // Null means authentication failed for any reason; both exception types end here.
         return userAccount;
      }

   }

   private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper>
   {
      private static final String TAG = "WorkflowTask";

      @Override
      protected WorkflowWrapper doInBackground(Object... params)
      {
         WorkflowWrapper wrapper = null;
         try
         {
            // params[0] must be a Form. Any failure is logged and yields a null wrapper.
            Form processingForm = (Form) params[0];
            wrapper = WorkflowUtility.checkForWorkflowInfo(processingForm);
         }
         catch (Exception ex)
         {
            Utilities.logError(TAG, ex.getMessage());
         }
         return wrapper;
      }
   }

   private static class DownloadPDFTask extends AsyncTask<Object, String, String>
   {
      private final WeakReference<FormActivity> formActivity;
      SharedProgressDialog progressDialog;
      private int errorCode = 0;
      String mMediaPath = null;

      DownloadPDFTask(FormActivity activity, SharedProgressDialog progressDialog)
      {
         formActivity = new WeakReference<>(activity);
         this.progressDialog = progressDialog;
      }

      @Override
      protected void onProgressUpdate(String... values)
      {
         progressDialog.updateProgressMessage(values[0]);
      }

      @Override
      protected void onPreExecute()
      {
         progressDialog.showProgress(formActivity.get(), formActivity.get().getString(R.string.generating_pdf));
      }

      @Override
      protected String doInBackground(Object... params)
      {
         // returns the pdf path, or null when there are problems
         Form form = GlobalState.getInstance().currentForm;
         int byteCount = 0;

         try
         {
            InputStream inputStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());

            if (inputStream != null)
            {
               String mediaName = form.getSubmissionId();
               if (!Utilities.stringIsBlank(form.getDisplayReferenceMask()))
               {
                  // A slash in the rendered mask would act as a path separator, so "A/12" becomes
                  // "A_12.pdf".
                  mediaName = form.renderFormDisplayMask().replaceAll("/", "_");
               }
               mMediaPath = String.format("%s/%s.pdf", Utilities.getInternalStorageDirectory(), mediaName);
               File media = new File(mMediaPath);
               // Any earlier file with the same name is deleted first, so the download fully
               // replaces it.
               if (media.exists())
               {
                  media.delete();
                  media = new File(mMediaPath);
               }
               byteCount = Utilities.copy(inputStream, media);
               inputStream.close();
            }

         }
         catch (GatekeeperException gex)
         {
            Utilities.logError("FormActivity", String.format("DownloadPDFTask() %s", gex.getMessage()));
            // The status code is kept for onPostExecute, which shows the authentication message
            // only for 401.
            errorCode = gex.getStatusCode();
            return null;
         }
         catch (Exception ex)
         {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("DownloadPDFTask() %s", ex.getMessage()));
            return null;
         }

         // if size is less than 2000 bytes, we don't have a pdf
         if (byteCount < 2000)
         {
            return null;
         }

         // we have a pdf here
         return mMediaPath;
      }

      @Override
      protected void onPostExecute(String result)
      {
         // On success a dialog appears only if the file has gone missing since it was written.
         if (result != null && !result.isEmpty())
         {
            if (formActivity.get() != null && !formActivity.get().isFinishing())
            {
               progressDialog.hideProgress();
            }
            File mediaFile = new File(result);

            if (!mediaFile.exists())
            {
               AlertDialog.Builder debugDialog = new AlertDialog.Builder(formActivity.get());
               debugDialog.setTitle(R.string.pdf_generation_error);
               debugDialog.setMessage(R.string.pdf_generation_error_msg);

               debugDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

               });

               if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed())
               {
                  debugDialog.show();
               }
            }
         }
         else
         {
            if (formActivity.get() != null && !formActivity.get().isFinishing())
            {
               progressDialog.hideProgress();
            }
            AlertDialog.Builder debugDialog = new AlertDialog.Builder(formActivity.get());
            if (errorCode == 401)
            {
               debugDialog.setTitle(R.string.pdf_authentication_error);
               debugDialog.setMessage(R.string.pdf_authentication_error_msg);
            }
            else
            {
               debugDialog.setTitle(R.string.pdf_report_error);
               debugDialog.setMessage(R.string.pdf_generation_error_msg);
            }
            debugDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

            });

            if (formActivity.get() != null && !formActivity.get().isFinishing() && !formActivity.get().isDestroyed())
            {
               debugDialog.show();
            }
         }
      }
   }
}
