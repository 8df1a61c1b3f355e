// Stand-in for com.activeandroid.Configuration (ActiveAndroid ORM): what ActiveAndroid.initialize
// opens: database name and version, and the model classes whose tables are created at once. Unset
// values come from the manifest meta-data AA_DB_NAME, AA_DB_VERSION and AA_MODELS.
package com.activeandroid;

import android.content.Context;

import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Configuration {

    final Context context;
    final String databaseName;
    final int databaseVersion;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, int databaseVersion,
                          List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        this.modelClasses = modelClasses;
    }

    public static class Builder {

        private final Context context;
        private String databaseName;
        private Integer databaseVersion;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            this.modelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Configuration create() {
            String name = databaseName != null ? databaseName : ReflectionUtils.<String>getMetaData(context, "AA_DB_NAME");
            Integer version = databaseVersion != null ? databaseVersion : ReflectionUtils.<Integer>getMetaData(context, "AA_DB_VERSION");
            List<Class<? extends Model>> models = new ArrayList<>(modelClasses);
            String listed = ReflectionUtils.getMetaData(context, "AA_MODELS");
            if (models.isEmpty() && listed != null) {
                for (String model : listed.split(",")) {
                    try {
                        Class<?> type = Class.forName(model.trim(), false, context.getClassLoader());
                        if (ReflectionUtils.isModel(type)) models.add(type.asSubclass(Model.class));
                    } catch (ClassNotFoundException e) {
                        Log.e("Couldn't create class.", e);
                    }
                }
            }
            return new Configuration(context, name != null ? name : "Application.db",
                    version != null ? version : 1, models);
        }
    }
}
