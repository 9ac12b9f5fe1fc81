package com.velbetec.speechtrainer.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.sqlite.base.BasePreferenceStore;
import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.unit.Unit;

/**
 * The user's progress in the user's database. A report lists the speaking and listening sessions
 * saved since a time, one a line ("speaking,UnitId,UnitLevel,SessionTime,DialogNumber,DialogGrade,
 * NumOfSentences" or "listening,UnitId,UnitLevel,Questions,Answers,SessionTime"); a sync stores
 * the sessions of such reports that the database does not hold yet.
 */
public class ScoreCalculator extends BasePreferenceStore implements ProgressTracker {

    private static final String[] SPEAKING = {"UnitId", "UnitLevel", "SessionTime", "DialogNumber", "DialogGrade", "NumOfSentences"};
    private static final String[] LISTENING = {"UnitId", "UnitLevel", "Questions", "Answers", "SessionTime"};

    public ScoreCalculator(BaseUserDataHelper dbHelper) {
        super(dbHelper);
    }

    /** The unit's score, 0 to 3 (stars): its dialogs' average grade, rounded. */
    public static Integer calculateScore(Unit unit) {
        return (int) Math.round(TrainerApplication.getCourseRepository().averageScoreForUnit(unit.id));
    }

    @Override
    public synchronized double averageScoreForUnit(long unitId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT AVG(DialogGrade) FROM SpeakingSession WHERE UnitId = ?", new String[]{String.valueOf(unitId)});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized String buildReport(String reportId, long sinceMillis) {
        StringBuilder report = new StringBuilder();
        appendRows(report, "speaking", "SpeakingSession", SPEAKING, sinceMillis);
        appendRows(report, "listening", "ListeningSession", LISTENING, sinceMillis);
        return report.length() == 0 ? null : report.toString();
    }

    private void appendRows(StringBuilder report, String kind, String table, String[] columns, long sinceMillis) {
        Cursor cursor = openReadableDatabase().query(table, columns, "SessionTime > ?",
                new String[]{String.valueOf(sinceMillis)}, null, null, "SessionTime");
        try {
            while (cursor.moveToNext()) {
                report.append(kind);
                for (int i = 0; i < columns.length; i++) {
                    report.append(',').append(cursor.isNull(i) ? "" : cursor.getString(i));
                }
                report.append('\n');
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized void reset() {
        SQLiteDatabase db = openWritableDatabase();
        db.delete("SpeakingSession", null, null);
        db.delete("ListeningSession", null, null);
    }

    @Override
    public synchronized boolean applySync(SyncResult result) {
        SQLiteDatabase db = openWritableDatabase();
        db.beginTransaction();
        try {
            for (SyncResult.Report report : result.getReports()) {
                if (report.getContent() == null) {
                    continue;
                }
                for (String line : report.getContent().split("\n")) {
                    String[] fields = line.trim().split(",", -1);
                    if (fields[0].equals("speaking") && fields.length == SPEAKING.length + 1) {
                        insertMissing(db, "SpeakingSession", SPEAKING, fields);
                    } else if (fields[0].equals("listening") && fields.length == LISTENING.length + 1) {
                        insertMissing(db, "ListeningSession", LISTENING, fields);
                    }
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private void insertMissing(SQLiteDatabase db, String table, String[] columns, String[] fields) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            values.put(columns[i], fields[i + 1].isEmpty() ? null : fields[i + 1]);
        }
        Cursor cursor = db.query(table, new String[]{"SessionId"}, "UnitId = ? AND SessionTime = ?",
                new String[]{values.getAsString("UnitId"), values.getAsString("SessionTime")}, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                db.insert(table, null, values);
            }
        } finally {
            cursor.close();
        }
    }
}
