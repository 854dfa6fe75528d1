/*
 * Gives forms a list of alert results keyed by code, with codes compared without regard to case.
 * The list is created on first use, and addAlertResult skips an alert whose code is already
 * present.
 */
package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CommonForm {

    private List<Alert> alerts;

    public List<Alert> getAlertResults() {
        if (this.alerts == null) {
            this.alerts = new ArrayList<Alert>();
        }

        return this.alerts;
    }

    /**
     * Stores the given list itself. If it is null, the getter later creates a fresh one.
     */
    public void setAlertResults(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public void addAlertResult(Alert alert) {
        Boolean alertExists = false;

        if (this.alerts == null) {
            this.alerts = new ArrayList<Alert>();
        }

        // An empty list has nothing to compare against, so the alert is added directly. Otherwise
        // codes "W1" and "w1" count as the same, and the second one is not added.
        if (!this.alerts.isEmpty()) {
            for (Alert a : this.alerts) {
                if (a.getCode().equalsIgnoreCase(alert.getCode())) {
                    alertExists = true;
                    break;
                }
            }

            if (!alertExists) {
                this.alerts.add(alert);
            }
        } else {
            this.alerts.add(alert);
        }
    }

    /**
     * Removes only the first alert with a matching code; a null alert or an empty list does
     * nothing.
     */
    public void removeAlertResult(Alert alert) {
        Iterator<Alert> iterator;

        if (this.alerts != null && this.alerts.size() > 0) {
            // Remove the first alert with a matching code
            if (alert != null) {
                iterator = alerts.iterator();
                while (iterator.hasNext()) {
                    Alert alertResult = iterator.next();
                    if (alertResult.getCode().equalsIgnoreCase(alert.getCode())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Goes through the getter, so clearing works even before any alert was added.
     */
    public void clearAlertResults() {
        getAlertResults().clear();
    }
}
