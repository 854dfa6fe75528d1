/*
 * Shows one form field as a label, a value text and a picker button, and lets the user choose
 * entries from a list of DataSource options. Tapping the button sends remote-data fields to
 * ListPickerRemoteActivity. Other fields gather their options from the field itself or from
 * locally stored global or lookup lists, narrow them by the filter value and drop selections that
 * are no longer offered, then start ListPickerFilterActivity with the field key, parent field key
 * and filter value. When no local options exist and the network is up, a background task can
 * download and store a global or lookup list, after which the options are rebuilt and the picker
 * opens. render copies the field's stored selection into mValues; setDisplayValue shows it as a
 * name, a count or the placeholder; pushValues writes it back to the field and reports it to the
 * host activity.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.ListPickerFilterActivity;
import com.sydadex.fastfield.ListPickerRemoteActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ListPicker extends ConstraintLayout implements FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener, FieldLayoutCommon  {

	private static final String TAG = "ListPicker";

	/**
	 * Host activity: it shows the alerts, starts the picker activities for a result, and is cast
	 * to FieldListener in initialize.
	 */
	private Activity mActivity;
	private Field mField;
	private String mParentFieldKey;

	private FieldListener mListener;

	private TextView mTxtName;
	private TextView mTxtListValue;
	private ImageButton mImgBtnListPicker;

	/**
	 * Working list of options after loading, filtering and duplicate removal. In showPickerSingle,
	 * dialog row positions index straight into this list.
	 */
	private ArrayList<DataSource> mDataSource;
	/**
	 * Selected entries. render assigns it the field's own value list, not a copy, so clear or add
	 * on it also changes the field's value before pushValues sets it again.
	 */
	private ArrayList<DataSource> mValues;

	/**
	 * Passed to the picker activities and used in setupDataSource and fixValues to narrow the
	 * options and the selection.
	 */
	private String mFilterValue;

	/**
	 * initialize must run before render, because render writes to the text views that initialize
	 * looks up.
	 */
	public ListPicker(Activity activity, Field f, String filterValue, String parentFieldKey) {
		super(activity);

		mActivity = activity;
		mField = f;
		mFilterValue = filterValue;
		mParentFieldKey = parentFieldKey;

		initialize();
		render(mField, mFilterValue);
	}

	/**
	 * Inflates no layout and binds no field, so the view fields stay null here.
	 */
	public ListPicker(Context context) {
		super(context);
	}

	// ---------------------------------------------------
	
	private void setupDataSource(ArrayList<DataSource> ds) {

		// Nothing more is done when ds already has items: it is used as is, with no filtering or
		// duplicate removal. Only a null or empty ds makes the options reload according to the
		// field type.
		mDataSource = ds;

		if (mDataSource == null || mDataSource.size() == 0) {

			// Global lists load by list id and lookup lists by the whole field. Both results are
			// stored on the field before filtering, so the field holds the unfiltered list unless
			// duplicate removal below overwrites it.
			LibraryUtils libUtil = new LibraryUtils(GlobalState.getInstance().applicationContext);
			if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {

				mDataSource = libUtil.getDataSources(mField.getListId());
				mField.setDataSource(mDataSource);

			} else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {

				mDataSource = libUtil.getLookupListDataSources(mField);
				mField.setDataSource(mDataSource);

			} else if (mField.getFieldType().equals(FieldType.LIST_PICKER)) {

				mDataSource = mField.getDataSource();
			}

			if ((mDataSource == null || mDataSource.size() == 0)) {
				// Global and lookup pickers get no alert here. For them, an empty list is handled
				// in the click listener, which can offer to download the list.
				if (!mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {

					if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
						alertBuilder.setTitle(R.string.list_picker_no_data);
						alertBuilder.setMessage(R.string.list_picker_no_data_msg);
						alertBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
						alertBuilder.show();
					}
				}
			} else {
				if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
					// Only fields with a filter key are narrowed. For example, with filter value
					// "A", only the entries LibraryUtils.filterList keeps for "A" remain.
					mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
				}
			}

			// Duplicate removal runs only when there are two or more items, and the result
			// replaces the field's data source.
			if (mDataSource != null && mDataSource.size() > 1) {
				mDataSource = Utilities.removeDataSourceDuplicates(mDataSource);
				mField.setDataSource(mDataSource);
			}
		}
	}
	
	private void displayList() {
		
		// With no options this does nothing and shows no alert. After a failed download, the
		// task's own error dialog is the only feedback the user gets.
		if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("fieldKey", mField.getFieldKey());
			bundle.putString("parentFieldKey", mParentFieldKey);
			bundle.putString("filterValue", mFilterValue);

			Intent intent = new Intent(mActivity, ListPickerFilterActivity.class);
			intent.putExtras(bundle);
			mActivity.startActivityForResult(intent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue());
		} 
	}

	private void initialize() {

		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout with this view as the parent, so its children are added directly to
		// this ConstraintLayout.
		inflater.inflate(R.layout.field_list_picker, this);  
		
		try {
			// The host activity must implement FieldListener. Otherwise construction fails with a
			// ClassCastException that names the activity.
			mListener = (FieldListener)mActivity;     
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format("%s must implement FieldListener", mActivity.toString()));
		}

		mTxtName = findViewById(R.id.txt_field_description);
		mTxtListValue = findViewById(R.id.listValue);
		// Gives this instance's value view a freshly generated id, so several pickers inflated
		// from the same layout do not share one id.
		mTxtListValue.setId(ViewCompat.generateViewId());

		mTxtListValue.setFocusable(true);

		mImgBtnListPicker = findViewById(R.id.listPicker);
		mImgBtnListPicker.setFocusable(true);
		// Multi-select fields get a different icon. The selection count shown by setDisplayValue
		// also depends on this flag.
		if (mField.getAllowMultiSelect()) {
			mImgBtnListPicker.setImageResource(R.drawable.form_listmulti);
		} else {
			mImgBtnListPicker.setImageResource(R.drawable.form_list);
		}

		mImgBtnListPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
		mImgBtnListPicker.setOnClickListener(v -> {

			// Global and lookup pickers with a filter value drop the field's cached options. This
			// forces the reload below to run and to filter again against the current filter value.
			if (mFilterValue != null && !mField.getFieldType().equals(FieldType.LIST_PICKER)) {
				mField.setDataSource(null);
			}

			// Remote-data fields skip all local loading and need the network to open their picker.
			if (mField.isRemoteData()) {
				
				if (Utilities.isNetworkAvailable()) {
					Bundle bundle = new Bundle();
					bundle.putString("fieldKey", mField.getFieldKey());
					bundle.putString("parentFieldKey", mParentFieldKey);
					bundle.putString("filterValue", mFilterValue);

					Intent intent = new Intent(mActivity, ListPickerRemoteActivity.class);
					intent.putExtras(bundle);
					// Uses the same request code as the local ListPickerFilterActivity path below.
					mActivity.startActivityForResult(intent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue());
				} else {
					if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
						alertBuilder.setTitle(R.string.list_picker_not_online);
						alertBuilder.setMessage(R.string.list_picker_not_online_msg);
						alertBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
						alertBuilder.show();
					}
				}
			} else {

				// Options are reused when the field already has items and there is no filter, or
				// for any type other than global or lookup. Otherwise they are rebuilt. Example: a
				// global picker with filter "A" has had its options cleared above, so both clauses
				// are false and setupDataSource reloads from storage, filters by "A", and
				// fixValues drops the selections not in the result.
				if ((mField.getDataSource() != null && mField.getDataSource().size() != 0 && Utilities.stringIsBlank(mFilterValue))
						|| (!mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
					if (mDataSource == null) {
						mDataSource = mField.getDataSource();
					}
				} else {
					setupDataSource(mField.getDataSource());
					// Must follow setupDataSource, because fixValues compares the selection with
					// the freshly built mDataSource.
					fixValues();
				}

				// Last local attempt for any type that has a list id: read the stored global list
				// values for that id.
				if ((mField.getDataSource() == null || mField.getDataSource().size() == 0) && !Utilities.stringIsBlank(mField.getListId())) {
					LibraryUtils libUtil = new LibraryUtils(GlobalState.getInstance().applicationContext);
					mField.setDataSource(libUtil.getDataSources(mField.getListId()));
				}

				if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("fieldKey", mField.getFieldKey());
					bundle.putString("parentFieldKey", mParentFieldKey);
					bundle.putString("filterValue", mFilterValue);

					Intent intent = new Intent(mActivity, ListPickerFilterActivity.class);
					intent.putExtras(bundle);
					mActivity.startActivityForResult(intent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE.intValue());
				} else {

					// Downloading is offered only for global and lookup types and only when
					// online. Every other case ends in a no-data alert.
					if (Utilities.isNetworkAvailable()) {

						// No local source: offer to load the list from the server.
						if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {

							if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
								alertBuilder.setTitle(R.string.list_picker_no_data_global_list);
								alertBuilder.setMessage(String.format("%s, %s, %s",
										mField.getFieldName(),
										mActivity.getString(R.string.list_picker_no_data_global_list_msg), mActivity.getString(R.string.list_picker_no_data_list_msg_contd))
								);
								alertBuilder.setPositiveButton(R.string.load_uc, (dialog, id) -> {

									try {
										if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
											dialog.dismiss();
										}

										// The reload runs in onPostExecute, after doInBackground
										// has returned, so setupDataSource reads the tables the
										// task has just filled. Any exception from the task or the
										// reload is only logged.
										new LoadGlobalListByIdTask(mActivity) {
											@Override
											protected void onPostExecute(String message) {
												// super dismisses the progress dialog and shows any
												// error first. If the download failed, the field's
												// options are still empty, so setupDataSource
												// reloads nothing and displayList does nothing.
												super.onPostExecute(message);
												try {
													setupDataSource(mField.getDataSource());
													fixValues();
													displayList();
												} catch (Exception e) {
													Utilities.logException(e);
												}
											}
										}.execute(mField.getListId());

									} catch (Exception e) {
										Utilities.logException(e);
									}

								});
								alertBuilder.setNegativeButton(R.string.cancel_uc, (dialog, id) -> {

									if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
										dialog.dismiss();
									}
								});

								if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
									alertBuilder.show();
								}
							}
						} else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {

							if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
								alertBuilder.setTitle(R.string.list_picker_no_data_lookup_list);
								alertBuilder.setMessage(String.format("%s, %s, %s",
										mActivity.getString(R.string.list_picker_no_data_lookup_list_msg),
										mField.getFieldName(), mActivity.getString(R.string.list_picker_no_data_list_msg_contd))
								);
								alertBuilder.setPositiveButton(R.string.load_uc, (dialog, id) -> {

									try {
										if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
											dialog.dismiss();
										}

										// The lookup task is given the lookup list id, not
										// getListId(). The reload runs in onPostExecute, after
										// doInBackground has filled the tables.
										new LoadLookupByIdTask(mActivity) {
											@Override
											protected void onPostExecute(String message) {
												super.onPostExecute(message);
												try {
													// The same rebuild as the global case: reload the
													// stored options, trim the selection, then open the
													// picker if any options exist.
													setupDataSource(mField.getDataSource());
													fixValues();
													displayList();
												} catch (Exception e) {
													Utilities.logException(e);
												}
											}
										}.execute(mField.getLookupListId());

									} catch (Exception e) {
										Utilities.logException(e);
									}

								});
								alertBuilder.setNegativeButton(R.string.cancel_uc, (dialog, id) -> {

									if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
										dialog.dismiss();
									}
								});

								if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
									alertBuilder.show();
								}
							}
						} else {

							// Types other than global or lookup have nothing to download, so even
							// when online the user only sees the no-data alert.
							if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
								alertBuilder.setTitle(R.string.no_data_for_list);
								alertBuilder.setMessage(String.format("%s %s %s", mActivity.getString(R.string.list_picker_this_list), mField.getFieldName(), mActivity.getString(R.string.list_picker_this_list_no_data_contd))
								);
								alertBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
								alertBuilder.show();
							}
						}
					} else {

						// Offline, every type gets the same no-data alert, including global and
						// lookup types that could otherwise be downloaded.
						if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
							alertBuilder.setTitle(R.string.no_data_for_list);
							alertBuilder.setMessage(String.format("%s %s %s", mActivity.getString(R.string.list_picker_this_list), mField.getFieldName(), mActivity.getString(R.string.list_picker_this_list_no_data_contd))
							);
							alertBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
							alertBuilder.show();
						}
					}
				}
			}
		});
	}

	/**
	 * This ensures that the values on the field object are sensical with the current filter.
	 */
	private void fixValues() {

		// Runs only when the filter is non-blank, something is selected and options exist. It
		// keeps each selected entry that equals some option, in selection order. Example:
		// selection [X, Y] with options [Y, Z] leaves [Y], which is also written to the field's
		// value. With no options, the selection is left as is.
		if (!Utilities.stringIsBlank(mFilterValue)) {
			if (mValues != null && mValues.size() > 0) {
				if (mDataSource != null && mDataSource.size() > 0) {
					ArrayList<DataSource> validValues = new ArrayList<>();
					for (DataSource selectedValue : mValues) {
						for (DataSource availableValue : mDataSource) {
							if (selectedValue.equals(availableValue)) {
								validValues.add(selectedValue);
								break;
							}
						}
					}
					mValues = validValues;
					mField.setValue(validValues);
				}
			}
		}
	}

	// -- -------------------------------------------------------------------------------------
	// -- Public Methods
	// -- -------------------------------------------------------------------------------------

	@Override
	public void render(Field f, String filterValue) {

		// A null field keeps the current one. The filter value is replaced even when null.
		if (f != null) {
			mField = f;
		}

		mFilterValue = filterValue;

		if (mField != null) {
			if (mField.getValue() != null) {
				// An unchecked cast, so mValues becomes the very list stored on the field.
				mValues = (ArrayList<DataSource>)mField.getValue();
			} else {
				mValues = new ArrayList<>();
			}
	        
			String fieldLabel = mField.getFieldName();
	        // An empty field name leaves the label text as it was.
	        if (fieldLabel.length() > 0)
	        {
		        if (mField.getRequired()) {
		        	mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldLabel));
		        } else {
		        	mTxtName.setText(fieldLabel);
		        }
	        }

			if (!Utilities.stringIsBlank(mField.getBgColor())) {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// such as a malformed hex value.
				setBackgroundColor(Color.parseColor(mField.getBgColor()));
			}
			else {
				setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
			}

			// With a font color, both texts use it. Without one, only the label gets the default
			// here, and setDisplayValue picks the value text's color.
			if (!Utilities.stringIsBlank(mField.getFontColor())) {
				mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
				mTxtListValue.setTextColor(Color.parseColor(mField.getFontColor()));
			}
			else {
				mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
			}
		}

		setDisplayValue();
	}

	@Override
	public void render(Field f) {
		
		// Unlike render(Field, String), this leaves the filter value and the label text untouched.
		// It also falls back to an empty selection when the stored value is not an ArrayList.
		if (f != null) {
			mField = f;
		}
		
		if (mField != null) {
			if (mField.getValue() != null && mField.getValue() instanceof ArrayList) {
				mValues = (ArrayList<DataSource>)mField.getValue();
			} else {
				mValues = new ArrayList<>();
			}

			if (!Utilities.stringIsBlank(mField.getBgColor())) {
				setBackgroundColor(Color.parseColor(mField.getBgColor()));
			}
			else {
				setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
			}

			if (!Utilities.stringIsBlank(mField.getFontColor())) {
				mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
				mTxtListValue.setTextColor(Color.parseColor(mField.getFontColor()));
			}
			else {
				mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
			}

			setDisplayValue();
		}
	}

	// -- -------------------------------------------------------------------------------------
	// -- Private Methods
	// -- -------------------------------------------------------------------------------------

	/**
	 *	Sets the display for the form
	 */
	private void setDisplayValue() {

		// Single-select shows the name of the first selected entry. Gray placeholder text means
		// nothing is selected. Colors change only when the field has no font color of its own.
		if (!mField.getAllowMultiSelect()) {
			if (mValues != null && mValues.size() > 0) {

				String dv = mValues.get(0).getName();
				mTxtListValue.setText(dv);
				if (Utilities.stringIsBlank(mField.getFontColor())) {
					mTxtListValue.setTextColor(Color.BLACK);
				}
			}
			else {
				mTxtListValue.setText(mField.getPlaceholderText());
				if (Utilities.stringIsBlank(mField.getFontColor())) {
					mTxtListValue.setTextColor(Color.GRAY);
				}
			}
		} else {
			// -- Display the number of selected values
			if (mValues.size() > 0) {
				// Multi-select shows the count instead of names. For example, three selected
				// entries show "3" in dark orange.
				mTxtListValue.setText(String.valueOf(mValues.size()));
				if (Utilities.stringIsBlank(mField.getFontColor())) {
					mTxtListValue.setTextColor(ContextCompat.getColor(mActivity, android.R.color.holo_orange_dark));
				}
			} else {
				mTxtListValue.setText(mField.getPlaceholderText());
				if (Utilities.stringIsBlank(mField.getFontColor())) {
					mTxtListValue.setTextColor(Color.GRAY);
				}
			}
		}
		
		// A hidden label collapses with GONE, but when tasks are enabled it becomes INVISIBLE and
		// keeps its space in the layout.
		if (mField.getLabelHidden()) {
			if (!GlobalState.getInstance().isTasksEnabled()) {
				mTxtName.setVisibility(View.GONE);
			} else {
				mTxtName.setVisibility(View.INVISIBLE);
			}
		}

	}

	private Integer indexForListValue(ArrayList<DataSource> list, DataSource value) {
		// Returns the position of the first entry equal to value, or -1 if there is none or the
		// list is empty. Example: list [A, B, C] with value B gives 1.
		Integer index = 0;
		if (list.size() > 0) {
			for (DataSource ds : list) {
				if (ds.equals(value)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	// -- -------------------------------------------------------------------------------------
	// -- List Utilities
	// -- -------------------------------------------------------------------------------------

	public static boolean inList(ArrayList<DataSource> list, DataSource ds) {
		// True when any entry equals ds. An empty list gives false.
		if (list.size() > 0) {
			for (DataSource src : list) {
				if (src.equals(ds)) {
					return true;
				}
			}
		}
		
		return false;
	}

	private void pushValues() {

		// The field is updated first, then the listener receives the selected value strings, or
		// null when nothing is selected.
		mField.setValue(mValues);

		if (mValues.size() > 0) {
			mListener.onValueChanged(mField.getFieldKey(), getValuesFromList(mValues));
		} else {
			mListener.onValueChanged(mField.getFieldKey(), null);
		}
	}
	
	
	public static ArrayList<String> getValuesFromList(ArrayList<DataSource> list) {
		// Maps each entry to its value string in list order. Null values are kept as nulls.
		ArrayList<String> values = new ArrayList<>();
		
		for (DataSource aList : list) {
			values.add(aList.getValue());
		}
		
		return values;
	}

	private static ArrayList<String> getNamesFromList(ArrayList<DataSource> list) {
		ArrayList<String> values = new ArrayList<>();

		// A null name becomes "". This keeps one row per entry, so a dialog row position still
		// matches the same index in mDataSource.
		for (DataSource aList : list) {
			if (aList.getName() != null) {
				values.add(aList.getName());
			} else {
				values.add("");
			}
		}

		return values;
	}

	// -- -------------------------------------------------------------------------------------
	// -- UI methods
	// -- -------------------------------------------------------------------------------------
	
	private void showPickerSingle() {

		// Without options there is no dialog.
		if ( mDataSource != null ) {

			ArrayList<String> sl = getNamesFromList(mDataSource);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
					android.R.layout.select_dialog_singlechoice, sl) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows use 14-unit text and may wrap across several lines instead of being cut
					// to one.
					View topView = super.getView(position, convertView, parent);
					TextView tv = topView.findViewById(android.R.id.text1);
					tv.setTextSize(14);
					tv.setSingleLine(false);
					return topView;
				}
			};

			if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mField.getFieldName());

				// -1 leaves no row checked. Otherwise the row of the first selected entry is
				// checked, e.g. row 1 when B is selected from [A, B, C].
				Integer index = -1;
				if (mValues != null && mValues.size() > 0) {
					index = indexForListValue(mDataSource, mValues.get(0));
				}

				// .setSingleChoiceItems(the data source, position in the array that is initially checked, click listener)
				builder.setSingleChoiceItems(adapter, index,
					(dialog, which) -> {
						// Picking a row replaces the whole selection with that one entry. The
						// field and listener are updated, then the dialog closes.
						mValues.clear();

						DataSource ds = mDataSource.get(which);
						mValues.add(ds);

						setDisplayValue();
						pushValues();

						if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
							dialog.dismiss();
						}
					}
				)
				.setPositiveButton(R.string.done, (dialog, which) -> {})
				.setNegativeButton(R.string.clear_selection, (dialog,  which) -> {
					// Clears the selection and reports null to the listener through pushValues.
					mValues.clear();
					setDisplayValue();
					pushValues();
				});

				AlertDialog dialog = builder.create();

				ListView lv = dialog.getListView();
				// Stops the rows from taking focus so that taps go to the single-choice selection.
				lv.setItemsCanFocus(false);
				dialog.show();
			}
		}
	}

	@Override
	public void setEnabled(Boolean enabled) {
		// Takes a boxed Boolean, so it is an overload separate from View.setEnabled(boolean). It
		// toggles only the button and the two texts, not this layout.
		mImgBtnListPicker.setEnabled(enabled);
		mTxtName.setEnabled(enabled);
		mTxtListValue.setEnabled(enabled);
	}

	@Override
	public String getFieldKey() {
		// Null when no field has been bound.
		return (mField != null) ? mField.getFieldKey() : null;
	}

	@Override
	public void clearValue() {}

	// -- -------------------------------------------------------------------------------------
	// -- LoadGlobalListByIdTask
	// -- -------------------------------------------------------------------------------------

	/**
	 *  Fetches a Global List that isn't loaded locally, as a fallback to provide the user
	 *    the list.
	 */
	private static class LoadGlobalListByIdTask extends AsyncTask<String, String, String> {

		private static final String TAG = "LoadGlobalListByIdTask";

		private ProgressDialog pDialog;
		/**
		 * Holds the activity weakly, so a task that outlives the screen does not keep it in
		 * memory. Each use first checks that the activity is still there and alive.
		 */
		private final WeakReference<Activity> activity;

		LoadGlobalListByIdTask(Activity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {

			// No progress dialog is created for a missing or closing activity, which is why
			// onPostExecute checks pDialog for null.
			if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
				pDialog = new ProgressDialog(activity.get());
				pDialog.setMessage(activity.get().getString(R.string.loading_global_list));
				pDialog.show();
			}
		}

		/**
		 * Fetches the list definition, then if found, loads its data file. Returns an error
		 *   message, or null on success.
		 */
		@Override
		protected String doInBackground(String... args) {

			// The only argument is the global list id, as passed by execute in the click listener.
			String listId = args[0];

			try {
				GlobalListData globalListData;

				// Anonymous dispatch launches use the anonymous endpoint. Every other launch uses
				// the regular one.
				if (GlobalState.getInstance().isAnonDispatchLaunch()) {
					globalListData = GatekeeperApiClient.getInstance().retrieveAnonymousGlobalListById(listId);
				} else {
					globalListData = GatekeeperApiClient.getInstance().retrieveGlobalListById(listId);
				}

				if (globalListData != null) {

					try {
						
						DBAdapter db = new DBAdapter(activity.get());

						if (db.createGlobalListTables()) {

							// clean slate
							db.deleteGlobalListLookupRecord(listId);
							// The old lookup record and values for this id are removed before
							// loading, so stale entries do not mix with the new ones.
							db.deleteGlobalListValues(listId);
							
							// load the data source from the list file
							ArrayList<DataSource> dataSources = new LibraryUtils(activity.get()).loadFile(globalListData.getPath());
							
							// A missing file returns the error before any lookup record is
							// added, with no values stored.
							if (dataSources == null) {
								// A missing file returns this message, showing the list's name.
								return String.format("%s %s…", activity.get().getString(R.string.global_list_file_missing), globalListData.getListName());
							} else {
								// load the data source elements
								db.addGlobalListValues(listId, dataSources);
							}

							//...and add it to the lookup table
							db.addGlobalListLookupRecord(globalListData);
						} else {
							return activity.get().getString(R.string.global_list_tables_failed_find_or_create);
						}
					} catch (Exception e) {
						// Any failure while storing is logged, and the user is given a generic
						// load-failure message.
						String emsg = activity.get().getString(R.string.global_list_tables_failed_to_load);
						Utilities.logException(e);
						Utilities.logError(TAG, String.format("Error in loadGlobalLists %s", e.getMessage()));
						return emsg;
					}

				} else {
					return activity.get().getString(R.string.global_list_file_missing_msg);
				}

			} catch(Exception e) {
				// Errors from the API call are returned as their exception message, which
				// onPostExecute shows after its own prefix.
				return e.getMessage();
			}

			// Null means success, and onPostExecute then shows no alert.
			return null;
		}

		@Override
		protected void onPostExecute(String message) {

			// The progress dialog closes whether or not the load succeeded.
			if (pDialog != null) {
				pDialog.dismiss();
			}

			// Only a non-blank message raises the error alert, and only while the activity is
			// still alive.
			if (!Utilities.stringIsBlank(message)) {

				if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity.get());
					alertBuilder.setTitle(R.string.global_list_error_loading);
					alertBuilder.setMessage(String.format("%s %s", activity.get().getString(R.string.global_list_error_loading_msg), message) );
					alertBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
					alertBuilder.show();
				}
			}

		}

	}
	
// -- -------------------------------------------------------------------------------------
// -- LoadLookupById
// -- -------------------------------------------------------------------------------------

	/**
	 *  Loads the Lookup List data on demand when it is missing locally.
	 */
	private static class LoadLookupByIdTask extends AsyncTask<String, String, String> {

		private static final String TAG = "LoadLookupByIdTask";

		ProgressDialog pDialog;
		/**
		 * Held weakly, like the global list task, and checked before each use.
		 */
		private final WeakReference<Activity> activity;

		LoadLookupByIdTask(Activity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {

			if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
				pDialog = new ProgressDialog(activity.get());
				pDialog.setMessage(activity.get().getString(R.string.loading_lookup_list));
				pDialog.show();
			}
		}

		/**
		 * Fetches the Lookup List definition, drops the local definition and data table,
		 *   then re-creates and loads the table. Returns an error message, or null on success.
		 */
		@Override
		protected String doInBackground(String... args) {

			String errorMessage = null;
			// The lookup list id, passed by execute in the click listener.
			String listId = args[0];
			LookupData lookupListData;

			try {
				lookupListData = GatekeeperApiClient.getInstance().retrieveLookupListDefinitionById(listId);

				if (lookupListData != null) {

					try {
						DBAdapter db = new DBAdapter(activity.get());
						if (db.createLookupListTable()) {

							// Remove the existing definition and data table for that list
							db.deleteLookupListDefinition(listId);
							// The old definition and data table are dropped before the fetched
							// definition recreates and fills them.
							db.deleteLookupListDataTable(listId);

							try {
								// create and load the data table
								db.createAndLoadLookupDataTable(lookupListData);
							} catch (Exception e) {
								Utilities.logException(e);
								Utilities.logError(TAG, String.format("LoadLookupByIdTask - Error in loadLookupData. listId = %s, listName = %s. Exception : %s", lookupListData.getListId(), lookupListData.getName(), e.getMessage()));
								// A failure while building the table is logged with the list's id
								// and name. It returns a fixed message that asks the user to check
								// the list still exists on the server.
								return "Error in loading the Lookup List. Please verify that it has not been deleted on the server.";
							}
						}
					} catch (Exception e) {
						Utilities.logError(TAG, String.format("Error in loadLookupData task : %s", e.getMessage()));
					}
				} else {
					// A null definition from the API means the list was not found.
					errorMessage = "Lookup list was not found. Please verify that it has not been deleted.";
				}

			} catch(Exception e) {
				errorMessage = e.getMessage();
			}

			// Null when nothing set an error, in which case onPostExecute shows no alert.
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String message) {

			// Closes the progress dialog first, then shows any non-blank error while the activity
			// is alive.
			if (pDialog != null) {
				pDialog.dismiss();
			}

			if (!Utilities.stringIsBlank(message)) {

				if (activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity.get());
					alertBuilder.setTitle(R.string.error_loading_lookup_list);
					alertBuilder.setMessage(String.format("%s %s", activity.get().getString(R.string.error_loading_lookup_list_msg), message) );
					alertBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
					alertBuilder.show();
				}
			}

		}

	}

}
