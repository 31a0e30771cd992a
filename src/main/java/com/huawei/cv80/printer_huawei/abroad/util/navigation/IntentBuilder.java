/*
 * Holds one reusable Intent together with the extras, type and target class that ActivityNavigator
 * reads when launching a screen. The setters are package-private, so outside this package the
 * values can be set only through the nested Builder. Its build method returns the same instance it
 * has been filling.
 */
package com.huawei.cv80.printer_huawei.abroad.util.navigation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Holds the Intent, extras, type and target class used for navigation.
 */
public class IntentBuilder {
    private Class<?> targetClass;
    private Bundle extras = null;
    private Intent intent = new Intent();
    /**
     * -1 matches none of the gallery routing types, so an unset type starts no activity.
     */
    private int type = -1;

    public Intent getIntent() {
        return intent;
    }

    public Bundle getExtras() {
        return extras;
    }

    void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    public static class Builder {
        private IntentBuilder intentBuilder;

        public Builder() {
            this.intentBuilder = new IntentBuilder();
        }

        public Builder setTargetClass(Class<?> targetClass) {
            intentBuilder.setTargetClass(targetClass);
            return this;
        }

        public Builder setType(int type) {
            intentBuilder.setType(type);
            return this;
        }

        public IntentBuilder build() {
            return intentBuilder;
        }
    }
}
