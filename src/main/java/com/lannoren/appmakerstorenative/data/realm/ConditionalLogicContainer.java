package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The conditional logic entries of a form editor gadget.
 */
public class ConditionalLogicContainer extends RealmObject {

    private RealmList<ConditionalLogicFormEditor> conditionalLogicFormEditorArrayList;

    public RealmList<ConditionalLogicFormEditor> getConditionalLogicFormEditorArrayList() {
        return conditionalLogicFormEditorArrayList;
    }
}
