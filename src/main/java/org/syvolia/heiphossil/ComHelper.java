package org.syvolia.heiphossil;

import java.util.Collection;
import java.util.HashMap;

/**
 * Helper for com of activity parameters
 */

public class ComHelper {

    public MainActivity activity;
    public HashMap<String, Parameter> parameters = new HashMap<>();

    public ComHelper(MainActivity activity) {
        this.activity = activity;
    }

    public Parameter append(Parameter parameter) {
        if (parameter == null) {
            return null;
        }

        parameters.put(parameter.id, parameter);
        return parameter;
    }

    /**
     * Returns true if any parameter is ready.
     *
     * @param refresh refresh every ready parameter
     * @return true if at least one parameter is ready
     */
    public boolean isAnyReady(boolean refresh) {
        boolean haveReady = false;

        // check if any is updated
        for (Parameter p : parameters.values()) {
            if (!p.isUserChanged && p.isUpdated) {
                haveReady = true;
                if (refresh) {
                    p.refresh();
                }
            }
        }

        return haveReady;
    }

    public boolean isReady() {
        // check if all are updated
        for (Parameter p : parameters.values()) {
            if (p.isUserChanged || !p.isUpdated) {
                return false;
            }
        }

        // all are ready
        return true;
    }

    public boolean isReadyExcept(String parameterId) {
        // check if all are updated
        for (Parameter p : parameters.values()) {
            if (p.id.equals(parameterId)) {
                continue;
            }
            if (p.isUserChanged || !p.isUpdated) {
                return false;
            }
        }

        // all are ready
        return true;
    }

    public void remove(String parameterId) {
        if (parameterId == null) {
            return;
        }
        activity.removeParameterFromRequestQueue(parameters.get(parameterId));
        parameters.remove(parameterId);
    }

    public Parameter append(String parameterId) {
        return append(activity.addParameterToRequestQueue(parameterId));
    }

    public Parameter get(String parameterId) {
        return parameters.get(parameterId);
    }

    public Collection<Parameter> values() {
        return parameters.values();
    }

    public void reset() {
        parameters.clear();
    }
}
