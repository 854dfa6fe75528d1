package com.sydadex.fastfield.dialog;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.TaskStatusSelectorFragment;
import com.sydadex.fastfield.model.TaskStatus;

/**
 * Dialog class that presents to the user a display of task statuses that can be chosen upon
 * submitting the form.
 */
public class FormSubmitDialog extends AppCompatDialogFragment
  implements TaskStatusSelectorFragment.TaskStatusListener {
  /**
   * Tag name for this dialog.
   */
  public static final String TAG = "FormSubmitDialog";

  // Number of tasks that will be affected by the status change.
  private int mFormTaskCount;

  private MaterialButton mBtnSubmit;
  private TaskStatusSelectorFragment mSelectorFragment;
  private TaskStatus mSelectedStatus;
  private TextView mTxtTaskCountWithSubmission;

  public FormSubmitDialog() {}
  /**
   * A count of zero or less keeps the task count message hidden.
   */
  public FormSubmitDialog(int taskCount) {
    mFormTaskCount = taskCount;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      mFormTaskCount = savedInstanceState.getInt("formTaskCount", mFormTaskCount);
    }
    // Back press and outside touches do not close the dialog; only the submit and cancel buttons
    // do.
    setCancelable(false);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("formTaskCount", mFormTaskCount);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_form_submit, null);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Added only on first creation. After re-creation the child fragment manager restores the
    // selector itself, and adding it again would stack a second copy.
    if (savedInstanceState == null) {
      mSelectorFragment = new TaskStatusSelectorFragment();
      mSelectorFragment.setTaskStatusListener(this);

      getChildFragmentManager().beginTransaction()
        .setReorderingAllowed(true)
        .add(R.id.viewTaskSelectDialogFragContainer, mSelectorFragment)
        .commit();
    } else {
      mSelectorFragment = (TaskStatusSelectorFragment) getChildFragmentManager()
        .findFragmentById(R.id.viewTaskSelectDialogFragContainer);
      mSelectorFragment.setTaskStatusListener(this);
    }

    // Results are delivered only once this fragment is at least started. By then mBtnSubmit and
    // mTxtTaskCountWithSubmission, looked up below, are already assigned.
    getChildFragmentManager().setFragmentResultListener(
      "taskStatusSelectResult",
      this,
      (requestKey, result) -> {
        mSelectedStatus = result.getParcelable("taskStatusSelectResult");
        int selectedPos = result.getInt("taskStatusSelectedPosition");

        if (mSelectedStatus != null) {
          // Re-select the status button that was chosen.
          mSelectorFragment.setAllButtonsToUnselected();
          mSelectorFragment.setStatusButtonChecked(selectedPos);
          mBtnSubmit.setVisibility(View.VISIBLE);

          // If count of tasks to be updated.
          if (mFormTaskCount > 0) {
            String msg = "";
            // The message picks singular or plural, e.g. 1 gives "1 <task> <message>" and 3 gives
            // "3 <tasks> <message>".
            if (mFormTaskCount == 1) {
              msg = String.format("%s %s %s", mFormTaskCount,
                getString(R.string.task_lc),
                getString(R.string.task_submit_count_message));
            } else {
              msg = String.format("%s %s %s", mFormTaskCount,
                getString(R.string.tasks_lc),
                getString(R.string.task_submit_count_message));
            }

            mTxtTaskCountWithSubmission.setText(msg);
            mTxtTaskCountWithSubmission.setVisibility(View.VISIBLE);
          }
        }
      }
    );

    mTxtTaskCountWithSubmission = view.findViewById(R.id.txtTaskCountForSubmission);

    mBtnSubmit = view.findViewById(R.id.btnSubmitFormTask);
    mBtnSubmit.setOnClickListener(this::onSubmitButtonClick);

    MaterialButton btnCancel = view.findViewById(R.id.btnFormTaskSubmitCancel);
    btnCancel.setOnClickListener(this::onCancelButtonClick);
  }

  /**
   * onClick handler for when the submit button is clicked.
   * Places selected task status into fragment result.
   * @param view View
   */
  private void onSubmitButtonClick(View view) {
    Bundle result = new Bundle();
    // The request key and the bundle key are the same string. This result goes to the parent
    // fragment manager, while the listener above is on the child manager, so the two do not cross.
    result.putParcelable("taskStatusSelectResult", mSelectedStatus);
    getParentFragmentManager().setFragmentResult(
      "taskStatusSelectResult",
      result
    );

    dismiss();
  }

  /**
   * onClick handler for when the cancel button is clicked.
   * Simply cancels and closes dialog.
   * @param view View
   */
  private void onCancelButtonClick(View view) {
    // No fragment result is set here, so the host receives nothing on cancel.
    dismiss();
  }

  @Override
  public void onResume() {
    super.onResume();
    Window window = getDialog() != null ? getDialog().getWindow() : null;
    Point size = new Point();

    if (window != null && window.getWindowManager() != null) {
      window.getWindowManager().getDefaultDisplay().getSize(size);
      // Applied on every resume so the width follows the current display, e.g. 1080 px wide gives
      // 972 px. The height wraps the content.
      window.setLayout((int) (size.x * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.CENTER);
    }
  }

  /**
   * Interface implementation - Callback method after task statuses have been loaded (or
   * re-loaded). De-selects prior selected button.
   */
  @Override
  public void onTaskStatusDataLoaded() {
    // Make sure no buttons remain selected after the refresh.
    if (mSelectorFragment != null) {
      mSelectorFragment.setAllButtonsToUnselected();
    }
  }
}
