package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;

public class WorkflowUtility {

    /** Utility method to return a WorkflowWrapper object for the given form, or null when it has no workflow */
    public static WorkflowWrapper checkForWorkflowInfo(Form form) throws GatekeeperException {
        // Calls the server only when a workflow exists, passing its stage and GlobalState's
        // current account. A null form throws NullPointerException, and GatekeeperException
        // propagates.
        if (form.getWorkflow() != null) {
            return GatekeeperApiClient.getInstance().retrieveWorkflowInfo(GlobalState.getInstance().getCurrentAccountId(), form.getFormId(), form.getWorkflow().getStage());
        }
        return null;
    }
}
