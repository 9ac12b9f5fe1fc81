package com.velbetec.speechtrainer.database.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import sdk.common.util.Logger;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * This is an extension to <code>SQLiteOpenHelper</code> and it handles a specific version of the application's data schema
 *
 */
public abstract class BaseUserDataHelper extends SQLiteOpenHelper {
	private static final String TAG = BaseUserDataHelper.class.getSimpleName();

	protected final SchemaMigrator migrator;
	protected final Context context;
	protected final SharedPreferences preferences;

	/**
	 * Tokens are kept in a stack, so each release hands back the most recently acquired token.
	 */
	private Stack<Object> keepAliveTokens;

    /**
     * This constructor extends the initialization restrictions posed by <code>SQLiteOpenHelper</code> and
     * given a <code>Context</code> instance creates the underlying {@link com.velbetec.speechtrainer.database.helper.SchemaMigrator}
     * @param context a <code>Context</code>
     */
	public BaseUserDataHelper(Context context) {
		// Opens the "UserData" file at schema version 13. A higher number makes SQLiteOpenHelper
		// call onUpgrade on files that already exist.
		super(context, "UserData", null, 13);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		keepAliveTokens = new Stack<Object>();
		// Runs last, so context and preferences are already set for the override. Subclass fields
		// are not initialized yet at this point.
		migrator = createMigrator();
	}

	/**
	 * This method is intended to instantiate a {@link com.velbetec.speechtrainer.database.helper.SchemaMigrator} that will
	 * be called whenever the {@link BaseUserDataHelper} encounters situations that may require a database schema migration
	 * @return an instance of <code>SchemaMigrator</code>
	 */
	protected abstract SchemaMigrator createMigrator();

	/**
	 * This method clears the named tables through the internal {@link com.velbetec.speechtrainer.database.helper.SchemaMigrator} object's
	 * implementation in a synchronized fashion so that {@link BaseUserDataHelper} can support multi-threading WRT database transactions
	 */
	public synchronized void clearTables(SQLiteDatabase db, String... tables) {
        // Any exception from the migrator is logged at debug level and rethrown, so callers
        // can tell that a table was not cleared.
        try {
            migrator.clearTables(db, tables);
        }
        catch(Exception e){
            String err = ConnectionUtils.getStackTrace(e);
            Logger.debug(TAG, "Error with stackoverflow %s", err);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
	}

	/**
	 * This method returns the <code>Context</code> <code>BaseUserDataHelper</code> has been created with
	 * @return a <code>Context</code> instance
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * This method returns the <code>SharedPreferences</code> object used within the application context
	 * @return a <code>SharedPreferences</code> object
	 */
	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * This method is intended to supply a log tag when it is needed for logging error messages associated with {@link BaseUserDataHelper} activity
	 * @return a <code>String</code> that contains the necessary log tag
	 */
	protected abstract String getLogTag();

	/**
	 * This method generates a keep-alive token for the context that was provided to this helper at a non <code>null</code> state
	 */
	public void acquireKeepAlive() {
		// Each call pushes one token, and each token needs a matching releaseKeepAlive call.
		keepAliveTokens.push(OriginOfLifeService.acquireKeepAlive(context));
	}

	public abstract void clearAllTables();

	/**
	 * This method releases a keep-alive token it generated earlier when {@link #acquireKeepAlive()} was called in the past
	 */
	public void releaseKeepAlive() {
		// A release with no outstanding token logs a warning instead of throwing.
		try {
			final Object token = keepAliveTokens.pop();
			OriginOfLifeService.releaseKeepAlive(context, token);
		}
		catch(EmptyStackException e) {
			Logger.warn(getLogTag(), "No key to release from keepalive!", e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.debug(TAG, "onCreate called");
		migrator.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(TAG, "onUpgrade called");
		migrator.upgrade(db, oldVersion, newVersion);
	}
}
