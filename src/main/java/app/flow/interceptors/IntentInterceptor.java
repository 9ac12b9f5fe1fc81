package app.flow.interceptors;

import android.content.Intent;

/**
 * Sees each launch of a stage: the intent of the activity it starts from and the intent of the
 * stage it opens, before the launcher's stored extras are put.
 */
public interface IntentInterceptor {
    void intercept(Intent origin, Intent launch);
}
