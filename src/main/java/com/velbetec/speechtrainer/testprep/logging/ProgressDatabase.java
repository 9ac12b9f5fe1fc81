/*
 * Keeps a local SQLite log of learner progress in one all-text table, progress, and derives scores
 * and completion percentages from it. Writes go through saveProgress and its wrappers, which check
 * for a matching row, delete it, insert a fresh one, and then hand unreported results to the
 * progress report client. Reads aggregate quiz rows with avg and GROUP BY. Each private helper and
 * public query opens its own database connection and closes it in finally, so one save uses three
 * connections in sequence.
 */
package com.velbetec.speechtrainer.testprep.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velbetec.speechtrainer.testprep.entities.enums.InputStatus;
import com.velbetec.speechtrainer.testprep.web.progressreport.ProgressReportClient;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.media.UnitType2;

import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressDatabase extends SQLiteOpenHelper { 

	/**
	 * Holds the table DDL once onCreate has run; it is null before that.
	 */
	private String createStatement;
	
	public ProgressDatabase(Context context) {
		// The database file name and schema version 1; raising the version runs onUpgrade, which
		// drops the table and all stored progress.
		super(context, "ProgressData", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Every column is TEXT, so numbers are stored as their string forms and null wrapper
		// values become the literal text "null" (see insertProgress); only category_id and unit_id
		// are NOT NULL. No key or unique constraint is declared, so duplicates are kept out only
		// by saveProgress deleting before it inserts.
		createStatement = 
				"CREATE TABLE IF NOT EXISTS progress (type TEXT, client_ts TEXT, duration TEXT, category_id TEXT NOT NULL, unit_id TEXT NOT NULL, task_id TEXT, grade TEXT, " +
						"activity TEXT, correct_answers TEXT, questions_answered TEXT, node_id TEXT, input_status TEXT);";		
		db.execSQL(createStatement);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops rather than migrates: every stored row is lost on a version change, then onCreate
		// rebuilds the empty table.
		db.execSQL("DROP TABLE IF EXISTS progress");
		onCreate(db);
	}
	
    /**
     * Returns true when at least one row matches every non-null key. Null arguments are left out
     * of the WHERE clause, so they act as wildcards rather than matching rows whose column holds
     * "null".
     */
    private boolean hasProgress(Long categoryId, Long unitId, Integer taskId, ActivityType type, UnitType2 activity)
    {
        String categoryIdStr = String.valueOf(categoryId);
        String unitIdStr = String.valueOf(unitId);
        String taskIdStr = String.valueOf(taskId);
        String typeStr = String.valueOf(type);
        String activityStr = String.valueOf(activity);


        String format = "";
        List<String> whereArgs = new ArrayList<String>();
        List<String> colNamesList = new ArrayList<String>();

        // Columns and values are appended in the same order so the placeholders line up with the
        // arguments: categoryId 5, unitId 7, activity quiz, taskId 3 and a null type give
        // "category_id=? AND unit_id=? AND activity=? AND task_id=?" with arguments 5, 7, quiz, 3.
        if (categoryId != null)
        {
            whereArgs.add(categoryIdStr);
            colNamesList.add("category_id");
        }
        if (unitId != null)
        {
            whereArgs.add(unitIdStr);
            colNamesList.add("unit_id");
        }
        if (activity != null)
        {
            whereArgs.add(activityStr);
            colNamesList.add("activity");
        }
        if (taskId != null)
        {
            whereArgs.add(taskIdStr);
            colNamesList.add("task_id");
        }
        if (type != null)
        {
            whereArgs.add(typeStr);
            colNamesList.add("type");
        }

        // Writes "%s=? AND " for all but the last argument and a bare "%s=?" for the last, so n
        // non-null keys give n conditions joined by n-1 ANDs.
        for (int i = 0; i < whereArgs.size() - 1; i++) {
            format += "%s=? AND ";
        }
        format += "%s=?";
        String[] whereArgsStrings = whereArgs.toArray(new String[whereArgs.size()]);
        String where = String.format(format, colNamesList.toArray(new String[colNamesList.size()]));

        boolean ret = false;
        SQLiteDatabase db = null;

        // Any exception is logged and leaves ret false, so a query failure reads the same as no
        // matching row.
        try
        {
            db = getReadableDatabase();
            Cursor cursor = db.query("progress", null, where, whereArgsStrings, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst() && cursor.getCount() > 0)
                {
                    ret = true;
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", e.getMessage());
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Builds the same wildcard WHERE clause as hasProgress, so it removes every row hasProgress
     * would count; with a null taskId, rows for all tasks of that unit, activity and type are
     * removed.
     */
    private boolean deleteProgress(Long categoryId, Long unitId, Integer taskId, ActivityType type, UnitType2 activity)
    {
        String categoryIdStr = String.valueOf(categoryId);
        String unitIdStr = String.valueOf(unitId);
        String taskIdStr = String.valueOf(taskId);
        String typeStr = String.valueOf(type);
        String activityStr = String.valueOf(activity);

        String format = "";
        List<String> whereArgs = new ArrayList<String>();
        List<String> colNamesList = new ArrayList<String>();

        if (categoryId != null)
        {
            whereArgs.add(categoryIdStr);
            colNamesList.add("category_id");
        }
        if (unitId != null)
        {
            whereArgs.add(unitIdStr);
            colNamesList.add("unit_id");
        }
        if (activity != null)
        {
            whereArgs.add(activityStr);
            colNamesList.add("activity");
        }
        if (taskId != null)
        {
            whereArgs.add(taskIdStr);
            colNamesList.add("task_id");
        }
        if (type != null)
        {
            whereArgs.add(typeStr);
            colNamesList.add("type");
        }

        for (int i = 0; i < whereArgs.size() - 1; i++) {
            format += "%s=? AND ";
        }
        format += "%s=?";
        String[] whereArgsStrings = whereArgs.toArray(new String[whereArgs.size()]);
        String where = String.format(format, colNamesList.toArray(new String[colNamesList.size()]));

        boolean ret = false;
        SQLiteDatabase db = null;

        try
        {
            db = getWritableDatabase();
            // delete returns the number of rows removed; true means at least one went.
            int queryRet = db.delete("progress", where, whereArgsStrings);
            if (queryRet > 0)
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", e.getMessage());
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }

        return ret;
    }

	/**
	 * Converts every value to text for the all-TEXT table. Null wrappers become "null" through
	 * String.valueOf, and inputStatus must be non-null because getName is called on it directly.
	 */
	private boolean insertProgress(Long categoryId, Long unitId, Integer taskId, ActivityType type, String activity, Double duration, Float grade, 
			Integer correctAnswers, Integer questionsAnswered, Integer nodeId, InputStatus inputStatus, Long clientTs)
	{
		String categoryIdStr = String.valueOf(categoryId);
		String unitIdStr = String.valueOf(unitId);
		String taskIdStr = String.valueOf(taskId);
		// type is stored by name() here, while hasProgress and deleteProgress compare against
		// String.valueOf(type).
		String typeStr = type!=null ? type.name() : String.valueOf(type);
		String activityStr = String.valueOf(activity);
		String durationStr = String.valueOf(duration);
		String gradeStr = String.valueOf(grade);
		String correctAnswersStr = String.valueOf(correctAnswers);
		String questionsAnsweredStr = String.valueOf(questionsAnswered);
		String nodeIdStr = String.valueOf(nodeId);
		String inputStatusStr = inputStatus.getName();
		// A null clientTs falls back to the current time in whole seconds: 5,250 ms since the
		// epoch would give "5".
		String clientTsStr = clientTs == null ? String.valueOf(System.currentTimeMillis() / 1000) : clientTs.toString();
		
		boolean ret = false;
        SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("type", typeStr);
            cv.put("client_ts", clientTsStr);
            cv.put("duration", durationStr);
            cv.put("category_id", categoryIdStr);
            cv.put("unit_id", unitIdStr);
            cv.put("task_id", taskIdStr);
            cv.put("grade", gradeStr);
            cv.put("activity", activityStr);
            cv.put("correct_answers", correctAnswersStr);
            cv.put("questions_answered", questionsAnsweredStr);
            cv.put("node_id", nodeIdStr);
            cv.put("input_status", inputStatusStr);

            // insertWithOnConflict returns the new row id, or -1 on failure, which the check below
            // turns into the boolean result.
            long insertRet = db.insertWithOnConflict("progress", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (insertRet > -1)
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", e.getMessage());
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }

        return ret;
	}

    /**
     * Averages the grade of the quiz rows for one category and unit. The ids are long values
     * formatted straight into the SQL text, so each appears as its decimal digits. Rows whose
     * grade is the text "null" are excluded, and SQLite's avg converts the remaining text grades
     * to numbers. ret stays 0 if the query throws or yields no row.
     */
    public float getAverageScore(long categoryId, long unitId)
    {
        String categoryIdStr = String.valueOf(categoryId);
        String unitIdStr = String.valueOf(unitId);
        String alias = "score";
		String query = String.format("SELECT avg(%s) AS %s FROM %s WHERE %s = %s AND %s = %s AND %s NOT LIKE 'null' AND %s LIKE 'quiz';", 
				"grade", alias, "progress", "category_id", categoryIdStr, "unit_id", unitIdStr, 
				"grade", "activity");
        float ret = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int gradeIndex = cursor.getColumnIndex(alias);
                    if (gradeIndex > -1)
                    {
                        ret = cursor.getFloat(gradeIndex);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", "getAverageScore query error", e);
        }
        finally
        {
            if (db != null && db.isOpen())
            {
                db.close();
            }
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return ret;
    }
    
    /**
     * Percentage of the category's units that have at least one quiz row. Grouping by unit_id
     * gives one cursor row per distinct unit, so getCount is a unit count: 3 quiz units out of 4
     * gives 3 / 4 * 100 = 75. With no matching rows moveToFirst fails and the result stays 0.
     */
    public Float getCompletionPercent(Category category)
    {
		Float ret = 0f;
		SQLiteDatabase db = null;
		try 
		{
			db = getReadableDatabase();
			// Stored as float so the division below is not integer division.
			float countUnits = category.getUnits().size();
			String[] selectionArg = new String[] { String.valueOf(category.getId().longValue()), UnitType2.quiz.name() };
			Cursor cursor = db.query("progress", null, String.format("%s=? AND %s=?", "category_id", "activity"), 
					selectionArg, "unit_id", null, null);
			if (null != cursor)
			{
				if (cursor.moveToFirst())
				{
					ret = cursor.getCount() / countUnits * 100;
				}
				cursor.close();
			}
		} 
		catch (SQLException e) 
		{
			Logger.error("testprep.datamanagers.UnitsDataManager", e.getMessage());
		} 
		catch (Exception e)
		{
			Logger.error("testprep.datamanagers.UnitsDataManager", e.getMessage());
		} 
		finally 
		{
			if (db != null) 
			{
				db.close();
			}
		}
		
		return ret;
    }

    /**
     * Average quiz grade per category, keyed by category id. The cast truncates: an average of
     * 87.9 becomes 87. A category with no quiz rows of a usable grade gets no entry at all.
     */
    public HashMap<Long, Integer> getCategoryScores()
    {
        String alias = "score";
        String query = String.format("SELECT %s, avg(%s) AS %s FROM %s WHERE %s NOT LIKE 'null'  AND %s LIKE 'quiz' GROUP BY %s;", "category_id",
                "grade", alias, "progress", "grade", "activity", "category_id");
        HashMap<Long, Integer> ret = new HashMap<Long, Integer>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int categoryIdIndex = cursor.getColumnIndex("category_id");
                    int avgScoreIndex = cursor.getColumnIndex(alias);

                    // If either column is missing, the map is returned empty rather than an
                    // exception being thrown.
                    if (categoryIdIndex > -1 && avgScoreIndex > -1)
                    {
                        do
                        {
                            long categoryId = cursor.getLong(categoryIdIndex);
                            int score = (int)cursor.getFloat(avgScoreIndex);
                            ret.put(categoryId, score);
                        }
                        while (cursor.moveToNext());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", "getCategoryScores query error", e);
        }
        finally
        {
            if (db != null && db.isOpen())
            {
                db.close();
            }
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * The same aggregation as getCategoryScores, limited to one category and grouped by unit_id,
     * so the map is keyed by unit id with truncated integer averages.
     */
    public HashMap<Long, Integer> getUnitScores(long categoryId)
    {
        String categoryIdStr = String.valueOf(categoryId);
        String alias = "score";
        String query = String.format("SELECT %s, avg(%s) AS %s FROM %s WHERE %s = %s AND %s NOT LIKE 'null' AND %s LIKE 'quiz' GROUP BY %s;", "unit_id",
                "grade", alias, "progress", "category_id", categoryIdStr, "grade", "activity", "unit_id");
        HashMap<Long, Integer> ret = new HashMap<Long, Integer>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int unitIdIndex = cursor.getColumnIndex("unit_id");
                    int avgScoreIndex = cursor.getColumnIndex(alias);

                    if (unitIdIndex > -1 && avgScoreIndex > -1)
                    {
                        do
                        {
                            long unitId = cursor.getLong(unitIdIndex);
                            int score = (int)cursor.getFloat(avgScoreIndex);
                            ret.put(unitId, score);
                        }
                        while (cursor.moveToNext());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", "getUnitScores query error", e);
        }
        finally
        {
            if (db != null && db.isOpen())
            {
                db.close();
            }
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return ret;
    }
    
    /**
     * Batch form of getCompletionPercent that reuses one open connection for every category. A
     * category with no quiz rows gets no entry instead of 0, and only SQLException is caught, so
     * other exceptions reach the caller after the database is closed.
     */
    public Map<Long, Float> getCompletionPercents(List<Category> categories)
    {
		SQLiteDatabase db = null;
		Map<Long, Float> ret = new HashMap<Long, Float>();
		
		try 
		{
			db = getReadableDatabase();
			for (Category category : categories)
			{
				// countUnits is a float so numRows / countUnits keeps its fraction: 2 of 8 units
				// gives 25.
				float countUnits = category.getUnits().size();
				long categoryId = category.getId();
				String[] selectionArg = new String[] { String.valueOf(categoryId), UnitType2.quiz.name() };
				Cursor cursor = db.query("progress", null, String.format("%s=? AND %s=? AND activity LIKE 'quiz'", "category_id", "activity"), 
						selectionArg, "unit_id", null, null);
				if (null != cursor)
				{
					if (cursor.moveToFirst())
					{
						float numRows = cursor.getCount();
						float val = numRows / countUnits * 100;
						ret.put(categoryId, val);
					}
					cursor.close();
				}
			}
		} 
		catch (SQLException e) 
		{
			Log.e("testprep.datamanagers.UnitsDataManager", e.getMessage());
		}
		finally 
		{
			if (db != null) 
			{
				db.close();
			}
		}
		
		return ret;
    }
    
    /**
     * Stores a unit-level result with activity unit, no task id and no client timestamp, as
     * NotReported, which also sends a report.
     */
    public boolean saveScore(Long categoryId, Long unitId, ActivityType type, Float score)
    {
        return saveScoreWithStatus(categoryId, unitId, type, score, InputStatus.NotReported, null);
    }

    public boolean saveScoreWithStatus(Long categoryId, Long unitId, ActivityType type, Float score, InputStatus status, Long clientTs)
    {
        // taskId is null here, so the existence check and delete in saveProgress match any task_id
        // for this category, unit, type and the unit activity.
        return saveProgress(categoryId, unitId, null, type, UnitType2.unit, null, score, null, null, null, status, clientTs);
    }

    /**
     * The single write path for every save wrapper. Old matching rows are removed before the new
     * one is inserted. activity must be non-null, since its name() is read. The report client is
     * called only for NotReported status, whether or not the insert succeeded; any other status
     * stores the row without a report.
     */
    public boolean saveProgress(Long categoryId, Long unitId, Integer taskId, ActivityType type, UnitType2 activity, Double duration, Float grade,
            Integer correctAnswers, Integer questionsAnswered, Integer nodeId, InputStatus status, Long clientTs)
    {
        boolean hasProgress = hasProgress(categoryId, unitId, taskId, type, activity);

        String activityStr = activity.name();
        // Replace any existing row for the same keys
        if (hasProgress)
        {
            deleteProgress(categoryId, unitId, taskId, type, activity);
        }

		boolean ret = insertProgress(categoryId, unitId, taskId, type, activityStr, duration, grade, correctAnswers, questionsAnswered, nodeId, status, clientTs);
		if (InputStatus.NotReported.equals(status))
		{
			// This database is passed to the report client together with the values just stored;
			// clientTs is the caller's value, possibly null, not the fallback time insertProgress
			// chose.
			ProgressReportClient.getInstance().reportTask(categoryId, unitId, taskId, type, activity, duration, grade, correctAnswers, questionsAnswered, nodeId,
			                                              clientTs, null, this);
		}

        return ret;
    }

    /**
     * Listen results carry a duration but no grade, so their grade is stored as "null" and their
     * activity is listen, which keeps them out of the quiz score averages.
     */
    public boolean saveListenScore(Long categoryId, Long unitId, Integer taskId, ActivityType type, Double duration)
    {
        return saveListenScoreWithStatus(categoryId, unitId, taskId, type, duration, InputStatus.NotReported, null);
    }

    public boolean saveListenScoreWithStatus(Long categoryId, Long unitId, Integer taskId, ActivityType type, Double duration, InputStatus status, Long clientTs)
    {
        return saveProgress(categoryId, unitId, taskId, type, UnitType2.listen, duration, null, null, null, null, status, clientTs);
    }

    /**
     * Quiz rows are the only ones the score and completion queries read, since those filter
     * activity on quiz.
     */
    public boolean saveQuizScore(Long categoryId, Long unitId, Integer taskId, ActivityType type, Double duration, Float grade, Integer correctAnswers,
            Integer questionsAnswered)
    {
        return saveQuizScoreWithStatus(categoryId, unitId, taskId, type, duration, grade, correctAnswers, questionsAnswered, InputStatus.NotReported, null);
    }

    public boolean saveQuizScoreWithStatus(Long categoryId, Long unitId, Integer taskId, ActivityType type, Double duration, Float grade, Integer correctAnswers,
            Integer questionsAnswered, InputStatus status, Long clientTs)
    {
        return saveProgress(categoryId, unitId, taskId, type, UnitType2.quiz, duration, grade, correctAnswers, questionsAnswered, null, status, clientTs);
    }

    /**
     * Collects the task ids that have any progress row for the unit, across all activities and
     * categories. Each id is stored as both key and value, so duplicates from several rows
     * collapse into one entry.
     */
    public Map<Integer, Integer> getTaskIdsForUnit(long unitId)
    {
        String unitIdStr = String.valueOf(unitId);
        String query = String.format("SELECT * FROM %s WHERE %s = %s;", "progress", "unit_id", unitIdStr);
        Map<Integer, Integer> ret = new HashMap<Integer, Integer>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int taskIdIndex = cursor.getColumnIndex("task_id");

                    if (taskIdIndex > -1)
                    {
                        do
                        {
                            int taskId = cursor.getInt(taskIdIndex);
                            ret.put(taskId, taskId);
                        }
                        while (cursor.moveToNext());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("testprep.datamanagers.UnitsDataManager", "getTaskIdsForUnit query error", e);
        }
        finally
        {
            if (db != null && db.isOpen())
            {
                db.close();
            }
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return ret;
    }

    // The names the screens call these reads by

    /** getUnitScores: the average quiz grade of each unit of the category. */
    public HashMap<Long, Integer> getProgressMap(long categoryId) {
        return getUnitScores(categoryId);
    }

    /** getCompletionPercent, in whole percent. */
    public int getScore(Category category) {
        // intValue truncates: 66.67 percent becomes 66.
        return getCompletionPercent(category).intValue();
    }
}
