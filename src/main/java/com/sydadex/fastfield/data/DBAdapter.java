/*
 * Keeps the app's local SQLite store for dispatched forms, saved form instances, the form library
 * and its groups, cached logins, global and lookup lists, user-group members and a key/value
 * cache. Every DBAdapter shares one static SQLiteDatabase handle opened through a single
 * process-wide DatabaseHelper, so opening or closing through one adapter affects them all. Most
 * queries scope rows by the user and account ids read from GlobalState at call time, and most
 * reads catch failures, log them and return null, an empty list, zero or false. Form definitions
 * are JSON text, and those longer than MAX_SIZE characters are read back in slices and joined
 * before parsing. Lookup list data is downloaded as comma-separated lines and written into a table
 * per list, whose name and columns come from the list definition.
 */
package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.UserGroupUser;
import org.mindrot.jbcrypt.BCrypt;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here reads or writes through the static sqlDB, so a usable handle must exist before
 * any query runs; the constructor calls open() to provide it, and methods that may run after
 * another adapter closed the handle call open() again themselves.
 */
public class DBAdapter {

	private final static String TAG = "DBAdapter";
	/**
	 * Static, so one handle is shared by every adapter in the process; close() on any adapter
	 * closes it for all of them, and the next open() call on any adapter reopens it.
	 */
	private static SQLiteDatabase sqlDB;
	/**
	 * Always the instance returned by DatabaseHelper.getInstance, so every adapter holds the same
	 * helper and therefore the same database file.
	 */
	private final DatabaseHelper dbHelper;
	/**
	 * Slice length, in characters, for reading FormDef text with SQL substr; a FormDef longer than
	 * this is read through several queries and joined. formInstanceAdd also leaves FormDef unset
	 * for forms whose size is not below it, and formLibraryAdd compacts definitions longer than
	 * it.
	 */
	private static final int MAX_SIZE = 1000000;
    /**
     * Joins the parts of the index names generated for lookup tables, which start with "index_"
     * followed by the table name, this separator and the column list.
     */
    private static final String UNDER_SCORE = "_";

	/**
	 * Opens during construction so the shared handle exists before the first query; if it is
	 * already open, no new connection is made.
	 */
	public DBAdapter(Context context){
		dbHelper = DatabaseHelper.getInstance(context);
		this.open();
	}

	/**
	 * Reopens only when the shared handle is missing or closed. DatabaseHelper.open returns null
	 * when the database cannot be opened, which leaves sqlDB null; methods such as
	 * createGlobalListTables and formInstanceSimpleListByStatus check for that case.
	 */
	public DBAdapter open() throws SQLException {
		if(sqlDB == null || !sqlDB.isOpen()){
			sqlDB = dbHelper.open();
		}
		return this;
	}

	/**
	 * Closes the helper first and then the shared handle if it is still open; exceptions from
	 * closing the handle are swallowed here, and every other adapter loses the handle too until
	 * open() runs again.
	 */
	public void close(){
		dbHelper.close();
		try {
			if (sqlDB != null && sqlDB.isOpen()) {
				sqlDB.close();
			}
		}catch (Exception e){}
	}

	public boolean isDbOpen(){
		return sqlDB != null && sqlDB.isOpen();
	}

	/*
    FORM DISPATCH TABLE
    */

	public ArrayList<FormDispatch> formDispatchList(){
		// Returns the current user's dispatches in the current account, sorted by form name. If a
		// row fails while reading, the error is logged and the dispatches read before it are
		// returned, so the result can be partial or empty but never null.
		ArrayList<FormDispatch> forms = new ArrayList<>();

		StringBuilder data = new StringBuilder();
		data.append("SELECT DispatchId, FormId, FormName, FormThumbnailFileName, RefName, DispatchMessage, DispatchTitle, ");
		data.append("DatePublished, AccountId, DisplayMask, DueDate, Latitude, Longitude, LocationAddress, ");
		data.append("Version, Priority, Project, DispatchAttachments, WorkflowStatus, IsGroupDispatch, UserGroupUniqueId ");
		data.append("FROM FormDispatch WHERE UserID=? and AccountId=? ORDER BY FormName ASC");

		// The ids are read from GlobalState on every call, so after a user or account switch the
		// same adapter returns the new user's rows without being rebuilt.
		String[] args = new String[] {
                String.valueOf(GlobalState.getInstance().getCurrentUserId()),
                String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
        };

		// try-with-resources closes the cursor even when a row throws while being parsed.
		try(
			Cursor cursor = sqlDB.rawQuery(data.toString(), args)
		) {
			while(cursor.moveToNext()){
				// Parse record & populate list
				populateFormDispatchList(forms, cursor);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formDispatchList: %s", e.getMessage()));
		}

		return forms;
	}

	/**
	 * Same columns and ordering as the unfiltered overload, narrowed to rows whose form name,
	 * reference name or dispatch message contains the filter text.
	 */
	public ArrayList<FormDispatch> formDispatchList(String filter){
	    ArrayList<FormDispatch> forms = new ArrayList<>();

	    StringBuilder data = new StringBuilder();
        data.append("SELECT DispatchId, FormId, FormName, FormThumbnailFileName, RefName, DispatchMessage, ");
        data.append("DispatchTitle, Version, DatePublished, AccountId, DisplayMask, DueDate, Latitude, Longitude, ");
        data.append("LocationAddress, Priority, Project, DispatchAttachments, WorkflowStatus, IsGroupDispatch, UserGroupUniqueId ");
        data.append("FROM FormDispatch WHERE UserID=? AND AccountId=? AND (FormName Like ? OR RefName Like ? OR DispatchMessage Like ?) ");
        data.append("ORDER BY FormName ASC");

        // In the format string "%%" is a literal percent sign, so a filter of "pump" binds
        // "%pump%" and matches the text anywhere in the column; SQLite LIKE compares ASCII letters
        // without regard to case by default. A null filter is formatted as the text "null".
        String[] args = new String[]{
                String.valueOf(GlobalState.getInstance().getCurrentUserId()),
                String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
                String.format("%%%s%%", filter),
                String.format("%%%s%%", filter),
                String.format("%%%s%%", filter),
        };

	    try(
	    	Cursor cursor = sqlDB.rawQuery(data.toString(), args)
		){
            while(cursor.moveToNext()){
                populateFormDispatchList(forms, cursor);
            }
        }catch(Exception e){
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("formDispatchList(filter): %s", e.getMessage()));
        }

        return forms;
    }

	/**
	 * Builds one FormDispatch from the cursor's current row and appends it to forms. The cursor
	 * must select every column named below, as both formDispatchList queries do; a missing column
	 * makes getColumnIndex return -1 and the getter throw, which the caller's catch logs.
	 */
	private void populateFormDispatchList(ArrayList<FormDispatch> forms, Cursor cursor){
		// Parse record & populate list
		FormDispatch form = new FormDispatch();
		form.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
		form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));

		// A stored AccountId of 0 falls back to the current account from GlobalState, so the
		// returned dispatch always carries a non-zero account when one is signed in.
		if(cursor.getInt(cursor.getColumnIndex("AccountId"))!=0){
			form.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
		}else{
			form.setAccountId(GlobalState.getInstance().getCurrentAccountId());
		}

		form.setReferenceId(cursor.getString(cursor.getColumnIndex("RefName")));
		form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
		form.setFormThumbnailFileName(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
		form.setDispatchMessage(cursor.getString(cursor.getColumnIndex("DispatchMessage")));
		form.setDispatchTitle(cursor.getString(cursor.getColumnIndex("DispatchTitle")));
		form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
		// DatePublished is exposed as the form's updatedAt, the same field formDispatchAdd reads
		// when it writes DatePublished, so the value round-trips through that column.
		form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
		form.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
		form.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));

		// isNull is checked before reading, so a missing coordinate stays null instead of being
		// read as a number, which the Location test below relies on.
		Double latitude = null;
		Double longitude = null;
		if(!cursor.isNull(cursor.getColumnIndex("Latitude"))) {
			latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
		}
		if(!cursor.isNull(cursor.getColumnIndex("Longitude"))) {
			longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
		}
		String locationAddress = cursor.getString(cursor.getColumnIndex("LocationAddress"));

		// A Location is attached when both coordinates are present or the address is not blank.
		// For example latitude 12.5 with a NULL longitude and a blank address gives no location,
		// while the same row with an address gives a Location whose longitude is null.
		if((latitude != null && longitude != null) || (!Utilities.stringIsBlank(locationAddress))) {
			Location location = new Location(latitude, longitude, locationAddress);
			form.setLocation(location);
		}

		// The Priority text is mapped through Priority.get only when it is not blank, so an empty
		// column leaves the form's priority unset.
		if(!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority")))) {
			form.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
		}

		form.setProject(cursor.getString(cursor.getColumnIndex("Project")));
		form.setWorkflowStatus(cursor.getString(cursor.getColumnIndex("WorkflowStatus")));

		// IsGroupDispatch is stored as an integer, and any positive value counts as a group
		// dispatch.
		form.setGroupDispatch(cursor.getInt(cursor.getColumnIndex("IsGroupDispatch")) > 0);
		form.setUserGroupUniqueId(cursor.getString(cursor.getColumnIndex("UserGroupUniqueId")));

		// DispatchAttachments holds the JSON array written by formDispatchAdd. Entries that are
		// not JSON objects are skipped, and a parse error is logged while keeping the attachments
		// already added, so the dispatch itself is still listed.
		if(!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("DispatchAttachments")))) {
			String dispatchAttachmentsJson = cursor.getString(cursor.getColumnIndex("DispatchAttachments"));
			try{
				JSONArray jsonArray = new JSONArray(dispatchAttachmentsJson);
				for(int i = 0; i < jsonArray.length(); i++){
					JSONObject jsonObjAttachment = jsonArray.optJSONObject(i);
					if(jsonObjAttachment != null){
						form.addDispatchAttachment(
								new DispatchAttachment(jsonObjAttachment)
						);
					}
				}
			}catch(Exception e){
				Log.e(TAG, String.format("populateFormDispatchList - extract dispatch attachments: %s", e.getMessage()));
			}
		}

		forms.add(form);
	}

	/**
	 * Returns the InstanceId of the first FormInstance row saved for this dispatch and user, or
	 * null when no row exists or the query fails.
	 */
	public String getFormDispatchInProgressInstanceId(String dispatchId, int userId){
		String instanceId = null;

		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery(
					"SELECT InstanceId FROM FormInstance WHERE dispatchId=? and UserId=?",
					new String[]{dispatchId, String.valueOf(userId)});

			if(cursor.moveToNext()){
				instanceId = cursor.getString(cursor.getColumnIndex("InstanceId"));
			}

		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return instanceId;
	}

	/**
	 * Same lookup as getFormDispatchInProgressInstanceId, keyed by the instance's RefName instead
	 * of its DispatchId.
	 */
	public String getFormDispatchRefInProgressInstanceId(String dispatchRefId, int userId){
		String instanceId = null;

		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery(
					"SELECT InstanceId FROM FormInstance WHERE RefName=? and UserId=?",
					new String[]{dispatchRefId, String.valueOf(userId)});

			if(cursor.moveToNext()){
				instanceId = cursor.getString(cursor.getColumnIndex("InstanceId"));
			}

		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return instanceId;
	}

	/**
	 * Returns 0 both when no dispatch of the user has this reference name and when the query
	 * fails, so a caller cannot tell those cases apart; with duplicates, the first row's id is
	 * returned.
	 */
	public int getDispatchIdByReferenceId(String referenceId, int userId){
		int dispatchId = 0;
		Cursor cursor = null;
		try{
			cursor = sqlDB.rawQuery(
					"SELECT DispatchId FROM FormDispatch WHERE RefName=? and UserId=?",
					new String[]{referenceId, String.valueOf(userId)});

			if(cursor.moveToNext()){
				// populate active order
				dispatchId = cursor.getInt(cursor.getColumnIndex("DispatchId"));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return dispatchId;
	}

	/**
	 * Loads one of the current user's dispatches, parses its FormDef into a Form and copies the
	 * group-dispatch columns onto it. Returns null when the row is missing, FormDef is NULL or
	 * empty, or the JSON fails to parse; errors are logged, not thrown.
	 */
	public Form formDispatchGet(int dispatchId){
		Cursor cursor = null;
		Form form = null;
		String formDef = "";

		int userId = GlobalState.getInstance().getCurrentUserId();

		try {
			// The stored length picks the path: up to MAX_SIZE characters the row is read with one
			// query, anything longer is read in MAX_SIZE slices.
			long size = this.getFormDispatchSize(String.valueOf(dispatchId));

			if(size > MAX_SIZE){
				long start = 1;
				StringBuilder formDefJson = new StringBuilder();
				// SQLite substr positions start at 1. With a size of 2,500,000 the slices start at
				// 1, 1,000,001 and 2,000,001, each up to 1,000,000 characters long, and the loop
				// stops once start reaches 3,000,001.
				while(size >= start){
					StringBuilder query = new StringBuilder();
					query.append("SELECT substr(FormDef,");
					query.append(start);
					query.append(",");
					query.append(MAX_SIZE);
					query.append(") as FormDef");
					query.append(" FROM FormDispatch WHERE DispatchId=? and UserId=?");

					cursor = sqlDB.rawQuery(
							query.toString(),
							new String[]{String.valueOf(dispatchId), String.valueOf(userId)});

					if(cursor.getCount() == 1){
						cursor.moveToFirst();
						formDefJson.append(cursor.getString(cursor.getColumnIndex("FormDef")));
					}
					start = start + MAX_SIZE;
					// Each slice cursor is closed and set to null before the next query, so the
					// finally block only closes a cursor that is still open.
					cursor.close();
					cursor = null;
				}
				// If no slice query returned a row, the joined text is empty and form stays null
				// instead of failing to parse.
				if(formDefJson.length() > 0) {
					JSONObject jObject = new JSONObject(formDefJson.toString());
					form = new Form(jObject);

					// group dispatch columns are read with a separate query
					cursor = sqlDB.rawQuery(
							"SELECT IsGroupDispatch, UserGroupUniqueId FROM FormDispatch WHERE DispatchId=? and UserId=?",
							new String[]{String.valueOf(dispatchId), String.valueOf(userId)});

					if(cursor.getCount() == 1){
						cursor.moveToFirst();
						form.setGroupDispatch(cursor.getInt(cursor.getColumnIndex("IsGroupDispatch")) > 0);
						form.setUserGroupUniqueId(cursor.getString(cursor.getColumnIndex("UserGroupUniqueId")));
					}
				}
			}else {

				// Short definitions are read with SELECT *, which brings the group-dispatch
				// columns in the same row, so no second query is needed on this path.
				cursor = sqlDB.rawQuery(
						"SELECT * FROM FormDispatch WHERE DispatchId=? and UserId=?",
						new String[]{String.valueOf(dispatchId), String.valueOf(userId)});

				// getCount() must be exactly 1, so two rows with the same dispatch id for one user
				// leave form null.
				if (cursor.getCount() == 1) {
					// populate active order
					cursor.moveToFirst();
					formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
					boolean isGroupDispatch = cursor.getInt(cursor.getColumnIndex("IsGroupDispatch")) > 0;
					String userGroupUniqueId = cursor.getString(cursor.getColumnIndex("UserGroupUniqueId"));
					if(formDef != null) {
						JSONObject jObject = new JSONObject(formDef);
						form = new Form(jObject);
						form.setGroupDispatch(isGroupDispatch);
						form.setUserGroupUniqueId(userGroupUniqueId);
					}
				}
			}
		} catch (JSONException e){
		    Utilities.logException(e);
			Utilities.logError(TAG, String.format("formDispatchGet:invalidJson: %s : dispatch id = %s Form: %s", e.getMessage(), dispatchId, formDef));
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formDispatchGet exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return form;
	}

	/**
	 * Maps the stored status code through FormStatus.getByStatusCode. Returns null when there is
	 * no row, more than one row, or any error, since exceptions are ignored here.
	 */
	public FormStatus getFormStatus(String instanceId) {
		FormStatus formStatus = null;

		Cursor cursor = null;
		try {

			cursor = sqlDB.rawQuery(
					"SELECT FormStatus FROM FormInstance WHERE InstanceId=?",
					new String[]{instanceId}
			);

			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				formStatus = FormStatus
						.getByStatusCode(
								cursor.getInt(cursor.getColumnIndex("FormStatus"))
						);
			}

		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return formStatus;
	}

	/**
	 * Same as getFormStatus but matched on RefId, the column formInstanceAdd fills with the launch
	 * token for anonymous launches.
	 */
	public FormStatus getFormStatusByRefId(String refId) {
		FormStatus formStatus = null;

		Cursor cursor = null;
		try {

			cursor = sqlDB.rawQuery(
					"SELECT FormStatus FROM FormInstance WHERE RefId=?",
					new String[]{refId}
			);

			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				formStatus = FormStatus
						.getByStatusCode(
								cursor.getInt(cursor.getColumnIndex("FormStatus"))
						);
			}

		} catch (Exception ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return formStatus;
	}

	/**
	 * Inserts one dispatch row for the current user and account. Returns true when insert yields a
	 * positive row id; SQLiteDatabase.insert returns -1 on failure, and any exception is logged
	 * and reported as false.
	 */
	public Boolean formDispatchAdd(Form form){
		try {

			// Dates are reformatted from ISO 8601 to "yyyy-MM-dd HH:mm:ss" in the device's default
			// time zone; in this fixed-width form, text order equals time order.
			final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			ContentValues initialValues = new ContentValues();
			initialValues.put("DispatchId", form.getDispatchId());
			initialValues.put("DispatchMessage", form.getDispatchMessage());
			initialValues.put("DispatchTitle", form.getDispatchTitle());
			initialValues.put("FormId", form.getFormId());
			// UserId and AccountId come from GlobalState, not from the form, so a dispatch is
			// stored under whoever is signed in when it is added.
			initialValues.put("UserId", GlobalState.getInstance().getCurrentUserId());
			initialValues.put("FormName", form.getFormName());
			initialValues.put("FormDef", form.getFormDef());
			initialValues.put("Version", form.getVersion());
			initialValues.put("RefName", form.getReferenceId());
			initialValues.put("FormThumbnailFileName", form.getFormThumbnail());
			initialValues.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			initialValues.put("DisplayMask", form.getDisplayMaskValue());

			// A blank date leaves the column NULL, and populateFormDispatchList then reads a null
			// DatePublished or DueDate.
			if(!Utilities.stringIsBlank(form.getUpdatedAt())) {
				initialValues.put("DatePublished", fmt.format(Utilities.parse8601DateString(form.getUpdatedAt()).getTime()));
			}

			if(!Utilities.stringIsBlank(form.getDueDate())) {
				initialValues.put("DueDate", fmt.format(Utilities.parse8601DateString(form.getDueDate()).getTime()));
			}

			initialValues.put("FormGuid", form.getFormGuid());

			// With no Location the latitude, longitude and address columns stay NULL, which
			// populateFormDispatchList reads back as no location.
			if(form.getLocation() != null) {
				initialValues.put("Latitude", form.getLocation().getLatitude());
				initialValues.put("Longitude", form.getLocation().getLongitude());
				initialValues.put("LocationAddress", form.getLocation().getAddress());
			}

			if(!Utilities.stringIsBlank(form.getPriority())) {
				initialValues.put("Priority", form.getPriority().priorityName());
			}

			initialValues.put("Project", form.getProject());

			// Attachments are stored as a Gson JSON array, the shape populateFormDispatchList
			// parses back with JSONArray; a null or empty list leaves the column NULL.
			if (!Utilities.stringOrListIsEmpty(form.getDispatchAttachments())) {
				Gson gson = new Gson();
				String json = gson.toJson(form.getDispatchAttachments());
				initialValues.put("DispatchAttachments", json);
			}

			initialValues.put("WorkflowStatus", form.getWorkflowStatus());

			// ContentValues stores the Boolean as 1 or 0, the values that the IsGroupDispatch
			// filters in the count methods compare against.
			initialValues.put("IsGroupDispatch", form.isGroupDispatch());
			initialValues.put("UserGroupUniqueId", form.getUserGroupUniqueId());

			return sqlDB.insert("FormDispatch", null, initialValues) > 0;
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formDispatchAdd exception: %s", e.getMessage()));
		}
		return false;
	}

	public long formDispatchCountForUser(){
		// Counts the current user's dispatches in this account that are not group dispatches;
		// older rows get 0 from the column default added by doVersionFiveUpgrade, so they are
		// counted here.
		return DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormDispatch",
				"UserId=? and AccountId=? and IsGroupDispatch=0",
				new String[]{
						String.valueOf(GlobalState.getInstance().getCurrentUserId()),
						String.valueOf(GlobalState.getInstance().getCurrentAccountId())
				}
		);
	}

	public long formDispatchCountForGroup(){
		// Counterpart of formDispatchCountForUser for rows flagged 1; a value other than 0 or 1
		// would fall into neither count but is still in formDispatchTotalCountCurrentUser.
		return DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormDispatch",
				"UserId=? and AccountId=? and IsGroupDispatch=1",
				new String[]{
						String.valueOf(GlobalState.getInstance().getCurrentUserId()),
						String.valueOf(GlobalState.getInstance().getCurrentAccountId())
				}
		);
	}

	public long formDispatchTotalCountCurrentUser(){
		// Counts every dispatch of the current user in the current account, whatever its group
		// flag.
		return DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormDispatch",
				"UserId=? and AccountId=?",
				new String[]{
						String.valueOf(GlobalState.getInstance().getCurrentUserId()),
						String.valueOf(GlobalState.getInstance().getCurrentAccountId())
			}
		);
	}

	public long libraryGroupCount(){
		// Uses the same where clause as libraryGroupList, so this count agrees with the number of
		// groups that method lists.
		return DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormLibraryGroup",
				"UserId=? and (AccountId=? || AccountId=0)",
				new String[]{
						String.valueOf(GlobalState.getInstance().getCurrentUserId()),
						String.valueOf(GlobalState.getInstance().getCurrentAccountId())
				}
		);
	}

	public Boolean deleleGlobalLists(){
		// Clears both global list tables for all accounts. The result reflects only the
		// GlobalListValues delete, so it is false when that table was already empty even if
		// definition rows were removed.
		sqlDB.delete("GlobalList", null, null);
		int rows = sqlDB.delete("GlobalListValues", null, null);
		return rows > 0;
	}

	public Boolean deleleLookupLists(){
		// Get all Ids from Lookup list and delete DATA table
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT ListId FROM LookupList", new String[]{});
			ArrayList<String> tablesNames = null;
			if (cursor.getCount() > 0) {
				tablesNames = new ArrayList<>();
				while (cursor.moveToNext()) {
					tablesNames.add(cursor.getString(cursor.getColumnIndex("ListId")));
				}
			}
			if (tablesNames != null) {
				for (String list : tablesNames) {
					this.deleteLookupListDataTable(list);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error deleleLookupLists", "Error deleting lookups " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		int rows = sqlDB.delete("LookupList", null, null);
		return rows > 0;
	}

	public Boolean formDispatchDeleteAll(){
        // Removes the current user's dispatches in every account, not only the current one.
        int rows = sqlDB.delete("FormDispatch", "UserId=?",
                new String[]{String.valueOf(GlobalState.getInstance().getCurrentUserId())});
        return rows > 0;
    }

	public Boolean formDispatchDeleteInProgress(int id){
		// Deletes the current user's saved instances tied to one dispatch. An id of 0 is skipped,
		// so instances without a dispatch are never removed through this method.
		int rows = 0;
		if (id != 0){
			String[] args = new String[]{
					String.valueOf(id),
					String.valueOf(GlobalState.getInstance().getCurrentUserId())
			};

			rows = sqlDB.delete(
					"FormInstance",
					"DispatchId=? and UserId=?",
					args
			);
		}
		return rows > 0;
	}

    public Boolean formDispatchDelete(int id){
        // Deletes one of the current user's dispatches; false when nothing matched.
        String[] args = new String[]{
                String.valueOf(id),
                String.valueOf(GlobalState.getInstance().getCurrentUserId())
        };

		int rows = sqlDB.delete(
				"FormDispatch",
				"DispatchId=? and UserId=?",
				args
		);

        return rows > 0;
    }

	/*
    FORM INSTANCE TABLE
     */
	public long formInstanceCountByStatus(FormStatus status) {
		// Counts the current user's saved instances in one status within the current account.
		return DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormInstance",
				"FormStatus=? AND UserId=? AND AccountId=?",
				new String[]{
						String.valueOf(status.getStatusCode()),
						String.valueOf(GlobalState.getInstance().getCurrentUserId()),
						String.valueOf(GlobalState.getInstance().getCurrentAccountId())
				}
		);
	}

	public boolean formDispatchInProgress(String dispatchId){
		// True only when exactly one instance exists for the dispatch and current user; zero rows
		// and two or more rows both give false.
		long rows = DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormInstance",
				"DispatchId=? and UserId=?",
				new String[]{
						dispatchId,
						String.valueOf(GlobalState.getInstance().getCurrentUserId())
				}
		);
		return rows == 1;
	}

	public boolean formDispatchRefInProgress(String dispatchRefId, int userId){
		// Same exactly-one rule, keyed by RefName and an explicit user id instead of GlobalState.
		long rows = DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormInstance",
				"RefName=? and UserID=?",
				new String[]{
						dispatchRefId,
						String.valueOf(userId)
				}
		);

		return rows == 1;
	}

	/** Checks whether a form instance with the specified submission id exists with FormStatus 4 **/
	public boolean formInstanceExists(String submissionId){
		// Exactly one matching row is required, so a duplicated InstanceId gives false even when
		// both rows have status 4.
		long rows = DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormInstance",
				"InstanceId=? and FormStatus=4",
				new String[]{
						submissionId
				}
		);

		return rows == 1;
	}

	/** Checks whether a form instance with the specified submission id has been saved **/
	public boolean formExists(String submissionId){
		// Counts the instance in any status; like formInstanceExists, a duplicated InstanceId
		// gives false.
		long rows = DatabaseUtils.queryNumEntries(
				sqlDB,
				"FormInstance",
				"InstanceId=?",
				new String[]{
						submissionId
				}
		);

		return rows == 1;
	}

	/** Change saved form status **/
	public Boolean changeFormInstanceStatus(FormStatus newStatus, String instanceId){
		// Runs a compiled UPDATE so the status code is bound as an integer. Unlike most methods
		// here, SQL errors are not caught and reach the caller; true when at least one row
		// changed.
		boolean status = false;

		String update = "UPDATE FormInstance SET FormStatus=? WHERE InstanceId=?";
		SQLiteStatement stmt = sqlDB.compileStatement(update);

		stmt.bindLong(1, (long) newStatus.getStatusCode());
		stmt.bindString(2, instanceId);

		int rows = stmt.executeUpdateDelete();
		stmt.close();
		status = rows > 0;

		return status;
	}

	/*
	FORM LIBRARY TABLE
	 */

	/** Checks whether a form with the specified form id is in the form library **/
	public Boolean formExists(int formId){
		// Matches on FormId alone, so a form in any user's library counts. Any query error is
		// reported as false.
		try {
			long rows = DatabaseUtils.queryNumEntries(
					sqlDB,
					"FormLibrary",
					"FormId=?",
					new String[]{
							String.valueOf(formId)
					}
			);

			return rows > 0;
		}catch (Exception e){
			return false;
		}
	}

    public ArrayList<Integer> formDispatchInProgressIds() {
        // Collects the dispatch ids of the current user's saved instances, skipping rows whose
        // DispatchId is NULL or 0; an id appears once per instance, so it can repeat.
        ArrayList<Integer> dispatchIds = new ArrayList<>();

		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT DispatchId FROM FormInstance WHERE IFNULL(DispatchId,0) != 0 AND UserId=?",
					new String[]{String.valueOf(GlobalState.getInstance().getCurrentUserId())});

			while (cursor.moveToNext()) {
				dispatchIds.add(cursor.getInt(cursor.getColumnIndex("DispatchId")));
			}

        } catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formDispatchInProgressIds exception: %s", e.getMessage()));
        } finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        return dispatchIds;
    }

	public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus status, Boolean includeForm){
		// Lists the current user's instances in one status within the current account, most
		// recently updated first. When includeForm is true each entry also carries its parsed
		// Form.
		ArrayList<FormSimple> forms = new ArrayList<>();

		StringBuilder data = new StringBuilder();
		data.append("SELECT InstanceId, FormId, FormName, DateCreated, DateUpdated, FormThumbnailFileName, Version, ");
		data.append("DisplayMask, DueDate, Latitude, Longitude, LocationAddress, Priority, Project, DispatchId ");
		data.append("FROM FormInstance WHERE FormStatus=? AND UserId=? AND AccountId=? ORDER BY DateUpdated DESC");

		// FormDef is added to the select list only when needed; without it the rows stay small
		// even when definitions are large.
		if(includeForm){
			data = new StringBuilder();
			data.append("SELECT InstanceId, FormId, FormName, DateCreated, DateUpdated, FormThumbnailFileName, Version, ");
			data.append("DisplayMask, DueDate, Latitude, Longitude, LocationAddress, Priority, Project, DispatchId, FormDef ");
			data.append("FROM FormInstance WHERE FormStatus=? AND UserId=? AND AccountId=? ORDER BY DateUpdated DESC");
		}

		// A null shared handle, for example after DatabaseHelper.open failed, yields an empty list
		// and a log line instead of an exception.
		if(sqlDB != null){
			try(
					Cursor cursor = sqlDB.rawQuery(data.toString(), new String[]{
							String.valueOf(status.getStatusCode()),
							String.valueOf(GlobalState.getInstance().getCurrentUserId()),
							String.valueOf(GlobalState.getInstance().getCurrentAccountId())
					})
			) {
				while(cursor.moveToNext()){
					// Parse record & populate list
					FormSimple form = new FormSimple();
					form.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
					form.setAccountId(GlobalState.getInstance().getCurrentUserId());
					form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
					form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
					form.setCreatedAt(cursor.getString(cursor.getColumnIndex("DateCreated")));
					form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
					form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
					form.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
					form.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));

					Double latitude = null;
					Double longitude = null;
					if(!cursor.isNull(cursor.getColumnIndex("Latitude"))) {
						latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
					}
					if(!cursor.isNull(cursor.getColumnIndex("Longitude"))) {
						longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
					}
					String locationAddress = cursor.getString(cursor.getColumnIndex("LocationAddress"));

					if((latitude != null && longitude != null) || (!Utilities.stringIsBlank(locationAddress))) {
						Location location = new Location(latitude, longitude, locationAddress);
						form.setLocation(location);
					}

					if(!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority")))) {
						form.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
					}

					form.setProject(cursor.getString(cursor.getColumnIndex("Project")));
					form.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));

					// A FormDef that fails to parse is logged and the entry is still added without
					// a Form, so one bad instance does not empty the list.
					if(includeForm){
						String formDef = "";
						try{
							formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
							JSONObject jObject = new JSONObject(formDef);
							form.setFormDef(new Form(jObject));
						}catch (JSONException e){
							Utilities.logException(e);
							Utilities.logError(TAG, String.format("formInstanceSimpleListByStatus:invalidJson: %s", formDef));
						}
					}

					forms.add(form);
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("formInstanceSimpleListByStatus exception: %s", e.getMessage()));
			}
		}else{
			Utilities.logInfo(TAG, "formInstanceSimpleListByStatus() - Unexpected Null sqlDB.");
		}

		return forms;
	}

	public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus status, Boolean includeForm, String filter) {
		// Filtered variant: matches the filter anywhere in FormName, RefName or DisplayMask.
		// Unlike the unfiltered overload, its where clause does not include AccountId.
		ArrayList<FormSimple> forms = new ArrayList<>();

		StringBuilder data = new StringBuilder();
		data.append("SELECT InstanceId, FormId, FormName, DateCreated, DateUpdated, FormThumbnailFileName, Version, ");
		data.append("DisplayMask, DueDate, Latitude, Longitude, LocationAddress, Priority, Project, DispatchId ");
		data.append("FROM FormInstance WHERE FormStatus=? AND UserId=? AND (FormName Like ? OR RefName Like ? OR DisplayMask Like ?) ");
		data.append("ORDER BY DateUpdated DESC");

		if(includeForm){
			data = new StringBuilder();
			data.append("SELECT InstanceId, FormId, FormName, DateCreated, DateUpdated, FormThumbnailFileName, Version, ");
			data.append("DisplayMask, DueDate, Latitude, Longitude, LocationAddress, Priority, Project, DispatchId, FormDef ");
			data.append("FROM FormInstance WHERE FormStatus=? AND UserId=? AND (FormName Like ? OR RefName Like ? OR DisplayMask Like ?) ");
			data.append("ORDER BY DateUpdated DESC");
		}

		// All three LIKE parameters bind the same "%filter%" pattern, one per searched column.
		try(
				Cursor cursor = sqlDB.rawQuery(data.toString(), new String[]{
						String.valueOf(status.getStatusCode()),
						String.valueOf(GlobalState.getInstance().getCurrentUserId()),
						String.format("%%%s%%", filter),
						String.format("%%%s%%", filter),
						String.format("%%%s%%", filter)
				})
		) {
			while(cursor.moveToNext()){
				// Parse record & populate list
				FormSimple form = new FormSimple();
				form.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
				form.setAccountId(GlobalState.getInstance().getCurrentUserId());
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setCreatedAt(cursor.getString(cursor.getColumnIndex("DateCreated")));
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
				form.setDisplayMask(cursor.getString(cursor.getColumnIndex("DisplayMask")));
				form.setDueDate(cursor.getString(cursor.getColumnIndex("DueDate")));

				Double latitude = null;
				Double longitude = null;
				if(!cursor.isNull(cursor.getColumnIndex("Latitude"))) {
					latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				}
				if(!cursor.isNull(cursor.getColumnIndex("Longitude"))) {
					longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				}
				String locationAddress = cursor.getString(cursor.getColumnIndex("LocationAddress"));

				if((latitude != null && longitude != null) || (!Utilities.stringIsBlank(locationAddress))) {
					Location location = new Location(latitude, longitude, locationAddress);
					form.setLocation(location);
				}

				if(!Utilities.stringIsBlank(cursor.getString(cursor.getColumnIndex("Priority")))) {
					form.setPriority(Priority.get(cursor.getString(cursor.getColumnIndex("Priority"))));
				}

				form.setProject(cursor.getString(cursor.getColumnIndex("Project")));
				form.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));

				if(includeForm){
					String formDef = "";
					try{
						formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
						JSONObject jObject = new JSONObject(formDef);
						form.setFormDef(new Form(jObject));
					}catch (JSONException e){
						Utilities.logException(e);
						Utilities.logError(TAG, String.format("formInstanceSimpleListByStatus:invalidJson: %s", formDef));
					}
				}

				forms.add(form);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceSimpleListByStatus exception: %s", e.getMessage()));
		}

		return forms;
	}

	private int getFormDispatchSize(String dispatchId){
		// Returns length(FormDef) in characters for one of the current user's dispatches; 0 when
		// the row is missing, FormDef is NULL, or the query fails. formDispatchGet compares the
		// result with MAX_SIZE.
		int size = 0;
		Cursor cursor = null;

		try{
			cursor = sqlDB.rawQuery(
					"SELECT length(FormDef) FROM FormDispatch WHERE DispatchId=? AND UserId=?",
					new String[]{ dispatchId, String.valueOf(GlobalState.getInstance().getCurrentUserId()) });

			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				size = cursor.getInt(0);
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return size;
	}

	private int getFormSize(String instanceId){
		// Same size probe for a saved instance by InstanceId, used by formInstanceGet and
		// formInstanceGetString to choose between one query and slicing.
		int size = 0;
		Cursor cursor = null;

		try{
			cursor = sqlDB.rawQuery(
					"SELECT length(FormDef) FROM FormInstance WHERE InstanceId=?",
					new String[]{ instanceId });

			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				size = cursor.getInt(0);
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return size;
	}

	private int getFormSizeAnon(String refId){
		// Size probe keyed by RefId, used by getAnonDispatchForm.
		int size = 0;
		Cursor cursor = null;

		try{
			cursor = sqlDB.rawQuery(
					"SELECT length(FormDef) FROM FormInstance WHERE RefId=?",
					new String[]{ refId });

			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				size = cursor.getInt(0);
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return size;
	}

	private int getFormSizeFromLibrary(int formId, int userId){
		// Size probe for one user's library form, used by formLibraryGet.
		int size = 0;
		Cursor cursor = null;

		try{
			cursor = sqlDB.rawQuery(
					"SELECT length(FormDef) FROM FormLibrary WHERE formId=? and UserId=?",
					new String[]{ String.valueOf(formId), String.valueOf(userId)});

			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				size = cursor.getInt(0);
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}

		return size;
	}

	public int getFormVersionFromLibrary(int formId, int userId){
		// Returns the stored library version, or 0 when the form is not in that user's library or
		// the query fails, so 0 also means absent.
		int version = 0;
		Cursor cursor = null;
		try{
			cursor = sqlDB.rawQuery(
					"SELECT Version FROM FormLibrary WHERE formId=? and UserId=?",
					new String[]{ String.valueOf(formId), String.valueOf(userId)});

			if(cursor.moveToNext()){
				// populate version
				version = cursor.getInt(cursor.getColumnIndex("Version"));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return version;
	}

	public Form formInstanceGet(String instanceId) {
		// Loads a saved instance by InstanceId into a Form, slicing FormDef above MAX_SIZE.
		// Returns null when the row is missing, FormDef is NULL, the joined slices are 7
		// characters or fewer, or the JSON does not parse.
		Cursor cursor = null;
		Form form = null;
		String formDef = "";
		try {

			long size = this.getFormSize(instanceId);

			if(size > MAX_SIZE){
				long start = 1;
				StringBuilder formDefJson = new StringBuilder();
				// Same slicing as formDispatchGet; for example 1,200,000 characters take two
				// queries, starting at 1 and at 1,000,001.
				while(size >= start){
					StringBuilder query = new StringBuilder();
					query.append("SELECT substr(FormDef,");
					query.append(start);
					query.append(",");
					query.append(MAX_SIZE);
					query.append(") as FormDef");
					query.append(" FROM FormInstance WHERE InstanceId=?");

					cursor = sqlDB.rawQuery(
							query.toString(),
							new String[]{instanceId});

					if(cursor.getCount() == 1){
						cursor.moveToFirst();
						formDefJson.append(cursor.getString(cursor.getColumnIndex("FormDef")));
					}
					start = start + MAX_SIZE;
					cursor.close();
					cursor = null;
				}
				// Joined text of 7 characters or fewer is not parsed and leaves form null.
				if(formDefJson.length() > 7){
					formDef = formDefJson.toString();
					// The text ":Infinity," is rewritten to ":0.0," before parsing, so such a
					// value is read back as 0.0; an Infinity followed by "}" or "]" is not
					// rewritten. replaceAll takes a regular expression, but this pattern has no
					// special characters.
					if(formDef.contains(":Infinity,"))
						formDef = formDef.replaceAll(":Infinity,", ":0.0,");
					JSONObject jObject = new JSONObject(formDef);
					form = new Form(jObject);
				}
			}else{
				cursor = sqlDB.rawQuery(
						"SELECT * FROM FormInstance WHERE InstanceId=?",
						new String[]{instanceId});

				if (cursor.getCount() == 1) {
					// populate active order
					cursor.moveToFirst();
					formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
					if(formDef != null){
						// Same rewrite on the single-query path, applied only when FormDef is not
						// NULL.
						if(formDef.contains(":Infinity,"))
							formDef = formDef.replaceAll(":Infinity,", ":0.0,");
						JSONObject jObject = new JSONObject(formDef);
						form = new Form(jObject);
					}
				}
			}
		} catch (JSONException e){
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceGet:invalidJson: %s : %s", e.getMessage(), formDef));
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceGet exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return form;
	}

	public Form getAnonDispatchForm(String refId) {
		// Anonymous counterpart of formInstanceGet, keyed by RefId, which formInstanceAdd sets to
		// the launch token, with UserId 0, for anonymous launches.
		Cursor cursor = null;
		Form form = null;
		String formDef = "";
		try {

			long size = this.getFormSizeAnon(refId);

			if(size > MAX_SIZE){
				long start = 1;
				StringBuilder formDefJson = new StringBuilder();
				while(size >= start){
					StringBuilder query = new StringBuilder();
					query.append("SELECT substr(FormDef,");
					query.append(start);
					query.append(",");
					query.append(MAX_SIZE);
					query.append(") as FormDef");
					query.append(" FROM FormInstance WHERE RefId=?");

					cursor = sqlDB.rawQuery(
							query.toString(),
							new String[]{refId});

					if(cursor.getCount() == 1){
						cursor.moveToFirst();
						formDefJson.append(cursor.getString(cursor.getColumnIndex("FormDef")));
					}
					start = start + MAX_SIZE;
					cursor.close();
					cursor = null;
				}
				if(formDefJson.length() > 7){
					formDef = formDefJson.toString();
					if(formDef.contains(":Infinity,"))
						formDef = formDef.replaceAll(":Infinity,", ":0.0,");
					JSONObject jObject = new JSONObject(formDef);
					form = new Form(jObject);
				}
			}else{
				cursor = sqlDB.rawQuery(
						"SELECT * FROM FormInstance WHERE RefId=?",
						new String[]{refId});

				if (cursor.getCount() == 1) {
					// populate active order
					cursor.moveToFirst();
					formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
					if(formDef != null){
						if(formDef.contains(":Infinity,"))
							formDef = formDef.replaceAll(":Infinity,", ":0.0,");
						JSONObject jObject = new JSONObject(formDef);
						form = new Form(jObject);
					}
				}
			}
		} catch (JSONException e){
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("getAnonDispatchForm:invalidJson: %s : %s", e.getMessage(), formDef));
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("getAnonDispatchForm exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return form;
	}

	public String formInstanceGetString(String instanceId) {
		// Returns the raw FormDef text instead of a Form, using the same size probe and slicing.
		// Gives "" when the row is missing or a query fails, and null when the column is NULL on
		// the single-query path.
		Cursor cursor = null;
		String formDef = "";
		try {

			long size = this.getFormSize(instanceId);

			if(size > MAX_SIZE){
				long start = 1;
				StringBuilder formDefJson = new StringBuilder();
				while(size >= start){
					StringBuilder query = new StringBuilder();
					query.append("SELECT substr(FormDef,");
					query.append(start);
					query.append(",");
					query.append(MAX_SIZE);
					query.append(") as FormDef");
					query.append(" FROM FormInstance WHERE InstanceId=?");

					cursor = sqlDB.rawQuery(
							query.toString(),
							new String[]{instanceId});

					if(cursor.getCount() == 1){
						cursor.moveToFirst();
						formDefJson.append(cursor.getString(cursor.getColumnIndex("FormDef")));
					}
					start = start + MAX_SIZE;
					cursor.close();
					cursor = null;
				}
				// No length check or Infinity rewrite is applied here; callers get the stored text
				// exactly as joined.
				formDef = formDefJson.toString();
			}else {

				cursor = sqlDB.rawQuery(
						"SELECT * FROM FormInstance WHERE InstanceId=?",
						new String[]{instanceId});

				if (cursor.getCount() == 1) {
					// populate active order
					cursor.moveToFirst();
					formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceGetString exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return formDef;
	}

    public Boolean formInstanceAdd(Form form) {
        // Saves a new instance with status IN_PROGRESS.
        return formInstanceAdd(form, FormStatus.IN_PROGRESS);
    }

	public Boolean formInstanceAdd(Form form, FormStatus status){
		// Inserts a new FormInstance row with created and updated stamps of now. Returns true when
		// the insert yields a positive row id, false on -1 or any logged exception.
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("InstanceId", form.getSubmissionId());
			// Anonymous launches are stored under UserId 0 with RefId set to the launch token,
			// which getAnonDispatchForm and getFormStatusByRefId look up.
			if(GlobalState.getInstance().isAnonDispatchLaunch()){
				initialValues.put("UserId", 0);
				initialValues.put("RefId", GlobalState.getInstance().getLaunchToken());
			}else {
				initialValues.put("UserId", GlobalState.getInstance().getCurrentUserId());
			}
			initialValues.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			initialValues.put("FormId", form.getFormId());
			initialValues.put("FormName", form.getFormName());
			initialValues.put("RefName", form.getReferenceId());
			// FormDef is written only when the form's size is below MAX_SIZE; otherwise the column
			// stays NULL on insert. formInstanceUpdate has no such size limit.
			if(form.getSize() < MAX_SIZE) {
				if(!Utilities.stringIsBlank((form.formToJSonString()))) {
					initialValues.put("FormDef", form.formToJSonString());
				}else{
					Utilities.logError(TAG, "formInstanceAdd Something bad happened during json serialization");
				}
			}
			final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			initialValues.put("Version", form.getVersion());
			initialValues.put("FormStatus", status.getStatusCode());
			// Both stamps use the fixed-width local-time format, so the DateUpdated DESC ordering
			// in the list queries sorts by time even though the column is text.
			initialValues.put("DateCreated", fmt.format(new Date()));
			initialValues.put("DateUpdated", fmt.format(new Date()));
			initialValues.put("FormThumbnailFileName", form.getFormThumbnail());
			initialValues.put("DispatchId", form.getDispatchId());
			initialValues.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			initialValues.put("DisplayMask", form.getDisplayMaskValue());
			if(!Utilities.stringIsBlank(form.getDueDate())) {
				initialValues.put("DueDate", fmt.format(Utilities.parse8601DateString(form.getDueDate()).getTime()));
			}
			// FormGuid is stored as given; no method in this class reads it back.
			initialValues.put("FormGuid", form.getFormGuid());
			if(form.getLocation() != null) {
				initialValues.put("Latitude", form.getLocation().getLatitude());
				initialValues.put("Longitude", form.getLocation().getLongitude());
				initialValues.put("LocationAddress", form.getLocation().getAddress());
			}
			if(!Utilities.stringIsBlank(form.getPriority())) {
				initialValues.put("Priority", form.getPriority().priorityName());
			}
			initialValues.put("Project", form.getProject());

			return sqlDB.insert("FormInstance", null, initialValues) > 0;
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceAdd exception: %s", e.getMessage()));
		}
		return false;
	}

	public Boolean formInstanceDelete(String instanceId){
		// Deletes by InstanceId alone, without a user check; false when no row matched.
		String[] args = new String[]{ instanceId };

		int rows = sqlDB.delete(
				"FormInstance",
				"InstanceId=?",
				args);

		return rows > 0;
	}

	public Boolean formInstanceUpdate(Form form, FormStatus status){
		// Rewrites name, FormDef, owner, account, status, update time and display mask of the row
		// whose InstanceId equals the form's submission id. Returns false when no row matched or
		// an exception was logged.
		try {
			ContentValues data = new ContentValues();
			data.put("FormName", form.getFormName());
			String jsonString = form.formToJSonString();
            // A blank serialization leaves the stored FormDef unchanged rather than overwriting it
            // with empty text.
            if (!Utilities.stringIsBlank(jsonString)) {
                data.put("FormDef", jsonString);
            }else{
                Utilities.logError(TAG, "formInstanceUpdate Something bad happend during json serialization");
            }
			// The owner columns follow the same anonymous rule as formInstanceAdd, so an instance
			// saved again during an anonymous launch keeps UserId 0 and its RefId.
			if(GlobalState.getInstance().isAnonDispatchLaunch()){
				data.put("UserId", 0);
				data.put("RefId", GlobalState.getInstance().getLaunchToken());
			}else {
				data.put("UserId", GlobalState.getInstance().getCurrentUserId());
			}

			data.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			data.put("FormStatus", status.getStatusCode());
			data.put("DateUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			data.put("DisplayMask", form.getDisplayMaskValue());

			String[] args = new String[] { String.valueOf(form.getSubmissionId()) };

			int rows = sqlDB.update(
					"FormInstance",
					data,
					"InstanceId=?",
					args
			);

			return rows > 0;

		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceUpdate exception: %s", e.getMessage()));
		}
		return false;
	}

	/*
	FORM LIBRARY TABLE
	 */

	public long formLibraryCount(){
		// Counts the current user's library forms in every account.
		return DatabaseUtils.queryNumEntries(sqlDB,
				"FormLibrary",
				"UserId=?",
				new String[]{
						String.valueOf(GlobalState.getInstance().getCurrentUserId())
				}
		);
	}

	public ArrayList<FormSimple> formLibrarySimpleList() {
		// Lists the current user's library forms in the current account by name, without FormDef,
		// so large definitions are not loaded for a list.
		ArrayList<FormSimple> forms = new ArrayList<>();

		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName " +
					"FROM FormLibrary WHERE UserID=? AND AccountId=? ORDER BY FormName ASC",
					new String[]{String.valueOf(GlobalState.getInstance().getCurrentUserId()),
							String.valueOf(GlobalState.getInstance().getCurrentAccountId())
					});

			while (cursor.moveToNext()) {

				// Parse record & populate list
				FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentUserId());
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));

				forms.add(form);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formLibrarySimpleList exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return forms;
	}

	public ArrayList<FormSimple> formLibrarySimpleList(int libraryId) {
		ArrayList<FormSimple> forms = new ArrayList<>();

		Cursor cursor = null;
		try {
			// Joins FormLibraryForms to FormLibrary on FormId; the unqualified UserId and
			// AccountId resolve to FormLibrary, since FormLibraryForms only has FormLibraryId and
			// FormId.
			cursor = sqlDB.rawQuery("SELECT F.FormId, F.FormName, F.DatePublished, F.Version, F.FormThumbnailFileName " +
							"FROM FormLibrary F, FormLibraryForms L " +
							" WHERE L.formLibraryId=? and L.FormId=F.FormId and UserId=? and AccountId=? ORDER BY FormName ASC",
					new String[]{
							String.valueOf(libraryId),
							String.valueOf(GlobalState.getInstance().getCurrentUserId()),
							String.valueOf(GlobalState.getInstance().getCurrentAccountId())
					});

			while (cursor.moveToNext()) {

				// Parse record & populate list
				FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentUserId());
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));

				forms.add(form);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formLibrarySimpleList exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return forms;
	}

	public ArrayList<LibraryGroup> libraryGroupList() {
		// Lists the library groups with their stored form counts, sorted by library name.
		ArrayList<LibraryGroup> libraries = new ArrayList<>();

		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT LibraryName, FormLibraryId, FormCount FROM FormLibraryGroup WHERE UserID=? and (AccountId=? || AccountId=0) ORDER BY LibraryName ASC",
					new String[]{String.valueOf(GlobalState.getInstance().getCurrentUserId()),
							String.valueOf(GlobalState.getInstance().getCurrentAccountId())
					});

			while (cursor.moveToNext()) {

				// Parse record & populate list
				LibraryGroup library = new LibraryGroup();
				library.setLibraryId(cursor.getInt(cursor.getColumnIndex("FormLibraryId")));
				library.setLibraryName(cursor.getString(cursor.getColumnIndex("LibraryName")));
				library.setCount(cursor.getInt(cursor.getColumnIndex("FormCount")));
				libraries.add(library);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("libraryGroupList exception: %s", e.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return libraries;
	}

    public ArrayList<FormSimple> formLibrarySimpleList(String filter) {
        ArrayList<FormSimple> forms = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Matches the filter anywhere in FormName or RefName; the pattern is built by
            // concatenation and gives the same "%filter%" as String.format elsewhere.
            cursor = sqlDB.rawQuery("SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND AccountId=? AND (FormName Like ? OR RefName Like ?) ORDER BY FormName ASC",
                    new String[]{String.valueOf(GlobalState.getInstance().getCurrentUserId()),
                            String.valueOf(GlobalState.getInstance().getCurrentAccountId()),
                            "%" + filter + "%",
                            "%" + filter + "%"
                    });

            while (cursor.moveToNext()) {

                // Parse record & populate list
                FormSimple form = new FormSimple();
				form.setAccountId(GlobalState.getInstance().getCurrentUserId());
                form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
                form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
                form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
                form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
                form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));

                forms.add(form);
            }
        } catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formLibrarySimpleList exception: %s", e.getMessage()));
        }
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

        return forms;
    }

	public Form formLibraryGet(int formId, int userId){
		// Loads one user's library form, slicing FormDef above MAX_SIZE. On the single-query path
		// it also records the text length as the form's size; returns null when no single row
		// matches or parsing fails.
		Cursor cursor = null;
		Form form = null;
		String formDef = "";
		try {

			long size = this.getFormSizeFromLibrary(formId, userId);

			if(size > MAX_SIZE){
				long start = 1;
				StringBuilder formDefJson = new StringBuilder();
				while(size >= start){
					StringBuilder query = new StringBuilder();
					query.append("SELECT substr(FormDef,");
					query.append(start);
					query.append(",");
					query.append(MAX_SIZE);
					query.append(") as FormDef");
					query.append(" FROM FormLibrary WHERE FormId=? AND UserId = ?");

					cursor = sqlDB.rawQuery(
							query.toString(),
							new String[]{
									String.valueOf(formId),
									String.valueOf(userId)
							});

					if(cursor.getCount() == 1){
						cursor.moveToFirst();
						formDefJson.append(cursor.getString(cursor.getColumnIndex("FormDef")));
					}
					start = start + MAX_SIZE;
					cursor.close();
					cursor = null;
				}
				// The joined slices are parsed directly; empty text throws JSONException, which is
				// logged and leaves form null.
				JSONObject jObject = new JSONObject(formDefJson.toString());
				form = new Form(jObject);
			}else {

				cursor = sqlDB.rawQuery(
						"SELECT * FROM FormLibrary WHERE FormId = ? AND UserId = ?",
						new String[]{
								String.valueOf(formId),
								String.valueOf(userId)
						});

				if (cursor.getCount() == 1) {
					// populate active order
					cursor.moveToFirst();
					formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
					JSONObject jObject = new JSONObject(formDef);
					form = new Form(jObject);
					// The sliced path does not call setSize, so only definitions up to MAX_SIZE
					// characters carry their length.
					form.setSize(formDef.length());
				}
			}
		} catch (JSONException e){
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstancGet:invalidJson: %s : %s", e.getMessage(), formDef));
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formInstanceGet exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return form;
	}

	public Boolean formLibraryAdd(Form form){
		// Stores a library form under the current user and account. A definition longer than
		// MAX_SIZE is first passed through Utilities.removeUnquotedWhiteSpaces before it is
		// stored.
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put("FormId", form.getFormId());
			initialValues.put("UserId", GlobalState.getInstance().getCurrentUserId());
			initialValues.put("FormName", form.getFormName());
			String formDef = form.getFormDef();
			if(formDef.length() > MAX_SIZE)
				formDef = Utilities.removeUnquotedWhiteSpaces(formDef);
			initialValues.put("FormDef", formDef);
			initialValues.put("Version", form.getVersion());
			initialValues.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
			initialValues.put("FormThumbnailFileName", form.getFormThumbnail());

			// A blank updatedAt stamps the current time; a value that fails to parse is logged and
			// DatePublished is left unset, but the row is still inserted.
			try{
				String updatedAt = form.getUpdatedAt();
				if(!Utilities.stringIsBlank(updatedAt)) {
					Calendar calendar = Utilities.parse8601DateString(updatedAt);
					final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					initialValues.put("DatePublished", fmt.format(calendar.getTime()));
				}else{
					Calendar calendar = new GregorianCalendar();
					final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					initialValues.put("DatePublished", fmt.format(calendar.getTime()));
				}
			} catch(Exception e){
				Utilities.logException(e);
				Utilities.logError(TAG, "formLibraryAdd : Error converting updatedAt Form field value");
			}

			return sqlDB.insert("FormLibrary", null, initialValues) > 0;
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("formLibraryAdd exception: %s", e.getMessage()));
		}
		return false;
	}

	public Boolean formLibraryDeleteAll(){
		// Clears the current user's library in every account.
		int rows = sqlDB.delete("FormLibrary", "UserId=?",
                new String[]{String.valueOf(GlobalState.getInstance().getCurrentUserId())});
		return rows > 0;
	}

	public Boolean formLibraryDelete(int formId){
		// Deletes one form from the current user's library; its FormLibraryForms links are not
		// touched.
		int rows = sqlDB.delete(
				"FormLibrary",
				"FormId=? AND UserId=?",
				new String[]{
						String.valueOf(formId),
                        String.valueOf(GlobalState.getInstance().getCurrentUserId())
				});

		return rows > 0;
	}

	/*
	USER TABLE
	 */

	private Boolean userDelete(int userId){
		// Removes the cached login row for a user id; userPersist calls it before inserting, so
		// each user id keeps a single row.
		String[] args = new String[]{ String.valueOf(userId) };

		int rows = sqlDB.delete(
				"User",
				"UserId=?",
				args
		);

		return rows > 0;
	}

	public AuthenticateResult userLogin(String username, String password){
		// Checks a password offline against the cached bcrypt hash. Returns the cached session
		// details on a match, or null when the name is unknown, the password differs, or an error
		// is logged.
		Cursor cursor = null;
		AuthenticateResult result = null;
		try {
			// With several rows under one user name, only the most recent LastLoginDate row is
			// checked; older rows are ignored even if their hash would match.
			cursor = sqlDB.rawQuery("SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC", new String[]{username});
			if(cursor.getCount() >= 1){

				cursor.moveToFirst();
				int userId = cursor.getInt(cursor.getColumnIndex("UserId"));
				// The stored hash was made by userPersist from the trimmed password, and checkpw
				// trims the input too, so "secret " and "secret" match the same hash.
				String storedHash = cursor.getString(cursor.getColumnIndex("Password"));

				//BCrypt
				if (BCrypt.checkpw(password.trim(), storedHash)){
					result = new AuthenticateResult();
					result.setUserId(userId);
					result.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
					result.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
					result.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
					result.setSessionToken(cursor.getString(cursor.getColumnIndex("SessionToken")));
					result.setSessionExpiration(cursor.getString(cursor.getColumnIndex("SessionExpiration")));
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("userLogin exception: %s", e.getMessage()));
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public AuthenticateResult userLoginNoPassword(String username){
		// Returns the cached session for the newest row with this user name without any password
		// check; null when none exists or the query fails.
		AuthenticateResult result = null;
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC", new String[]{username});
			if (cursor.getCount() >= 1) {

				cursor.moveToFirst();
				int userId = cursor.getInt(cursor.getColumnIndex("UserId"));
				result = new AuthenticateResult();
				result.setUserId(userId);
				result.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				result.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
				result.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
				result.setSessionToken(cursor.getString(cursor.getColumnIndex("SessionToken")));
				result.setSessionExpiration(cursor.getString(cursor.getColumnIndex("SessionExpiration")));
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, "userLogin exception: " + e.getMessage());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public Boolean userPersist(int userId, int accountId, String userName, String userPassword, String firstName, String lastName, String sessionToken, String sessionExpiration){
		// Replaces a user's cached login: any row with the same userId is deleted, then a new row
		// is inserted with a bcrypt hash of the trimmed password and both login dates set to now.
		boolean status = false;

		try{
			this.userDelete(userId);

			ContentValues initialValues = new ContentValues();
			initialValues.put("UserId", userId);
			initialValues.put("AccountId", accountId);
			initialValues.put("UserName", userName);
			initialValues.put("FirstName", firstName);
			initialValues.put("LastName", lastName);
			initialValues.put("SessionToken", sessionToken);
			initialValues.put("SessionExpiration", sessionExpiration);

			// bcrypt
			String bcryptHashString = BCrypt.hashpw(userPassword.trim(), BCrypt.gensalt(5));
			// gensalt(5) sets the bcrypt cost to 5, that is 2^5 = 32 key-expansion rounds; the
			// cost is stored inside the hash, so userLogin needs no separate setting.
			initialValues.put("Password", bcryptHashString);
			final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			initialValues.put("LastServerLoginDate", fmt.format(now));
			initialValues.put("LastLoginDate", fmt.format(now));

			return sqlDB.insert("User", null, initialValues) > 0;
		}catch(Exception e){
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("userPersist exception: %s", e.getMessage()));
		}

		// status is never set to true, so only the exception path reaches this return and yields
		// false.
		return status;
	}

	public boolean deleteGlobalListLookupRecord(String id){
		// Deletes one global list definition by Id; its rows in GlobalListValues are left in
		// place.
		int rows = sqlDB.delete(
				"GlobalList",
				"Id=?",
				new String[]{String.valueOf(id)}
		);

		return rows > 0;
	}

	public boolean deleteAllGlobalList(int accountId){
		// Deletes every global list definition of an account; their values are left in place.
		int rows = sqlDB.delete(
				"GlobalList",
				"AccountId=?",
				new String[]{String.valueOf(accountId)}
		);
		return rows > 0;
	}

	public boolean addGlobalListLookupRecord(GlobalListData globalListValues){
		// Inserts one definition. GlobalList as created by createGlobalListTables has no key, so
		// adding the same Id twice stores two rows.
		ContentValues initialValues = new ContentValues();
		initialValues.put("AccountId", globalListValues.getAccountId());
		initialValues.put("Id", globalListValues.getId());
		initialValues.put("ListName", globalListValues.getListName());
		initialValues.put("Path", globalListValues.getPath());
		initialValues.put("Version", globalListValues.getVersion());
		initialValues.put("CreateDate", globalListValues.getCreateDate());
		initialValues.put("UpdateDate", globalListValues.getUpdateDate());

		return sqlDB.insert("GlobalList", null, initialValues) > 0;
	}

	public boolean AddAllGlobalList(ArrayList<GlobalListData> globalItems){
		// Adds each definition and returns false if any insert failed, still trying the rest; a
		// null or empty list returns true.
		boolean status = true;
		if (globalItems != null && globalItems.size() > 0){
			for (GlobalListData item : globalItems){
				if (!this.addGlobalListLookupRecord(item)){
					status = false;
				}
			}
		}
		return status;
	}

	public ArrayList<GlobalListData> getGlobalListDefinitions(int accountId) {
		// Returns the account's definitions, or null rather than an empty list when there are none
		// or the query fails.
		ArrayList<GlobalListData> lookups = null;
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM GlobalList WHERE AccountId = ?", new String[]{String.valueOf(accountId)});
			if(cursor.getCount() > 0){
				lookups = new ArrayList<>();
				while (cursor.moveToNext()) {
					GlobalListData item = new GlobalListData();
					item.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
					item.setId(cursor.getString(cursor.getColumnIndex("Id")));
					item.setListName(cursor.getString(cursor.getColumnIndex("ListName")));
					item.setPath(cursor.getString(cursor.getColumnIndex("Path")));
					item.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					lookups.add(item);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("getGlobalListDefinitions exception: %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return lookups;
	}

	public boolean deleteGlobalListValues(String Id){
		// Removes every value row of one global list.
		int rows = sqlDB.delete(
				"GlobalListValues",
				"Id=?",
				new String[]{String.valueOf(Id)}
		);

		return rows > 0;
	}

	public boolean addGlobalListValues(String id, ArrayList<DataSource> values){
		// Inserts all values of a list in one transaction, reusing one compiled statement. Null
		// name, value or filter value become "" and a missing number becomes 0.
		boolean status = true;
		SQLiteStatement insertStmt = null;

		try{
			sqlDB.beginTransaction();
			// Parameter positions follow this column order: Id, Name, Value, FilterValue, Score.
			String stmt = "insert into GlobalListValues (Id, Name, Value, FilterValue, Score) values (?, ?, ?, ?, ?);";
        	insertStmt = sqlDB.compileStatement(stmt);

        	for(DataSource value : values){
        		insertStmt.bindString(1, id);
				insertStmt.bindString(2, value.getName() == null ? "" : value.getName().trim());
				insertStmt.bindString(3, value.getValue() == null ? "" : value.getValue().trim());
				insertStmt.bindString(4, value.getFilterValue() == null ? "" : value.getFilterValue().trim());
				insertStmt.bindDouble(5, value.getNumberValue() != null ? value.getNumberValue() : 0D);
				
				// executeInsert returns -1 on failure; the loop goes on, and the transaction is
				// still committed, so the other rows remain.
				if(insertStmt.executeInsert() < 0){
					status = false;
				}

				// reset item
				insertStmt.clearBindings();
			}

			// Reached only when no exception occurred; an exception skips it, so endTransaction
			// rolls back every insert of this call.
			sqlDB.setTransactionSuccessful();
		}catch(Exception e){
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error in addGlobalListValues %s", e.getMessage()));
			status = false;
		} finally {
            if (insertStmt != null) insertStmt.close();
			  sqlDB.endTransaction();
        }

		return status;
	}

	/*
     Get all the lookup data
      */
	public ArrayList<DataSource> getLookupListValues(String tableName, ArrayList<String> filters){
		// Reads every row of a lookup data table in ROWID order and maps the requested columns
		// onto DataSource fields. Returns null when filters is empty, the table has no rows, or an
		// error is logged.
		ArrayList<DataSource> result = null;
		Cursor cursor = null;
		ArrayList<DataSource> data = null;

		try {
			if (filters == null || filters.size() < 1) {
				Utilities.logError(TAG, String.format("Error in getLookupListValues columns null or empty : %s", tableName));
				return data;
			}
			// Creates, on first use, an index over the requested columns, named from the table and
			// the filter list; the table and column names are quoted with quoteIdentifier.
			String indexSQL = String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", quoteIdentifier(String.format("index_%s%s%s", tableName, UNDER_SCORE, Utilities.separatedList(filters, UNDER_SCORE))), quoteIdentifier(tableName), Utilities.commaSeparatedList(quoteIdentifiers(filters)));
			sqlDB.execSQL(indexSQL);

			String query = String.format("SELECT %s FROM %s ORDER BY ROWID", Utilities.commaSeparatedList(quoteIdentifiers(filters)), quoteIdentifier(tableName));
			cursor = sqlDB.rawQuery(query, new String[]{});
			if (cursor.getCount() > 0) {
				data = new ArrayList<>();
				result = data;
				while (cursor.moveToNext()) {
					DataSource item = new DataSource();
					// Filter positions are fixed: 0 is the name, 1 the filter value, 2 the number,
					// 3 the value. With two filters [col_a, col_b], each row gives name and value
					// from col_a and filterValue from col_b.
					if (filters.size() >= 1) {
						if (filters.get(0) != null) {
							item.setName(cursor.getString(cursor.getColumnIndex(filters.get(0))));
						}
					}
					if (filters.size() >= 2) {
						if (filters.get(1) != null) {
							item.setFilterValue(cursor.getString(cursor.getColumnIndex(filters.get(1))));
						}
					}
					if (filters.size() >= 3) {
						if (filters.get(2) != null) {
							item.setNumberValue(cursor.getDouble(cursor.getColumnIndex(filters.get(2))));
						}
					}
					// Without a fourth column the value falls back to the first column, so the
					// displayed and stored values are the same.
					if (filters.size() >= 4 && filters.get(3) != null) {
						item.setValue(cursor.getString(cursor.getColumnIndex(filters.get(3))));
					} else if (filters.get(0) != null) {
						item.setValue(cursor.getString(cursor.getColumnIndex(filters.get(0))));
					}

					data.add(item);
				}
			}else{
				Utilities.logInfo(TAG, String.format("getLookupListValues - Lookup List query zero results. SQL: %s", query));
			}

		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error in getLookupListValues %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public ArrayList<DataSource> getGlobalListValues(String id){
		// Returns a list's values with name, filter value, score and value, or null when the list
		// has none.
		ArrayList<DataSource> result = null;
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery(
					"SELECT * FROM GlobalListValues WHERE Id = ?",
					new String[]{String.valueOf(id)});

			if(cursor.getCount() > 0){
				result = new ArrayList<>();
				while(cursor.moveToNext()) {
					DataSource item = new DataSource();
					item.setName(cursor.getString(cursor.getColumnIndex("Name")));
					item.setFilterValue(cursor.getString(cursor.getColumnIndex("FilterValue")));
					item.setNumberValue(cursor.getDouble(cursor.getColumnIndex("Score")));
					item.setValue(cursor.getString(cursor.getColumnIndex("Value")));
					result.add(item);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error in getGlobalListValues %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public long globalListValuesCount(String id){
		// Counts the value rows stored for one global list.
		return DatabaseUtils.queryNumEntries(
				sqlDB,
				"GlobalListValues",
				"Id=?",
				new String[]{String.valueOf(id)}
				);
	}

	public boolean createGlobalListTables(){
		// Creates the two global list tables and their indexes only when missing, so repeated
		// calls leave existing tables alone. Returns true unless sqlDB is null or a statement
		// fails.
		boolean status = false;
		try {
			if(sqlDB != null) {
				StringBuilder createTable;

				//Create Global List table if it doesn't exist
				if(!this.tableExists("GlobalList")){
					createTable = new StringBuilder();
					createTable.append("CREATE TABLE GlobalList (");
					createTable.append("AccountId \t    INTEGER NOT NULL, ");
					createTable.append("Id \t\t\t    VARCHAR\tNOT NULL, ");
					createTable.append("ListName \t    VARCHAR NOT NULL, ");
					createTable.append("Path \t\t    VARCHAR NOT NULL, ");
					createTable.append("Version \t    INTEGER NOT NULL, ");
					createTable.append("CreateDate \t    VARCHAR NULL, ");
					createTable.append("UpdateDate \t    VARCHAR NULL);");
					sqlDB.execSQL(createTable.toString());
					// Plain CREATE INDEX would fail on a second run, which the tableExists check
					// around it prevents.
					sqlDB.execSQL("CREATE INDEX accountid_index on GlobalList (AccountId);");
					sqlDB.execSQL("CREATE INDEX list_id_index on GlobalList (Id);");
				}

				if(!this.tableExists("GlobalListValues")) {
					createTable = new StringBuilder();
					createTable.append("CREATE TABLE GlobalListValues (");
					createTable.append("Id \t\t\t VARCHAR NOT NULL, ");
					createTable.append("Name \t\t VARCHAR NOT NULL, ");
					createTable.append("Value \t\t VARCHAR NOT NULL, ");
					createTable.append("FilterValue  VARCHAR NULL, ");
					createTable.append("Score \t\t REAL NULL);");
					sqlDB.execSQL(createTable.toString());
					sqlDB.execSQL("CREATE INDEX id_index on GlobalListValues (Id);");
				}

				status = true;
			}else{
				status = false;
				Utilities.logError(TAG, "createGlobalListTables - Error creating GlobalList tables, sqlDB is null.");
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error creating GlobalList tables %s", e.getMessage()));
		}
		return status;
	}

	/**
	 * tableExists(String) - Check for table existence.
	 *
	 * @param tableName non-null tableName to check for.
	 * return boolean (true if table exists, false if not)
	 */
	private boolean tableExists(String tableName){
		// Looks the name up in sqlite_master; any failure is reported as "does not exist".
		Cursor cursor = null;
		boolean retVal = false;
		int count = 0;
		try{
			cursor = sqlDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
			count = cursor.getCount();
			if(count > 0){
				retVal = true;
			}
		}catch (Exception ignored) {
		}finally{
			if (cursor!= null) {
				cursor.close();
			}
		}
		return retVal;
	}

	public boolean createLookupListTable(){
		// Creates the LookupList definition table and its indexes only when missing; true unless
		// sqlDB is null or a statement fails.
		boolean status = false;
		try{
			if(sqlDB != null){
				StringBuilder createTable;
				if(!this.tableExists("LookupList")) {
					createTable = new StringBuilder();
					createTable.append("CREATE TABLE LookupList (");
					createTable.append("AccountId \tINTEGER NOT NULL, ");
					createTable.append("ListId\t\tVARCHAR\tNOT NULL, ");
					createTable.append("Name\t\tVARCHAR NOT NULL, ");
					createTable.append("Path \t\tVARCHAR NOT NULL, ");
					createTable.append("Version \tINTEGER NOT NULL, ");
					createTable.append("CreateDate \tVARCHAR NULL, ");
					createTable.append("UpdateDate \tVARCHAR NULL);");
					sqlDB.execSQL(createTable.toString());
					sqlDB.execSQL("CREATE INDEX accntid_index on LookupList (AccountId);");
					sqlDB.execSQL("CREATE INDEX lookup_id_index on LookupList (ListId);");
				}
				status = true;
			}else{
				status = false;
				Utilities.logError(TAG, "Error createLookupListTable, sqlDB is null.");
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error creating Lookup List tables %s", e.getMessage()));
		}
		return status;
	}

	public boolean createLookupListDataTable(LookupData lookupList){
		// Creates the data table for one lookup list through createLookupTable; an existing table
		// of that name is dropped first, losing its rows.
		boolean status = false;

		String listId = lookupList.getListId();
		try{
			// open() reopens the shared handle if another adapter closed it since this adapter was
			// built.
			this.open();
			this.createLookupTable(lookupList.getDbColumnNames(), listId);
			status = true;
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("createLookupListDataTable(), Exception creating Lookup List Data table %s %s", listId, e.getMessage()));
		}
		return status;
	}

	public boolean loadLookupListDataToDb(ArrayList<LookupData> spLookups, TaskProgressDialog progressDialog){

		boolean status = true;
		SQLiteStatement insertStmt = null;
		String listId = null;

		try {
			this.open();
			sqlDB.beginTransaction();

			// progressDialog must not be null; it is started here and stopped in finally whatever
			// happens.
			progressDialog.startCounting(spLookups.size(), String.format("Syncing %s Lookup Lists...", spLookups.size()));

			for (LookupData lookup : spLookups) {

				// previousStatus holds the result of the earlier lists while status is reset for
				// this one and combined back at the end; lists that load ok, fail, ok give running
				// results true, false, false.
				boolean previousStatus = status;
				status = true;
				listId = lookup.getListId();
				try {
					// The download address for the list's path comes from GatekeeperApiClient; the
					// data is then read through FirebasePerfUrlConnection.openStream.
					String downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(lookup.getPath());
					URL url = new URL(downloadUrl);
					URLConnection conexion = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					conexion.connect();

					// create a variable that downloads the archive
					try (BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(FirebasePerfUrlConnection.openStream(url)), "UTF-8"))) {

						// build insert statement
						StringBuilder insertQuery = new StringBuilder();
						insertQuery.append("INSERT INTO ");
						insertQuery.append(quoteIdentifier(listId));
						insertQuery.append(" (");

						// Column names come from the definition split on commas with spaces
						// removed; they are used in the given order, so the fields of each line
						// must follow that order.
						String[] colNames = lookup.getDbColumnNames().split(",");
						String columnSeparator = "";
						for(String col : colNames){
							insertQuery.append(columnSeparator);
							insertQuery.append(quoteIdentifier(col.replaceAll(" ", "")));
							columnSeparator = ",";
						}
						insertQuery.append(") VALUES (");
						String separator = "";
						for(String col : colNames){
							insertQuery.append(separator.trim());
							insertQuery.append("?");
							separator = ",";
						}
						insertQuery.append(");");

						// The statement compiled for the previous list is closed before this
						// list's statement is compiled.
						if (insertStmt != null) {
							insertStmt.close();
							insertStmt = null;
						}
						insertStmt = sqlDB.compileStatement(insertQuery.toString());

						String line;
						while ((line = br.readLine()) != null) {

							// use comma as separator
							String[] values = line.split(",");

							// Fields bind to parameters 1..n in order. String.split drops trailing
							// empty fields, so "a,b," yields two values and the third parameter
							// stays unbound, which SQLite stores as NULL; a line with more fields
							// than columns throws on binding and ends this list with status false.
							int column = 1;
							for(String col : values){
								String value;
								value = col.replace("&#44;", ",");
								// Commas inside a field arrive as "&#44;" and are turned back into
								// commas only after the line has been split, so they never start a
								// new field. "&amp;" is replaced last: "&amp;#44;" ends up as the
								// literal text "&#44;", not a comma. Moving the "&amp;"
								// replacement earlier would turn that text into a comma.
								value = value.replace("&#148;", "\"").replace("&#146;", "'").replace("&#39;", "'").replace("&#9;", "\t").replace("&#92;", "\\").replace("&#10;", "\n").replace("&#13;", "\r").replace("&amp;", "&");
								// The value is trimmed after decoding, so a decoded leading tab or
								// trailing newline is removed as well.
								insertStmt.bindString(column, value.trim());
								column++;
							}
							if(insertStmt.executeInsert() < 0){
								status = false;
							}

							// reset item
							insertStmt.clearBindings();

						}
					} catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError(TAG, String.format("Exception loading Lookup Data file %s %s", listId, e.getMessage()));
						status = false;
					}

				} catch (Exception e) {
					Utilities.logException(e);
					Utilities.logError(TAG, String.format("Error Downloading Lookup Data File %s %s", listId, e.getMessage()));
					status = false;
				}

				// The definition row is written only for a list whose download and every insert
				// succeeded, so a failed list is not recorded as loaded.
				if(status){
					try {
						ContentValues initialValues = new ContentValues();
						initialValues.put("AccountId", lookup.getAccountId());
						initialValues.put("ListId", lookup.getListId());
						initialValues.put("Name", lookup.getName());
						initialValues.put("Path", lookup.getPath());
						initialValues.put("Version", lookup.getVersion());
						Calendar calendar = new GregorianCalendar();
						final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						initialValues.put("CreateDate", dateFormat.format(calendar.getTime()));
						initialValues.put("UpdateDate", dateFormat.format(calendar.getTime()));

						if (sqlDB.insert("LookupList", null, initialValues) < 0) {
							Utilities.logError(TAG, String.format("createAndLoadLookupDataTable error adding entry into LookupList for %s", lookup.getListId()));
							status = false;
						}
					} catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError(TAG, String.format("createAndLoadLookupDataTable exception: %s", e.getMessage()));
						status = false;
					}
				} else {
					Utilities.logError(TAG, String.format("createAndLoadLookupDataTable, load failed exception: %s : %s, AccountId = %s", lookup.getName(), lookup.getListId(), lookup.getAccountId()));
				}

				// Progress advances once per list, whether or not it loaded.
				progressDialog.incrementProgressBy(1);
				status = status && previousStatus;
			}

		}catch (Exception ex){
			Utilities.logException(ex);
			Utilities.logError(TAG, String.format("Exception loading Lookup Data file %s %s", listId, ex.getMessage()));
			status = false;
		} finally {
			// finally stops the progress counter and always marks the transaction successful, so
			// rows of lists that failed part-way are committed along with the rest.
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());

			try {
				if (insertStmt != null) {
					insertStmt.close();
				}
				sqlDB.setTransactionSuccessful();
				sqlDB.endTransaction();
			} catch (Exception e) {
				Utilities.logException(e);
			}
		}
		return status;
	}

	public boolean createAndLoadLookupDataTable(LookupData lookupList){
		// Creates the data table for one list, downloads its lines, inserts them in a transaction
		// and then records the list in LookupList if every line loaded. Returns false on any
		// logged failure.
		boolean status = false;
		SQLiteStatement insertStmt = null;

		String listId = lookupList.getListId();
		try{
			this.open();
			this.createLookupTable(lookupList.getDbColumnNames(), listId);

			// If the download cannot start, the outer catch returns false and the freshly created,
			// empty table remains.
			String downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(lookupList.getPath());
			URL url = new URL(downloadUrl);
			URLConnection conexion = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			conexion.connect();
			// create a variable that downloads the archive
			InputStream is  = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));

			try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
				// build insert statement
				StringBuilder insertQuery = new StringBuilder();
				insertQuery.append("INSERT INTO ");
				insertQuery.append(quoteIdentifier(listId));
				insertQuery.append(" (");

				String[] colNames = lookupList.getDbColumnNames().split(",");
				String columnSeparator = "";
				for(String col : colNames){
					insertQuery.append(columnSeparator);
					insertQuery.append(quoteIdentifier(col.replaceAll(" ", "")));
					columnSeparator = ",";
				}
				insertQuery.append(") VALUES (");
				String separator = "";
				for(String col : colNames){
					insertQuery.append(separator.trim());
					insertQuery.append("?");
					separator = ",";
				}
				insertQuery.append(");");

				// The transaction begins only after the download stream is open, so the table
				// creation above is not part of it.
				this.open();
				sqlDB.beginTransaction();

				insertStmt = sqlDB.compileStatement(insertQuery.toString());

				String line;
				// status becomes true only after the statement compiled, so an exception before
				// this point keeps it false.
				status = true;
				while ((line = br.readLine()) != null) {

					// use comma as separator
					String[] values = line.split(",");

					int column = 1;
					for(String col : values){
						String value;
						value = col.replace("&#44;", ",");
						// The entity replacement order matches loadLookupListDataToDb: the line is
						// split first, "&#44;" is restored inside a field, and "&amp;" is handled
						// last so an escaped entity stays literal text.
						value = value.replace("&#148;", "\"").replace("&#146;", "'").replace("&#39;", "'").replace("&#9;", "\t").replace("&#92;", "\\").replace("&#10;", "\n").replace("&#13;", "\r").replace("&amp;", "&");
						// Each decoded value is trimmed before binding, as in
						// loadLookupListDataToDb.
						insertStmt.bindString(column, value.trim());
						column++;
					}
					if(insertStmt.executeInsert() < 0){
						status = false;
					}

					// reset item
					insertStmt.clearBindings();

				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("Exception loading Lookup Data file %s %s", listId, e.getMessage()));
				status = false;
			} finally {
				try {
					if (insertStmt != null) {
						insertStmt.close();
					}
					// The transaction is marked successful in finally, so lines inserted before a
					// failure are committed as well; the input stream is closed here too.
					sqlDB.setTransactionSuccessful();
					sqlDB.endTransaction();
					is.close();
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error Downloading Lookup Data File %s %s", listId, e.getMessage()));
			status = false;
		}

		// As in loadLookupListDataToDb, the definition row is added only when every line loaded.
		if(status){
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put("AccountId", lookupList.getAccountId());
				initialValues.put("ListId", lookupList.getListId());
				initialValues.put("Name", lookupList.getName());
				initialValues.put("Path", lookupList.getPath());
				initialValues.put("Version", lookupList.getVersion());
				Calendar calendar = new GregorianCalendar();
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				initialValues.put("CreateDate", dateFormat.format(calendar.getTime()));
				initialValues.put("UpdateDate", dateFormat.format(calendar.getTime()));

				if (sqlDB.insert("LookupList", null, initialValues) < 0) {
					Utilities.logError(TAG, "createAndLoadLookupDataTable error adding entry into LookupList ");
					status = false;
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("createAndLoadLookupDataTable exception: %s", e.getMessage()));
				status = false;
			}
		} else {
			Utilities.logError(TAG, String.format("createAndLoadLookupDataTable, load failed exception: %s : %s, AccountId = %s", lookupList.getName(), lookupList.getListId(), lookupList.getAccountId()));
		}

		return status;
	}

	public HashMap<String, String> getLookupData(String source, ArrayList<String> wheres, ArrayList<String> columns, ArrayList<String> bindings, ArrayList<String> lookupCols) {
		// Looks up one row of a lookup data table where each where-column equals its binding, and
		// maps lookupCols[i] to the value of columns[i] from the first matching row. Returns an
		// empty map when nothing matches or an error is logged.
		HashMap<String, String> result = new HashMap<>();
		Cursor cursor = null;
		try {
			// The index is built over the selected columns, not the where columns, and is created
			// only once per name.
			String indexSQL = String.format("CREATE INDEX IF NOT EXISTS %s on %s (%s);", quoteIdentifier(String.format("index_%s%s%s", source, UNDER_SCORE, Utilities.separatedList(columns, UNDER_SCORE))), quoteIdentifier(source), Utilities.commaSeparatedList(quoteIdentifiers(columns)));
			sqlDB.execSQL(indexSQL);

			String columnsSQL = Utilities.commaSeparatedList(quoteIdentifiers(columns));
			// The source name is quoted as it is for the SELECT.
			source = quoteIdentifier(source);
			String whereSQL = Utilities.separatedList(quoteIdentifiers(wheres), " = ? ", " and ");
			// bindings must line up one-to-one with wheres, in the same order, since each
			// where-column gets one placeholder.
			String[] bindingsSQL = new String[bindings.size()];
			bindingsSQL = bindings.toArray(bindingsSQL);

			cursor = sqlDB.rawQuery("SELECT " + columnsSQL + " FROM " + source + " WHERE " + whereSQL + " COLLATE NOCASE", bindingsSQL);

			if (cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					int i = 0;
					for (String col : columns) {
						// lookupCols must have at least as many entries as columns, or get(i)
						// throws and the map filled so far is returned.
						result.put(lookupCols.get(i), cursor.getString(cursor.getColumnIndex(col)));
						i++;
					}
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error in Lookup data %s", e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

  public ArrayList<String> getLookupListData(String columns, String table){
    // Returns the distinct values of one column; columns is quoted as a single identifier, so it
    // must name exactly one column.
    ArrayList<String> result = new ArrayList<>();

    String query = String.format("SELECT DISTINCT %s FROM %s", quoteIdentifier(columns), quoteIdentifier(table));

    try(
      Cursor cursor = sqlDB.rawQuery(query, new String[]{})
    ) {
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          // getColumnIndex uses the unquoted name, which is how the result column is named.
          result.add(cursor.getString(cursor.getColumnIndex(columns)));
        }
      }
    } catch (Exception e) {
      Utilities.logException(e);
      Utilities.logError(TAG, String.format("Error in Lookup %s", e.getMessage()));
    }

    return result;
  }

	public Boolean getLookupData(String listId){
    // True only when exactly one LookupList definition exists for the list id.
    long rows = DatabaseUtils.queryNumEntries(sqlDB,
						"LookupList",
						"ListId=?",
						new String[]{listId}
	          );
		return rows == 1;
	}

	public LookupData getLookupListDefinitionById(String listId){
		// Returns the first definition stored for the id, or null when none exists or the query
		// fails.
		LookupData result = null;
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery(
					"SELECT * FROM LookupList WHERE ListId=?",
					new String[]{listId}
			);

			if(cursor.moveToNext()){
				result = new LookupData();
				result.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				result.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				result.setName(cursor.getString(cursor.getColumnIndex("Name")));
				result.setListId(cursor.getString(cursor.getColumnIndex("ListId")));
				result.setPath(cursor.getString(cursor.getColumnIndex("Path")));
			}

		} catch (Exception e) {
			Utilities.logException(e);

		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public GlobalListData getGlobalListDataById(String listId){
		// Returns the first global list definition with this Id, or null when none exists or the
		// query fails.
		GlobalListData result = null;
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery(
					"SELECT * FROM GlobalList WHERE Id=?",
					new String[]{listId}
			);

			if(cursor.moveToNext()){
				result = new GlobalListData();
				result.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				result.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				result.setListName(cursor.getString(cursor.getColumnIndex("ListName")));
				result.setId(cursor.getString(cursor.getColumnIndex("Id")));
				result.setPath(cursor.getString(cursor.getColumnIndex("Path")));
			}

		} catch (Exception e) {
			Utilities.logException(e);

		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}


	public ArrayList<LookupData> getLookupListDefinitions(int accountId){
		// Returns the account's lookup definitions, or null when there are none; each result's
		// AccountId is set from the argument rather than read from the row.
		ArrayList<LookupData> lookups = null;
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM LookupList WHERE AccountId = ?", new String[]{String.valueOf(accountId)});
			if(cursor.getCount() > 0){
				lookups = new ArrayList<>();
				while (cursor.moveToNext()) {
					LookupData lookup = new LookupData();
					lookup.setAccountId(accountId);
					lookup.setListId(cursor.getString(cursor.getColumnIndex("ListId")));
					lookup.setName(cursor.getString(cursor.getColumnIndex("Name")));
					lookup.setPath(cursor.getString(cursor.getColumnIndex("Path")));
					lookup.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					lookups.add(lookup);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error in getLookupListDefinitions, accountId = %s, error = %s", accountId, e.getMessage()));
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return lookups;
	}


	public boolean deleteLookupListDefinition(String listId){
		// Deletes the definition rows only; the data table stays until deleteLookupListDataTable
		// drops it.
		int rows = 0;
		try {
			Utilities.logInfo(TAG, String.format("Deleting lookup list definition : listId = %s" , listId));
			rows = sqlDB.delete(
					"LookupList",
					"ListId=?",
					new String[]{String.valueOf(listId)}
			);

		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error deleting lookup list definition : listId = %s. Exception : %s" , listId, e.getMessage()));

		}

		return rows > 0;
	}

	public boolean lookupHasData(String listId){
		// Counts the rows of the list's data table; a missing table throws, which is logged and
		// reported as no data.
		long rows = 0;
		try {
			rows = DatabaseUtils.queryNumEntries(
					sqlDB,
					quoteIdentifier(listId)
			);
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error lookupHasData", String.format("Error checking lookup list for data : listId = %s. Exception : %s", listId, e.getMessage()));
		}

		return rows > 0;
	}

	public boolean lookupListTableHasData(String listId){
		// Answers the same question with a compiled COUNT(*); as the log text says, a missing
		// table is reported as no data, not treated as a failure.
		long rows = 0;
		try {
			String query = String.format("SELECT COUNT(*) FROM %s", quoteIdentifier(listId));
			SQLiteStatement statement = sqlDB.compileStatement(query);
			rows = statement.simpleQueryForLong();
			statement.close();
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error checking lookup list table for row count : table = %s. A table not existing condition is not considered an error. Exception : %s", listId, e.getMessage()));
		}

		return rows > 0;
	}

	public boolean deleteLookupListDataTable(String listId){

		// Drops the list's data table if it exists; returns false only when the DROP statement
		// itself fails.
		try {
			Utilities.logInfo(TAG, String.format("Deleting lookup list entry table : listId = %s" , listId));
			// The id goes through cleanTableName and then quoteIdentifier, so only its letters,
			// digits, underscores and hyphens form the dropped name.
			String query = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(cleanTableName(listId)));
			SQLiteStatement statement = sqlDB.compileStatement(query);
			statement.execute();
			statement.close();

		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("Error deleting lookup list entry table : listId = %s. Exception : %s" , listId, e.getMessage()));
			return false;
		}
		return true;
	}


	private void createLookupTable(String columns, String listId){

		//delete listId table if it exists
		if(this.tableExists(listId)) {
			// An existing table for this list is dropped first, so every call starts from an empty
			// table.
			this.deleteLookupListDataTable(listId);
		}

		StringBuilder createTable = new StringBuilder();
		createTable.append("CREATE TABLE ");
		createTable.append(quoteIdentifier(listId));
		createTable.append(" ( ");

		//create table statement
		String[] colNames = columns.split(",");
		// A HashSet removes duplicate names, and the table's column order then follows the set
		// rather than the input; the loaders name their columns in INSERT, so order does not
		// matter to them.
		HashSet<String> cols = new HashSet<>(Arrays.asList(colNames));
		ArrayList<String> col_names = new ArrayList<>(cols);

		String separator = "";

		// Each name gets the "col_" prefix unless it has it and loses its spaces;
		// "Name,col_Code,First Name" gives col_Name, col_Code and col_FirstName, all VARCHAR.
		for(String col : col_names){
			if(!col.startsWith("col_"))
				col = "col_" + col;

			createTable.append(separator);
			createTable.append(quoteIdentifier(col.replaceAll(" ", "")));
			createTable.append(" ");
			createTable.append("VARCHAR");
			separator = ",";
		}

		createTable.append(");");
		sqlDB.execSQL(createTable.toString());
	}

	public boolean createLibraryGroupTables(){
		// Creates the library group and group-form tables only when missing; true unless sqlDB is
		// null or a statement fails.
		boolean status = false;
		try {
			if(sqlDB != null){
				StringBuilder createTable;

				//Create Form Library Group table if it doesn't exist
				if(!this.tableExists("FormLibraryGroup")) {
					createTable = new StringBuilder();
					createTable.append("CREATE TABLE FormLibraryGroup (");
					createTable.append("FormLibraryId \tINTEGER NOT NULL, ");
					createTable.append("LibraryName \tVARCHAR\tNOT NULL, ");
					createTable.append("FormCount \t\tINTEGER NOT NULL, ");
					createTable.append("UserId \t\t\tINTEGER NOT NULL, ");
					createTable.append("AccountId \t\tINTEGER NOT NULL);");
					sqlDB.execSQL(createTable.toString());
					sqlDB.execSQL("CREATE INDEX IF NOT EXISTS formLibraryGroup_id_index on FormLibraryGroup (FormLibraryId);");
				}

				//Create Form Library Forms table if it doesn't exist
				if(!this.tableExists("FormLibraryForms")) {
					createTable = new StringBuilder();
					createTable.append("CREATE TABLE FormLibraryForms (");
					createTable.append("FormLibraryId \tINTEGER NOT NULL, ");
					createTable.append("FormId \t\t\tINTEGER NOT NULL, ");
					// The composite key lets a form sit in many groups but only once in each
					// group.
					createTable.append("PRIMARY KEY (FormLibraryId, FormId));");
					sqlDB.execSQL(createTable.toString());
				}

				status = true;
			}else{
				status = false;
				Utilities.logError(TAG, "Error createLibraryGroupTables - sqlDB is null.");
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error createLibraryGroupTables", String.format("Error creating Library Group tables %s", e.getMessage()));
		}
		return status;
	}

	public boolean insertLibraryGroups(ArrayList<LibraryGroup> libraries, int previousUserId, int accountId){
		// Replaces the group rows of previousUserId with the given list; a null or empty list
		// changes nothing and returns true. A previousUserId of 0 skips the delete and stores the
		// rows under user 0.
		boolean status = true;
		try{
			if(libraries != null && libraries.size() > 0){
				if(previousUserId != 0){
					sqlDB.delete("FormLibraryGroup", "userId=?", new String[]{String.valueOf(previousUserId)});
				}
				for(LibraryGroup libGrp : libraries){
					ContentValues initialValues = new ContentValues();
					initialValues.put("LibraryName", libGrp.getLibraryName());
					initialValues.put("FormLibraryId", libGrp.getLibraryId());
					initialValues.put("FormCount", libGrp.getCount());
					initialValues.put("UserId", previousUserId);
					initialValues.put("AccountId", accountId);
					long id = sqlDB.insert("FormLibraryGroup", null, initialValues);
					// status reflects the most recent insert
					status = id > 0;
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", String.format("Error inserting into Library Group tables %s", e.getMessage()));
			status = false;
		}
		return status;
	}

	public Boolean deleteLibraryGroupForms(int libraryId){

		int rows = 0;

		if(libraryId != 0){
			rows = sqlDB.delete(
					"FormLibraryForms",
					"FormLibraryId=?",
					new String[]{String.valueOf(libraryId)});
		}

		return rows > 0;
	}

	public boolean insertLibraryGroupForms(ArrayList<FormSimple> libraryForms, int libraryId){
		// Replaces the form links of one group. A FormId listed twice breaks the composite key, so
		// insert returns -1 for the repeat; a null or empty list changes nothing and returns true.
		boolean status = true;
		try{
			if(libraryForms != null && libraryForms.size() > 0){
				if(libraryId != 0){
					deleteLibraryGroupForms(libraryId);
				}
				for(FormSimple lib : libraryForms){
					ContentValues initialValues = new ContentValues();
					initialValues.put("FormLibraryId", libraryId);
					initialValues.put("FormId", lib.getFormId());
					long id = sqlDB.insert("FormLibraryForms", null, initialValues);
					// status reflects the most recent insert
					status = id > 0;
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", String.format("Error inserting into Library Group Forms tables %s", e.getMessage()));
			status = false;
		}
		return status;
	}

    private String cleanTableName(String tableName){
        // Keeps only ASCII letters, digits, underscore and hyphen. For example, "ab c.d" becomes
        // "abcd". The result is quoted before it is placed into the DROP statement.
        return tableName.replaceAll("[^a-zA-Z0-9_-]","");
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so my"list becomes "my""list"
     * and is read as one identifier even with spaces or quotes; null stays null.
     */
    private static String quoteIdentifier(String name){
        if(name == null){
            return null;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static ArrayList<String> quoteIdentifiers(List<String> names){
        // Quotes each name in order; names must not be null as a list.
        ArrayList<String> quoted = new ArrayList<>();
        for(String name : names){
            quoted.add(quoteIdentifier(name));
        }
        return quoted;
    }

    public List<String> getFormInstanceListForUser(int userId){
        // Returns the InstanceIds of one user's saved instances in every status and account.
        List<String> instanceList = new ArrayList<>();

        try(
            Cursor cursor = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE UserId = ?", new String[]{String.valueOf(userId)})
        ) {
            if(cursor.getCount() > 0){
                while(cursor.moveToNext()) {
                    instanceList.add(cursor.getString(cursor.getColumnIndex("InstanceId")));
                }
            }
        } catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("getFormInstanceListForUser exception: %s", e.getMessage()));
		}

        return instanceList;
    }

    public boolean userGroupUsersAddAll(List<UserGroupUser> users, int userId, int accountId){
        // Replaces a user's group-member rows for one account inside a transaction. With a null or
        // empty list, or a user id of 0 or less, nothing changes and true is returned.
        boolean status = false;

        if(users != null && !users.isEmpty() && userId > 0){
            sqlDB.beginTransaction();
            try {
                sqlDB.delete(
                        "UserGroupUsers",
                        "UserId=? and AccountId=?",
                        new String[] {
                                String.valueOf(userId),
                                String.valueOf(accountId)
                        });

                for(UserGroupUser ugu : users){
                    ContentValues initialValues = new ContentValues();

                    initialValues.put("AccountId", accountId);
                    initialValues.put("UserId", userId);
                    initialValues.put("GroupName", ugu.getGroupName());
                    initialValues.put("FirstName", ugu.getFirstName());
                    initialValues.put("LastName", ugu.getLastName());
                    initialValues.put("UserName", ugu.getUserName());

                    long id = sqlDB.insert("UserGroupUsers", null, initialValues);
                    // status reflects the most recent insert
                    status = id > 0;
                }
                // An exception skips this call, so endTransaction rolls back both the delete and
                // the inserts and the previous rows stay.
                sqlDB.setTransactionSuccessful();
            } catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(TAG, String.format("userGroupUsersAddAll error: %s", ex.getMessage()));
				status = false;
            } finally {
                sqlDB.endTransaction();
            }
        } else {
            status = true;
        }

        return status;
    }

	public List<UserGroupUser> userGroupUsersList(){
		// Lists the group members cached for the current user and account, ordered by group name
		// and then last name.
		List<UserGroupUser> data = new ArrayList<>();

		GlobalState settings = GlobalState.getInstance();
		int userId = settings.getCurrentUserId();
		int accountId = settings.getCurrentAccountId();

		StringBuilder query = new StringBuilder()
				.append("SELECT FirstName, LastName, UserName, GroupName ")
				.append("FROM UserGroupUsers WHERE UserId=? and AccountId = ? ")
				.append("ORDER BY GroupName, LastName ASC");

		String[] params = new String[]{
				String.valueOf(userId),
				String.valueOf(accountId),
		};

		try(
				Cursor cursor = sqlDB.rawQuery(query.toString(), params)
		) {
			while(cursor.moveToNext()){
				UserGroupUser ugu = new UserGroupUser();
				ugu.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
				ugu.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
				ugu.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
				ugu.setGroupName(cursor.getString(cursor.getColumnIndex("GroupName")));
				data.add(ugu);
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError(TAG, String.format("userGroupUserList: %s", ex.getMessage()));
		}

		return data;
	}

	public List<String> userGroupCurrentUserGroups(){
		// Returns the group names whose member rows carry the current user name in the current
		// account; a user listed in several groups yields one entry per group.
		List<String> data = new ArrayList<>();

		GlobalState settings = GlobalState.getInstance();
		String userName = settings.getCurrentUserName();
		int accountId = settings.getCurrentAccountId();

		StringBuilder query = new StringBuilder()
			.append("SELECT GroupName ")
			.append("FROM UserGroupUsers WHERE UserName = ? and AccountId = ?");

		// String.valueOf turns a null user name into the text "null", which then matches no real
		// row.
		String[] params = new String[]{
			String.valueOf(userName),
			String.valueOf(accountId),
		};

		try(
				Cursor cursor = sqlDB.rawQuery(query.toString(), params)
		) {
			while(cursor.moveToNext()){
				data.add(cursor.getString(cursor.getColumnIndex("GroupName")));
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError(TAG, String.format("userGroupCurrentUserGroups: %s", ex.getMessage()));
		}

		return data;
	}

	public boolean dataCacheStoreItem(int userId, int accountId, String key, String value){
		// Stores one value under user, account and key, replacing any earlier value by deleting
		// and inserting within one transaction. A null or empty key returns false and writes
		// nothing.
		boolean success = false;

		if(key != null && !key.isEmpty()){
			sqlDB.beginTransaction();
			try {
				// The delete matches all three primary-key columns of DataCache, so the insert
				// that follows cannot collide with an earlier value.
				sqlDB.delete(
						"DataCache",
						"UserId=? and AccountId=? and key=?",
						new String[]{
								String.valueOf(userId),
								String.valueOf(accountId),
								key
						});

				ContentValues initialValues = new ContentValues();

				initialValues.put("AccountId", accountId);
				initialValues.put("UserId", userId);
				initialValues.put("Key", key);
				initialValues.put("Value", value);

				long result = sqlDB.insert("DataCache", null, initialValues);
				success = result > 0;

				// Marks the transaction successful only when delete and insert ran without
				// exception; otherwise endTransaction rolls both back and the old value stays.
				sqlDB.setTransactionSuccessful();
			} catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(TAG, String.format("dataCacheStoreItem error: %s", ex.getMessage()));
				success = false;
			} finally {
				sqlDB.endTransaction();
			}
		}

		return success;
	}

	public String dataCacheRetrieveValue(int userId, int accountId, String key){
		// Returns the cached value, or null when no row matches or an error is logged; a null key
		// is rejected by rawQuery's binding, which is logged and also gives null.
		String value = null;

		String[] params = new String[]{
				String.valueOf(userId),
				String.valueOf(accountId),
				key
		};

		try(
				Cursor cursor = sqlDB.rawQuery("SELECT [Value] FROM DataCache WHERE UserId=? and AccountId=? and Key=?", params)
		) {
			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				value = cursor.getString(cursor.getColumnIndex("Value"));
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError(TAG, String.format("dataCacheRetrieveValue: %s", ex.getMessage()));
		}

		return value;
	}

	public String getDbTablesCsv(){
	    // Returns every table name sorted and joined with commas, or "" when none are found or the
	    // query fails.
	    List<String> tblNames = new ArrayList<>();

	    try(
	        Cursor cursor = sqlDB.rawQuery("select tbl_name from sqlite_master where type = 'table' order by tbl_name", null)
        ){
	        if(cursor.getCount() > 0){
                while(cursor.moveToNext()){
                    tblNames.add(cursor.getString(cursor.getColumnIndex("tbl_name")));
                }
            }
        } catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError(TAG, String.format("getDbTablesCsv exception: %s", ex.getMessage()));
        }

	    return String.join(",", tblNames);
    }

	public boolean formDispatchUpdateIsGroupDispatch(int dispatchId, boolean isGroup){
    	// Sets the group flag on one of the current user's dispatches; true when a row changed.
    	// SQL errors are not caught here.
    	boolean result = false;

		String update = "UPDATE FormDispatch SET IsGroupDispatch=? WHERE DispatchId=? AND UserId=?";
		SQLiteStatement stmt =  sqlDB.compileStatement(update);

		stmt.bindLong(1, isGroup ? 1 : 0);
		stmt.bindLong(2, dispatchId);
		stmt.bindLong(3, (long)GlobalState.getInstance().getCurrentUserId());

		result = stmt.executeUpdateDelete() > 0;
		stmt.close();

		return result;
	}

    /**
     * Singleton SQLiteOpenHelper for the database file under the app's internal storage. On first
     * construction it can seed that file from the packaged asset of the same name, and its
     * onCreate and onUpgrade apply the schema steps up to CURRENT_DB_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Set in the constructor to the internal storage path plus "/databases/"; checkDataBase,
         * copyDataBase and open build the file path from it, so they depend on the constructor
         * having run.
         */
        private static String DB_PATH = "";
        private static String DB_NAME = "FastField.sqlite";
        private static String TAG = "DataBaseHelper";

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; in this class each
         * version has its own doVersionNUpgrade step, called from both onCreate and onUpgrade.
         */
        private static final int CURRENT_DB_VERSION = 5;

        private final Context mContext;

        private static DatabaseHelper mInstance;

        /**
         * Synchronized, so concurrent first calls create a single helper; it keeps the application
         * context, not the caller's context.
         */
        static synchronized DatabaseHelper getInstance(Context c) {
            if (mInstance == null) {
                mInstance = new DatabaseHelper(c.getApplicationContext());
            }
            return mInstance;
        }

        /**
         * Constructor Takes and keeps a reference of the passed context in order to access to the application assets.
         *
         * @param context ApplicationContext
         */
        private DatabaseHelper(Context context) {
            // The full path is passed as the database name, so SQLiteOpenHelper opens the file
            // under internal storage instead of its default databases folder.
            super(context, String.format("%s/databases/%s", Utilities.getInternalStorageDirectory(), DB_NAME), null, CURRENT_DB_VERSION);
            this.mContext = context;

			DB_PATH = String.format("%s/databases/", Utilities.getInternalStorageDirectory());
            File dir = new File(DB_PATH);
            // The asset copy is attempted only when the databases folder did not exist; an
            // existing folder without the file is left for SQLiteOpenHelper to create.
            if(!dir.exists()) {
                try{
                    boolean result = dir.mkdirs();
                    if(!result) {
                        Utilities.logError(TAG, String.format("Could not create local db directory structure for: %s", DB_PATH));
                    } else {
						createDataBase();
						// Close and discard any existing helper instance
                        if(mInstance != null) {
                            mInstance.close();
                            mInstance = null;
                        }
                    }
                }catch(Exception e){
					Utilities.logException(e);
                    Utilities.logInfo(TAG, String.format("UnableToCreateDatabase: %s", e.getMessage()));
                }
            }
        }

		/**
		 * Copies the database packaged in the assets if it doesn't exist yet.
		 */
        private void createDataBase() {

            // Copies only when the file is absent, so an existing database is never overwritten by
            // the asset.
            boolean dbExist = checkDataBase();

            if (!dbExist) {
                try {
                    this.copyDataBase();
                } catch (IOException e) {
					Utilities.logException(e);
                    Utilities.logError(TAG, String.format("createDataBase - ErrorCopyingDataBase: %s", e.getMessage()));
                }
            }
        }

		/**
		 * Checks whether the database file already exists.
		 *
		 * @return true if it exist, false if it doesn't
		 */
        private boolean checkDataBase() {

            // The file path is DB_PATH followed by DB_NAME, the same path the constructor passes
            // to SQLiteOpenHelper.
            File dbFile = new File(String.format("%s%s", DB_PATH, DB_NAME));

            return dbFile.exists();
        }

		/**
		 * Copies your database from your local assets-folder to the database path.
		 * This is done by transferring bytestream.
		 */
        private void copyDataBase() throws IOException {
            // Open your local db as the input stream
            InputStream myInput = mContext.getAssets().open(DB_NAME);

            // Path to the db file
            String outFile = String.format("%s%s", DB_PATH, DB_NAME);

            // Open the db file as the output stream
            OutputStream myOutput = new FileOutputStream(outFile);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            // Copies the packaged asset byte for byte in 1024-byte chunks; read returns -1 at the
            // end of the stream, which ends the loop.
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

		/**
		 * Opens the database for writing; returns null if it can't be opened.
		 */
        private SQLiteDatabase open() throws SQLException {
			// getWritableDatabase creates or upgrades the file as needed, calling onCreate or
			// onUpgrade. Any failure is logged and null is returned, which DBAdapter.open stores
			// in the shared handle.
			String outFile = String.format("%s%s", DB_PATH, DB_NAME);
        	SQLiteDatabase db = null;
        	try {
				db = getWritableDatabase();
			}
			catch (Exception e) {
        		Utilities.logException(e);
        		Utilities.logError(TAG, String.format("SQLiteDatabase open() from path: %s, Error : %s", outFile, e.getMessage()));
			}
			return db;
        }

        @Override
        public synchronized void close() {
            // Closing the helper also closes the database it opened, the same one DBAdapter holds
            // in sqlDB.
            super.close();
        }

		/**
		 * Called when the database is created; applies all version upgrades.
		 */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs every upgrade step in order on a database whose version is 0. The steps only
            // alter FormDispatch and FormInstance and add tables, so those two tables must already
            // exist when this runs. A failure is logged and swallowed, after which the version is
            // still recorded as CURRENT_DB_VERSION.
            Utilities.logInfo(TAG, "onCreate. Calling upgrades...");
            try {
                doVersionTwoUpgrade(db);
                doVersionThreeUpgrade(db);
                doVersionFourUpgrade(db);
                doVersionFiveUpgrade(db);
                Utilities.logInfo(TAG, "onCreate - Upgrades complete.");
            }catch(Exception e){
                Utilities.logException(e, String.format("onCreate - versionUpgrades - Error: %s", e.getMessage()));
                Utilities.logError(TAG, String.format("onCreate - versionUpgrades - Error: %s", e.getMessage()));
            }
        }

		/**
		 * Called when the database needs to be updated, by extending SQLiteOpenHelper class.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Applies each step newer than oldVersion in order; from version 3 only the v4 and v5
			// steps run. A failure is rethrown, so SQLiteOpenHelper rolls back the upgrade and the
			// stored version stays at oldVersion.
			Utilities.logInfo(TAG, String.format("onUpgrade start. oldVersion: %s, newVersion: %s", oldVersion, newVersion));
			if(oldVersion < 2){
				try {
					doVersionTwoUpgrade(db);
					Utilities.logInfo(TAG, "onUpgrade. v2 upgrade complete.");
                }catch(Exception e){
					Utilities.logException(e, String.format("doVersionTwoUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					Utilities.logError(TAG, String.format("doVersionTwoUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					// Rethrowing stops the remaining steps, so no later step runs on a partly
					// upgraded schema.
					throw e;
				}
			}
            if(oldVersion < 3){
				try {
					doVersionThreeUpgrade(db);
					Utilities.logInfo(TAG, "onUpgrade. v3 upgrade complete.");
				}catch(Exception e){
					Utilities.logException(e, String.format("doVersionThreeUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					Utilities.logError(TAG, String.format("doVersionThreeUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					throw e;
				}
			}
			if(oldVersion < 4){
				try {
					doVersionFourUpgrade(db);
					Utilities.logInfo(TAG, "onUpgrade. v4 upgrade complete.");
				}catch(Exception e){
					Utilities.logException(e, String.format("doVersionFourUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					Utilities.logError(TAG, String.format("doVersionFourUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					throw e;
				}
			}
			if(oldVersion < 5){
				try {
					doVersionFiveUpgrade(db);
					Utilities.logInfo(TAG, "onUpgrade. v5 upgrade complete.");
				}catch(Exception e){
					Utilities.logException(e, String.format("doVersionFiveUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					Utilities.logError(TAG, String.format("doVersionFiveUpgrade error. oldVersion: %s, newVersion: %s, Error: %s", oldVersion, newVersion, e.getMessage()));
					throw e;
				}
			}

		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Rejects downgrades from version 0 or 1; from version 2 or higher it does nothing, so
			// SQLiteOpenHelper records the lower version while the extra columns stay in place.
			if (oldVersion <= 1) {
				throw new SQLiteException(String.format("Can't downgrade database from version %d to %d", oldVersion, newVersion));
			}
		}

		private void doVersionTwoUpgrade(SQLiteDatabase db){
			// Adds display, scheduling, location and project columns to both form tables; ALTER
			// TABLE ADD COLUMN fails if the column already exists, so each step must run only once
			// per database.
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN DisplayMask VARCHAR;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN DispatchTitle VARCHAR;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN DueDate DATETIME;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN FormGuid VARCHAR;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN Latitude DOUBLE;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN Longitude DOUBLE;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN LocationAddress VARCHAR;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN Priority VARCHAR;");
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN Project VARCHAR;");

			db.execSQL("ALTER TABLE FormInstance ADD COLUMN DisplayMask VARCHAR;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN DueDate DATETIME;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN FormGuid VARCHAR;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN Latitude DOUBLE;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN Longitude DOUBLE;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN LocationAddress VARCHAR;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN Priority VARCHAR;");
			db.execSQL("ALTER TABLE FormInstance ADD COLUMN Project VARCHAR;");
		}

		private void doVersionThreeUpgrade(SQLiteDatabase db){
		    // Creates the group-member and key/value cache tables with IF NOT EXISTS, so those
		    // statements do not fail when the tables are already there.
		    StringBuilder sqlBuilder = new StringBuilder()
					.append("CREATE TABLE IF NOT EXISTS UserGroupUsers (")
					.append("AccountId   INTEGER NOT NULL, ")
					.append("UserId      INTEGER NOT NULL, ")
					.append("GroupName   VARCHAR NULL, ")
					.append("FirstName   VARCHAR NULL, ")
					.append("LastName    VARCHAR NULL, ")
					.append("UserName    VARCHAR NOT NULL);");
			db.execSQL(sqlBuilder.toString());

			// The composite primary key allows one value per user, account and key, which
			// dataCacheStoreItem keeps by deleting before inserting.
			sqlBuilder = new StringBuilder()
					.append("CREATE TABLE IF NOT EXISTS [DataCache] (")
					.append("[AccountId]   INTEGER NOT NULL, ")
					.append("[UserId]      INTEGER NOT NULL, ")
					.append("[Key]         VARCHAR NOT NULL, ")
					.append("[Value]       VARCHAR NULL, ")
					.append("PRIMARY KEY([UserId],[AccountId],[Key]));");
			db.execSQL(sqlBuilder.toString());

			// Holds the attachments JSON array that formDispatchAdd writes and
			// populateFormDispatchList reads.
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN DispatchAttachments VARCHAR;");

		}

		private void doVersionFourUpgrade(SQLiteDatabase db){
			// Adds the WorkflowStatus text column read by populateFormDispatchList and written by
			// formDispatchAdd.
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN WorkflowStatus VARCHAR;");
		}

		private void doVersionFiveUpgrade(SQLiteDatabase db){
			// Holds the group identifier that formDispatchAdd stores and formDispatchGet copies
			// onto the loaded Form.
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN UserGroupUniqueId VARCHAR NULL;");
			// The NOT NULL default of 0 gives every existing dispatch IsGroupDispatch 0, so
			// formDispatchCountForUser counts them as individual dispatches after the upgrade.
			db.execSQL("ALTER TABLE FormDispatch ADD COLUMN IsGroupDispatch INTEGER DEFAULT 0 NOT NULL;");
		}

    } // end DataBaseHelper
}
