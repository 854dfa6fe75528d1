package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.TaskCreationActivity;
import com.sydadex.fastfield.TaskEditSelectorActivity;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldLayoutCommon;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskAttachment;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.model.UserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Utility class to help manage Task interactivity
 */
public class TasksUtils {

    private static final String TAG = "TasksUtils";

    /**
     * Fetches the task status JSON from the server and caches it for the current user and account
     * under "taskStatuses", the key both list readers below read. Returns false only when the API
     * call throws GatekeeperException. The cache write is then skipped, so any earlier cached
     * value stays in place.
     */
    public static boolean retrieveAndStoreRemoteTaskStatuses(Context context) {
        boolean retrieveWasSuccessful = true;
        try {
            //call API endpoint to retrieve task statuses user group data
            String userGroupsJson = GatekeeperApiClient.getInstance().getTaskStatuses();
            GlobalState global = GlobalState.getInstance();
            int currentUserId = global.getCurrentUserId();
            int currentAccountId = global.getCurrentAccountId();

            DBAdapter db = new DBAdapter(context);
            db.dataCacheStoreItem(currentUserId, currentAccountId, "taskStatuses", userGroupsJson);
        } catch (GatekeeperException e) {
            retrieveWasSuccessful = false;
            Utilities.logError(TAG, String.format("retrieveAndStoreTaskStatusList: %s", e.getMessage()));
        }
        return retrieveWasSuccessful;
    }

    /*** Returns a list of TaskStatus, filtered to ensure that they apply to the current form and to the current user
     * Returns an empty list when there is no current form
     */
    public static List<TaskStatus> getTaskStatusListByUserForm(Context context) {
        GlobalState global = GlobalState.getInstance();
        if (global.currentForm == null) return Collections.emptyList();

        //otherwise get the form id and the current user id
        int currentUserId = global.getCurrentUserId();
        int currentAccountId = global.getCurrentAccountId();
        int currentFormId = global.currentForm.getFormId();

        return getTaskStatusListByUserForm(context, currentAccountId, currentUserId, currentFormId);
    }

    /**
     * Reads the cached "taskStatuses" JSON and keeps each entry of "formStatusList" that has a
     * name and a uniqueId, applies to the form and matches the user's groups. Returns an empty
     * list when nothing is cached. On a JSONException the error is logged and the statuses
     * collected so far are returned, which is none when the cached string itself does not parse.
     */
    public static List<TaskStatus> getTaskStatusListByUserForm(Context context, int currentAccountId, int currentUserId, int currentFormId) {
        List<TaskStatus> taskStatuses = new ArrayList<>();

        DBAdapter db = new DBAdapter(context);
        String storedUserGroupsStr = "";
        // Copied so the group filtering below works on a fixed snapshot of the user's group names.
        List<String> currentUserGroupNames = new ArrayList<>(GlobalState.getInstance().getCurrentUserGroups());

        storedUserGroupsStr = db.dataCacheRetrieveValue(currentUserId, currentAccountId, "taskStatuses");
        if (!Utilities.stringIsBlank(storedUserGroupsStr)) {
            try {
                JSONObject tmpObj = new JSONObject(storedUserGroupsStr);
                JSONArray taskStatusArray = tmpObj.optJSONArray("formStatusList");
                if (taskStatusArray != null && taskStatusArray.length() > 0) {
                    for (int i = 0; i < taskStatusArray.length(); i++) {
                        TaskStatus status = new TaskStatus(taskStatusArray.optJSONObject(i));
                        //ensure that the name and the uniqueId are not blank
                        if (Utilities.stringIsBlank(status.getName())) continue;
                        if (Utilities.stringIsBlank(status.getUniqueId())) continue;

                        //if this status has a list of forms and is not empty, filter the statuses by form id
                        if (status.getForms() != null && !status.getForms().isEmpty()) {
                            //see if the current form is on the list
                            if (status.getForms().stream().noneMatch(item -> item.getId() == currentFormId)) {
                                continue;
                            }
                        }

                        //if this status has a list of user groups, filter on current user groups
                        if (status.getUserGroups() != null && !status.getUserGroups().isEmpty()) {
                            //if the user has not been assigned any user groups, then this status does not apply to them
                            if (currentUserGroupNames.isEmpty()) continue;
                            //assume initially that it doesn't match the current user groups, and if one partial match
                            //is found, then we will continue to add it to our list
                            boolean matchingUserGroupFound = false;
                            for(UserGroup userGroup : status.getUserGroups()) {
                               if (currentUserGroupNames.contains(userGroup.getName())) {
                                   matchingUserGroupFound = true;
                                   break;
                               }
                            }
                            if (!matchingUserGroupFound) continue;

                        }

                        taskStatuses.add(status);
                    }

                }
            } catch (JSONException e) {
                Utilities.logError(TAG, String.format("getTaskStatusListByUserForm: %s", e.getMessage()));
            }

        }

        return taskStatuses;
    }

    /**
     * Same reading and filtering as the form overload but with no form check, so form-scoped
     * statuses are returned whatever the form. Returns an empty list when nothing is cached, and
     * the statuses collected so far after a logged JSONException.
     */
    public static List<TaskStatus> getTaskStatusListByUser(Context context, int currentAccountId, int currentUserId) {
        List<TaskStatus> taskStatuses = new ArrayList<>();

        DBAdapter db = new DBAdapter(context);
        String storedUserGroupsStr = "";
        List<String> currentUserGroupNames = new ArrayList<>(GlobalState.getInstance().getCurrentUserGroups());

        storedUserGroupsStr = db.dataCacheRetrieveValue(currentUserId, currentAccountId, "taskStatuses");
        if (!Utilities.stringIsBlank(storedUserGroupsStr)) {
            try {
                JSONObject tmpObj = new JSONObject(storedUserGroupsStr);
                JSONArray taskStatusArray = tmpObj.optJSONArray("formStatusList");
                if (taskStatusArray != null && taskStatusArray.length() > 0) {
                    for (int i = 0; i < taskStatusArray.length(); i++) {
                        TaskStatus status = new TaskStatus(taskStatusArray.optJSONObject(i));
                        //ensure that the name and the uniqueId are not blank
                        if (Utilities.stringIsBlank(status.getName())) continue;
                        if (Utilities.stringIsBlank(status.getUniqueId())) continue;

                        //if this status has a list of user groups, filter on current user groups
                        if (status.getUserGroups() != null && !status.getUserGroups().isEmpty()) {
                            //if the user has not been assigned any user groups, then this status does not apply to them
                            if (currentUserGroupNames.isEmpty()) continue;
                            //assume initially that it doesn't match the current user groups, and if one partial match
                            //is found, then we will continue to add it to our list
                            boolean matchingUserGroupFound = false;
                            for(UserGroup userGroup : status.getUserGroups()) {
                                if (currentUserGroupNames.contains(userGroup.getName())) {
                                    matchingUserGroupFound = true;
                                    break;
                                }
                            }
                            if (!matchingUserGroupFound) continue;

                        }

                        taskStatuses.add(status);
                    }

                }
            } catch (JSONException e) {
                Utilities.logError(TAG, String.format("getTaskStatusListByUser: %s", e.getMessage()));
            }

        }

        return taskStatuses;
    }

    /**
     * Returns the color of the status whose name matches case-insensitively, or "#555555" for a
     * blank name, an empty list or no match. A status scoped to currentFormId wins over an earlier
     * unscoped one. With [Done (any form, gray), Done (form 7, red)], form 7 gives red and form 8
     * gives gray.
     */
    public static String getTaskStatusHexColorByStatusName(List<TaskStatus> taskStatuses, String name, int currentFormId) {
        final String DEFAULT_STATUS_COLOR = "#555555";
        if (Utilities.stringIsBlank(name)) return DEFAULT_STATUS_COLOR;
        if (Utilities.stringOrListIsEmpty(taskStatuses)) return DEFAULT_STATUS_COLOR;

        TaskStatus status = null;

        //get all statuses that have forms and form is not empty
        List<TaskStatus> selectedStatuses = taskStatuses.stream()
                .filter(item -> !Utilities.stringOrListIsEmpty(item.getForms()))
                .collect(Collectors.toList());

        //look for status by form
        if (!Utilities.stringOrListIsEmpty(selectedStatuses)) {
            status = selectedStatuses.stream()
                    .filter(item -> item.getName().equalsIgnoreCase(name)
                            && item.getForms().stream().filter(form -> form.getId() == currentFormId).findFirst().orElse(null) != null)
                    .findFirst()
                    .orElse(null);

            if (status != null) {
                return status.getColor();
            }
        }

        //if there is no form match, try the statuses that are not scoped to any form
        if (status == null) {
            status = taskStatuses.stream()
                    .filter(item -> Utilities.stringOrListIsEmpty(item.getForms()) && item.getName().equalsIgnoreCase(name))
                    .findFirst()
                    .orElse(null);

            if (status != null) {
                return status.getColor();
            }
        }

        return DEFAULT_STATUS_COLOR;
    }

    /**
     * Loads the list already filtered for these ids, so statuses scoped to other forms never match
     * here. The first case-insensitive name match in cached order wins, with no preference for
     * form-scoped statuses. Returns "#555555" for a blank name, no statuses or no match.
     */
    public static String getTaskStatusHexColorByStatusName(Context context, String name, int currentAccountId, int currentUserId, int currentFormId) {
        final String DEFAULT_STATUS_COLOR = "#555555";
        List<TaskStatus> taskStatuses = TasksUtils.getTaskStatusListByUserForm(context, currentAccountId, currentUserId, currentFormId);
        if (Utilities.stringIsBlank(name)) return DEFAULT_STATUS_COLOR;
        if (taskStatuses.isEmpty()) return DEFAULT_STATUS_COLOR;

        TaskStatus status = null;

        status = taskStatuses.stream()
                    .filter(item -> item.getName().equalsIgnoreCase(name))
                    .findFirst()
                    .orElse(null);

        if (status != null) {
            return status.getColor();
        }

        return DEFAULT_STATUS_COLOR;
    }

    /**
     * False when there is no current form, nothing is cached, or no status passes the form and
     * user-group filters.
     */
    public static boolean currentFormHasStatuses(Context context) {
        List<TaskStatus> statusList = getTaskStatusListByUserForm(context);
        return (!Utilities.stringOrListIsEmpty(statusList));
    }

    /*** Goes through the current form's section > field collection and creates a list of TaskAttachment objects
     * available to be attached to a task
     * @return ArrayList
     */
    public static ArrayList<TaskAttachment> getTaskAvailableAttachments() {
        ArrayList<TaskAttachment> availableAttachments = new ArrayList<>();

        GlobalState global = GlobalState.getInstance();
        Form form = global.currentForm;

        if (form == null) return availableAttachments;

        for(Page page : form.getPage()) {
            for(Section section : page.getSection()) {
                for(Field field : section.getField()) {
                    //exclude hidden fields
                    if (field.isSectionHidden() || field.getHidden()) continue;
                    //handle photo, multi-photo, and sub-form picker field types
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.PHOTO_PICKER) || fieldType.equals(FieldType.INLINE_PHOTO)) {
                        if (field.getValue() == null) continue;
                        // Photo values come either as a list of paths or as a single path string.
                        // A value of any other type adds nothing.
                        if (field.getValue() instanceof ArrayList) {
                            ArrayList<String> fieldValues = (ArrayList<String>) field.getValue();
                            if (fieldValues == null || fieldValues.isEmpty()) continue;
                            TaskAttachment taskAttachment = createTaskAttachment(field, fieldValues, null);
                            availableAttachments.add(taskAttachment);
                        } else if (field.getValue() instanceof String) {
                            String fieldValue = (String) field.getValue();
                            if (Utilities.stringIsBlank(fieldValue)) continue;
                            List<String> photoPaths = new ArrayList<>();
                            photoPaths.add(fieldValue);
                            TaskAttachment taskAttachment = createTaskAttachment(field, photoPaths, null);
                            availableAttachments.add(taskAttachment);
                        }
                    } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                        if (field.getValue() == null) continue;
                        ArrayList<MultiPhoto> fieldValues = (ArrayList<MultiPhoto>) field.getValue();
                        List<String> photoPaths = new ArrayList<>();
                        for (MultiPhoto multiPhoto : fieldValues) {
                            if (multiPhoto == null) continue;
                            if (Utilities.stringIsBlank(multiPhoto)) continue;
                            photoPaths.add(multiPhoto.getPhoto());
                        }
                        if (photoPaths.isEmpty()) continue;
                        TaskAttachment taskAttachment = createTaskAttachment(field, photoPaths, null);
                        availableAttachments.add(taskAttachment);
                    } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                        if (field.getValue() == null) continue;
                        // The value holds one list of sections per sub-form instance. A value of
                        // any other type is skipped.
                        if (!(field.getValue() instanceof List)) continue;
                        //step through any and all sub forms
                        List<List<Section>> subFormList = (List<List<Section>>) field.getValue();
                        for (List<Section> subForm : subFormList) {
                            String subFormInstanceGuid = null;
                            // The guid is read from the instance's first section, and every
                            // attachment from that instance carries it. An instance with no
                            // sections has no fields, so its null guid is never used.
                            if (!subForm.isEmpty()) {
                                subFormInstanceGuid = subForm.get(0).getGuid();
                            }
                            //step through the sections of the current sub form
                            for(Section subFormSection : subForm) {
                                //step through all fields of section of current sub form
                                for(Field subFormField : subFormSection.getField()) {
                                    //exclude hidden fields
                                    if (subFormField.isSectionHidden() || subFormField.getHidden()) continue;
                                    // Only one level of sub-forms is walked. A sub-form picker
                                    // inside a sub-form adds no attachments.
                                    if (subFormField.getFieldType().equals(FieldType.PHOTO_PICKER)
                                            || subFormField.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                                        if (subFormField.getValue() == null) continue;
                                        if (subFormField.getValue() instanceof ArrayList) {
                                            ArrayList<String> fieldValues = (ArrayList<String>) subFormField.getValue();
                                            if (fieldValues == null || fieldValues.isEmpty()) continue;
                                            TaskAttachment taskAttachment = createTaskAttachment(subFormField, fieldValues, subFormInstanceGuid);
                                            availableAttachments.add(taskAttachment);
                                        } else if (subFormField.getValue() instanceof String) {
                                            String fieldValue = (String) subFormField.getValue();
                                            if (Utilities.stringIsBlank(fieldValue)) continue;
                                            List<String> photoPaths = new ArrayList<>();
                                            photoPaths.add(fieldValue);
                                            TaskAttachment taskAttachment = createTaskAttachment(subFormField, photoPaths, subFormInstanceGuid);
                                            availableAttachments.add(taskAttachment);
                                        }
                                    } else if (subFormField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                                        if (subFormField.getValue() == null) continue;
                                        ArrayList<MultiPhoto> fieldValues = (ArrayList<MultiPhoto>) subFormField.getValue();
                                        List<String> photoPaths = new ArrayList<>();
                                        for (MultiPhoto multiPhoto : fieldValues) {
                                            if (multiPhoto == null) continue;
                                            if (Utilities.stringIsBlank(multiPhoto)) continue;
                                            photoPaths.add(multiPhoto.getPhoto());
                                        }
                                        if (photoPaths.isEmpty()) continue;
                                        TaskAttachment taskAttachment = createTaskAttachment(subFormField, photoPaths, subFormInstanceGuid);
                                        availableAttachments.add(taskAttachment);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        return availableAttachments;
    }

    /***
     * Creates a TaskAttachment object
     * @param field Field
     * @param photoPaths List of strings (photo paths)
     * @param subFormInstanceGuid string
     * @return TaskAttachment object
     */
    private static TaskAttachment createTaskAttachment(Field field, List<String> photoPaths, String subFormInstanceGuid) {
        if (field == null) return null;
        if (photoPaths == null) return null;
        if (photoPaths.isEmpty()) return null;

        TaskAttachment taskAttachment = new TaskAttachment();
        taskAttachment.setFieldKey(field.getFieldKey());
        taskAttachment.setFieldName(field.getFieldName());
        taskAttachment.setSubFormInstanceGuid(subFormInstanceGuid);
        taskAttachment.setFieldType(field.getFieldType());
        for (String photoPath : photoPaths) {
            if (Utilities.stringIsBlank(photoPath)) continue;
            taskAttachment.addPhotoPath(photoPath);
        }

        return taskAttachment;
    }

    /**
     * Does nothing when the view or its btn_task_launch button is missing.
     */
    public static void showTaskButton(View rootView) {
        if (rootView == null) return;
        final MaterialButton btnLaunchTask = rootView.findViewById(R.id.btn_task_launch);
        if (btnLaunchTask == null) return;
        btnLaunchTask.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space. Does nothing when
     * the view or button is missing.
     */
    public static void hideTaskButton(View rootView) {
        if (rootView == null) return;
        final MaterialButton btnLaunchTask = rootView.findViewById(R.id.btn_task_launch);
        if (btnLaunchTask == null) return;
        btnLaunchTask.setVisibility(View.GONE);
    }

    /***
     * Handles a btn_task_launch button click
     * @param activity Activity (so we can launch the new activity with startActivityForResult)
     * @param rootView View (its grandparent is the FieldLayoutCommon of the trigger field)
     * @param fieldKeyOfSubForm If we are in a sub-form, this will be the field key of the sub-form
     * @param subFormInstanceNumber If we are in a sub-form, this will be the instance number
     * @param subFormInstanceGuid If we are in a sub-form, this will be the guid of the sub-form instance
     */
    public static void handleButtonTaskLaunchClick(Activity activity,
                                                   View rootView,
                                                   String fieldKeyOfSubForm,
                                                   Integer subFormInstanceNumber,
                                                   String subFormInstanceGuid) {
        if (activity == null) return;
        if (rootView == null) return;
        try {
            //retrieve the field layout that contains the button
            FieldLayoutCommon nearestFormGroupLayout = ((FieldLayoutCommon) rootView.getParent().getParent());
            //discover whether we have any Tasks tied to the trigger field
            Form form = GlobalState.getInstance().currentForm;
            List<Task> applicableTasks = null;
            boolean isInsideSubForm = (!Utilities.stringIsBlank(fieldKeyOfSubForm));
            // With no current form or no task collection, applicableTasks stays null and the click
            // opens task creation.
            if (form != null && form.getTasks() != null) {
                Collection<Task> tasks = form.getTasks();
                // Outside a sub-form, only tasks with no trigger sub-form key match. Inside one,
                // the sub-form key must match. A task with a null instance guid matches every
                // instance of that sub-form, while one with a guid matches only its own instance.
                if (!isInsideSubForm) {
                    applicableTasks = tasks.stream()
                            .filter(t -> (t.getTriggerFieldKey().equals(nearestFormGroupLayout.getFieldKey()) && t.getTriggerSubFormKey() == null))
                            .collect(Collectors.toList());
                } else {
                    applicableTasks = tasks.stream()
                            .filter(t -> (
                                    (t.getTriggerSubFormInstanceGuid() == null || t.getTriggerSubFormInstanceGuid().equals(subFormInstanceGuid)) &&
                                    t.getTriggerSubFormKey() != null && t.getTriggerSubFormKey().equals(fieldKeyOfSubForm) &&
                                    t.getTriggerFieldKey().equals(nearestFormGroupLayout.getFieldKey())
                            ))
                            .collect(Collectors.toList());
                }
            }
            //if there is at least one task, we launch the TaskEditSelectorActivity, otherwise launch the TaskCreationActivity
            if (applicableTasks != null && !applicableTasks.isEmpty()) {
                //launch activity to allow editing of tasks or creating a new task
                Intent intent = new Intent(activity, TaskEditSelectorActivity.class);
                intent.putExtra("fieldKey", nearestFormGroupLayout.getFieldKey());
                if (isInsideSubForm) {
                    intent.putExtra("fieldKeyOfSubForm", fieldKeyOfSubForm);
                }
                if (subFormInstanceNumber != null) {
                    intent.putExtra("subFormInstanceNumber", subFormInstanceNumber);
                }
                if (subFormInstanceGuid != null) {
                    intent.putExtra("subFormInstanceGuid", subFormInstanceGuid);
                }
                intent.putParcelableArrayListExtra("taskListKey", (ArrayList<Task>) applicableTasks);
                // Different request codes, 1450 here and 1400 for creation, keep the two launches
                // distinguishable in onActivityResult.
                activity.startActivityForResult(intent, Constants.TASK_EDIT_REQUEST_CODE);

            } else {
                //launch Task Creation activity
                Intent intent = new Intent(activity, TaskCreationActivity.class);
                intent.putExtra("fieldKey", nearestFormGroupLayout.getFieldKey());
                if (!Utilities.stringIsBlank(fieldKeyOfSubForm)) {
                    intent.putExtra("fieldKeyOfSubForm", fieldKeyOfSubForm);
                }
                if (subFormInstanceNumber != null) {
                    intent.putExtra("subFormInstanceNumber", subFormInstanceNumber);
                }
                if (subFormInstanceGuid != null) {
                    intent.putExtra("subFormInstanceGuid", subFormInstanceGuid);
                }
                activity.startActivityForResult(intent, Constants.TASK_CREATION_REQUEST_CODE);
            }
        } catch (Exception ex) {
            Utilities.logError(TAG, String.format("%s; onButtonTaskLaunchClick: %s", activity.getClass(), ex.getMessage()));
        }
    }

    /*** Applies the created, edited or deleted task from the result intent to the current form
     * and returns the trigger field key of that task
     */
    public static String handleTaskCreateActivityResult(Intent data) {
        // A returned task replaces the form's task with the same id in place, keeping its
        // position, or is appended when its id is new. The task extra is checked before the delete
        // extra, so when both are present only the task is applied. Returns null with no current
        // form, no data, or neither extra.
        GlobalState global = GlobalState.getInstance();
        String taskRequiredTriggerFieldKey = null;
        Form form = global.currentForm;
        if (form != null) {
            List<Task> tasks = form.getTasks();
            if (data != null && data.getParcelableExtra("taskObjectKey") != null) {
                Task task = data.getParcelableExtra("taskObjectKey");
                //replace the existing task or add it as a new one
                if (task != null) {
                    taskRequiredTriggerFieldKey = task.getTriggerFieldKey();
                    Integer taskIndex = form.getTaskIndex(task.getId());
                    if (taskIndex != null) {
                        form.getTasks().set(taskIndex, task);
                    } else {
                        form.addTask(task);
                    }
                }
            } else if (data != null && data.getStringExtra("deletingTaskId") != null) {
                final String deletingTaskId = data.getStringExtra("deletingTaskId");
                // The deleted task's trigger key comes from a separate extra and stays null if
                // that extra is absent.
                taskRequiredTriggerFieldKey = data.getStringExtra("taskTriggerFieldKey");
                //if task is deleted, remove it from the Tasks collection of the Form
                if (tasks != null && !tasks.isEmpty()) {
                    tasks.removeIf(t -> t.getId().equals(deletingTaskId));
                }
            }
        }
        return taskRequiredTriggerFieldKey;
    }

    /**
     * Removes every task whose trigger sub-form instance guid equals subFormGuid. Tasks with a
     * null guid, which apply to all instances of a sub-form, are kept. A null or blank guid
     * removes nothing.
     */
    public static void deleteTasksBySubFormGuid(final Form form, final String subFormGuid) {
        if (form == null) return;
        if (Utilities.stringIsBlank(subFormGuid)) return;

        Collection<Task> tasks = form.getTasks();
        if (Utilities.stringOrListIsEmpty(tasks)) return;

        tasks.removeIf(t -> subFormGuid.equals(t.getTriggerSubFormInstanceGuid()));
    }
}
