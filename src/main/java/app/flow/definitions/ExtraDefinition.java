package app.flow.definitions;

import android.content.Intent;

import app.flow.extras.ExtraType;
import app.flow.interceptors.IntentInterceptor;

/**
 * A state key: an extra that every stage launch carries on from the current activity's intent,
 * as its type, when that intent has it. A value the launcher stores under the key replaces it.
 */
public class ExtraDefinition implements IntentInterceptor {

    private final String key;
    private final ExtraType type;

    public ExtraDefinition(String key, ExtraType type) {
        this.key = key;
        this.type = type;
    }

    @Override
    public void intercept(Intent origin, Intent launch) {
        if (origin == null || !origin.hasExtra(key)) {
            return;
        }
        switch (type) {
            case INT:
                launch.putExtra(key, origin.getIntExtra(key, 0));
                break;
            case LONG:
                launch.putExtra(key, origin.getLongExtra(key, 0L));
                break;
            case DOUBLE:
                launch.putExtra(key, origin.getDoubleExtra(key, 0.0));
                break;
            case BOOLEAN:
                launch.putExtra(key, origin.getBooleanExtra(key, false));
                break;
            default:
                launch.putExtra(key, origin.getStringExtra(key));
                break;
        }
    }
}
