package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Shows or hides the form field with the same id when its rules match ("any" or "all").
 */
public class ConditionalLogicFormEditor extends RealmObject {
    private long id;
    private String actionType;
    private String logicType;
    private RealmList<Rules> rules;

    public long getId() {
        return id;
    }

    public String getActionType() {
        return actionType;
    }

    public String getLogicType() {
        return logicType;
    }

    public RealmList<Rules> getRules() {
        return rules;
    }
}
