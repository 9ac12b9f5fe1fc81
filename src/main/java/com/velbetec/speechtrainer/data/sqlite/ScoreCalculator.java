/*
 * Reads and writes the user's progress in SQLite, in five tables. SpeakingSession holds spoken
 * dialogs and SessionSentence their graded sentences. ListeningSession holds quiz runs,
 * UnitStartEnd a log of unit state changes, and CategoriesInfo one level row per category. The
 * static helpers turn these queries into stars, percentages and the script's HTML, and reach the
 * data through TrainerApplication's progress tracker rather than through a particular instance.
 * Every instance method that touches the database is synchronized on the instance, and buildReport
 * and applySync share one line format whose field order comes from SPEAKING and LISTENING.
 */
package com.velbetec.speechtrainer.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.data.sqlite.base.BasePreferenceStore;
import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.database.model.Metrics;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.progress.PhraseResult;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.progress.state.UnitState;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.ScoredSentence;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The user's progress in the user's database. A report lists the speaking and listening sessions
 * saved since a time, one a line ("speaking,UnitId,UnitLevel,SessionTime,DialogNumber,DialogGrade,
 * NumOfSentences" or "listening,UnitId,UnitLevel,Questions,Answers,SessionTime"); a sync stores
 * the sessions of such reports that the database does not hold yet.
 */
public class ScoreCalculator extends BasePreferenceStore implements ProgressTracker {

    /**
     * Order of the fields after the kind in a report line. appendRows writes them and
     * insertMissing reads them back in this order, so a change here changes the format on both
     * sides.
     */
    private static final String[] SPEAKING = {"UnitId", "UnitLevel", "SessionTime", "DialogNumber", "DialogGrade", "NumOfSentences"};
    private static final String[] LISTENING = {"UnitId", "UnitLevel", "Questions", "Answers", "SessionTime"};

    public ScoreCalculator(BaseUserDataHelper dbHelper) {
        super(dbHelper);
    }

    /** The unit's score, 0 to 3 (stars): its dialogs' average grade, rounded. */
    public static Integer calculateScore(Unit unit) {
        // Rounds half up: an average of 2.5 gives 3, and 1.49 gives 1.
        return (int) Math.round(TrainerApplication.getProgressTracker().averageScoreForUnit(unit.id));
    }

    @Override
    public synchronized double averageScoreForUnit(long unitId) {
        Cursor cursor = openReadableDatabase().rawQuery(
                "SELECT AVG(DialogGrade) FROM SpeakingSession WHERE UnitId = ?", new String[]{String.valueOf(unitId)});
        try {
            // AVG over no rows is NULL, so a unit with no spoken dialog scores 0.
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
        // Speaking lines come first and listening lines second, each sorted by SessionTime. null
        // means nothing was saved after sinceMillis.
        return report.length() == 0 ? null : report.toString();
    }

    private void appendRows(StringBuilder report, String kind, String table, String[] columns, long sinceMillis) {
        // The comparison is strict, so a session saved exactly at sinceMillis is left out of the
        // report.
        Cursor cursor = openReadableDatabase().query(table, columns, "SessionTime > ?",
                new String[]{String.valueOf(sinceMillis)}, null, null, "SessionTime");
        try {
            while (cursor.moveToNext()) {
                report.append(kind);
                for (int i = 0; i < columns.length; i++) {
                    // A NULL column becomes an empty field, so the line keeps its field count;
                    // insertMissing turns the empty field back into null.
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
        // Only the two session tables are emptied. UnitStartEnd, CategoriesInfo and
        // SessionSentence rows stay.
        SQLiteDatabase db = openWritableDatabase();
        db.delete("SpeakingSession", null, null);
        db.delete("ListeningSession", null, null);
    }

    @Override
    public synchronized boolean applySync(SyncResult result) {
        SQLiteDatabase db = openWritableDatabase();
        // All reports go in one transaction. A RuntimeException skips setTransactionSuccessful, so
        // every insert of this sync rolls back and false is returned.
        db.beginTransaction();
        try {
            for (SyncResult.Report report : result.getReports()) {
                if (report.getContent() == null) {
                    continue;
                }
                for (String line : report.getContent().split("\n")) {
                    // trim drops a trailing carriage return. The limit of -1 keeps trailing empty
                    // fields, so "listening,4,1,10,7," still has 6 fields.
                    String[] fields = line.trim().split(",", -1);
                    // A line of another kind or field count, such as a blank line (one empty
                    // field), is skipped silently.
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
            // Field 0 is the kind, so column i reads field i + 1.
            values.put(columns[i], fields[i + 1].isEmpty() ? null : fields[i + 1]);
        }
        // A session counts as present when UnitId and SessionTime match, so the same report synced
        // twice inserts its rows once. SessionId is not in values, so the database assigns it.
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

    // The catalogue, the unit menu and the unit preview: unit states (UnitStartEnd), category
    // levels (CategoriesInfo), dialogs (SpeakingSession), their sentences (SessionSentence) and
    // quizzes (ListeningSession).

    /** The number of dialogs of a lesson: one a root of its dialog tree. */
    public static int countItems(LessonUnit lesson) {
        // Each root of the lesson's dialog tree counts as one dialog.
        return lesson.tree.roots.length;
    }

    /** The speaking screens' name for countItems. */
    public static int getDialogCount(LessonUnit lesson) {
        return countItems(lesson);
    }

    /** The highest level (dialog) of a lesson. */
    public static int getMaxLevel(LessonUnit lesson) {
        return countItems(lesson);
    }

    /** A unit's stars (0 to 3) from its dialogs' average grade, for a unit that is not built. */
    public static int getUnitStars(Unit unit) {
        // Rounds up, then caps at 3: an average of 2.1 gives 3 stars here, where calculateScore
        // gives 2.
        return (int) Math.min(3, Math.ceil(TrainerApplication.getProgressTracker().averageScoreForUnit(unit.id)));
    }

    /** A lesson's stars (0 to 3) from the best grades of its dialogs. */
    public static int getReportStars(LessonUnit lesson) {
        // Passes count + 1 because getStarRating covers dialogs 1 to maxLevel - 1. With 3 dialogs
        // whose best grades are 3, 2 and 1, the rating is 6 / 3 = 2, which gives 2 stars.
        double rating = TrainerApplication.getProgressTracker().getStarRating(lesson.unit.id, getMaxLevel(lesson) + 1);
        return (int) Math.max(0, Math.min(3, Math.ceil(rating)));
    }

    private long queryLong(String sql, long fallback, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        Cursor cursor = openReadableDatabase().rawQuery(sql, params);
        try {
            // fallback covers both no row and a NULL value, such as MAX over no rows.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : fallback;
        } finally {
            cursor.close();
        }
    }

    private double queryDouble(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        Cursor cursor = openReadableDatabase().rawQuery(sql, params);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized int getOpenCount(Unit unit) {
        // setUnitState appends a row for every change, so this counts each start of the unit.
        return (int) queryLong("SELECT COUNT(*) FROM UnitStartEnd WHERE UnitId = ? AND Type = ?", 0,
                unit.id, UnitState.STARTED.getCode());
    }

    @Override
    public synchronized void setUnitState(Unit unit, int stateCode) {
        ContentValues values = new ContentValues();
        values.put("UnitId", unit.id);
        values.put("Type", stateCode);
        values.put("SessionTime", System.currentTimeMillis());
        // Always a new row, never an update, so UnitStartEnd keeps the unit's whole history.
        openWritableDatabase().insert("UnitStartEnd", null, values);
    }

    @Override
    public synchronized List<Unit> getCompletedUnits() {
        List<Unit> units = new ArrayList<>();
        // DISTINCT counts a unit finished several times once. Ids that UnitManager does not know
        // are dropped below.
        Cursor cursor = openReadableDatabase().rawQuery("SELECT DISTINCT UnitId FROM UnitStartEnd WHERE Type = ?",
                new String[]{String.valueOf(UnitState.FINISHED.getCode())});
        try {
            while (cursor.moveToNext()) {
                Unit unit = UnitManager.getInstance().getUnit(cursor.getLong(0));
                if (unit != null) {
                    units.add(unit);
                }
            }
        } finally {
            cursor.close();
        }
        return units;
    }

    @Override
    public synchronized boolean isCompleted(Unit unit) {
        return queryLong("SELECT COUNT(*) FROM UnitStartEnd WHERE UnitId = ? AND Type = ?", 0,
                unit.id, UnitState.FINISHED.getCode()) > 0;
    }

    @Override
    public synchronized int getLevelIndex(Category category) {
        // 0 when the category has no row yet.
        return (int) queryLong("SELECT LevelIndex FROM CategoriesInfo WHERE CategoryId = ?", 0, category.getId());
    }

    @Override
    public synchronized void setLevel(Category category, Unit unit) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", category.getId());
        // Stored one past the unit's index: the unit at index 2 stores level 3. REPLACE overwrites
        // any earlier level.
        values.put("LevelIndex", category.indexOfUnit(unit.id) + 1);
        values.put("LevelTimestamp", System.currentTimeMillis());
        openWritableDatabase().insertWithOnConflict("CategoriesInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public synchronized void updateCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", category.getId());
        values.put("LevelIndex", category.getUnlockedUnits() - 1);
        values.put("LevelTimestamp", System.currentTimeMillis());
        // IGNORE leaves an existing row untouched, so this only seeds a category with no row yet,
        // for example level 0 when one unit is unlocked.
        openWritableDatabase().insertWithOnConflict("CategoriesInfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public synchronized double getUnitCoverage(long unitId) {
        Unit unit = UnitManager.getInstance().getUnit(unitId);
        if (unit == null || unit.unitSize <= 0) {
            return 0;
        }
        // Counts distinct nodes across every session of the unit, so a sentence repeated in
        // several dialogs counts once.
        long spoken = queryLong("SELECT COUNT(DISTINCT NodeId) FROM SessionSentence WHERE SessionId IN "
                + "(SELECT SessionId FROM SpeakingSession WHERE UnitId = ?)", 0, unitId);
        // For example, 30 nodes spoken of a unitSize of 120 gives 25.0. The cap stops the value
        // from passing 100.
        return Math.min(100.0, spoken * 100.0 / unit.unitSize);
    }

    @Override
    public synchronized List<PhraseResult> getPhraseResults(Unit unit) {
        List<PhraseResult> results = new ArrayList<>();
        // SentenceId follows insertion order, so the rows come session by session in the order
        // saveScores wrote them.
        Cursor cursor = openReadableDatabase().rawQuery("SELECT SessionId, NodeId, Grade, RankLevel FROM SessionSentence "
                + "WHERE SessionId IN (SELECT SessionId FROM SpeakingSession WHERE UnitId = ?) ORDER BY SentenceId",
                new String[]{String.valueOf(unit.id)});
        try {
            while (cursor.moveToNext()) {
                results.add(new PhraseResult(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    @Override
    public synchronized Double getLastResult(Unit unit) {
        Cursor cursor = openReadableDatabase().rawQuery("SELECT DialogGrade FROM SpeakingSession WHERE UnitId = ? "
                + "ORDER BY SessionTime DESC LIMIT 1", new String[]{String.valueOf(unit.id)});
        try {
            // null when the unit has no dialog, or when its newest grade is NULL.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public synchronized double getLevelProgress(Unit unit, int dialogNumber) {
        // The best grade ever reached in that dialog, or 0 if it was never spoken.
        return queryDouble("SELECT MAX(DialogGrade) FROM SpeakingSession WHERE UnitId = ? AND DialogNumber = ?",
                unit.id, dialogNumber);
    }

    @Override
    public synchronized int getUnlockedLevel(Unit unit) {
        // The highest dialog number spoken in the unit, or 0 if none.
        return (int) queryLong("SELECT MAX(DialogNumber) FROM SpeakingSession WHERE UnitId = ?", 0, unit.id);
    }

    @Override
    public synchronized int getCompletedLevels(Unit unit) {
        // Dialog 0 is left out, and several sessions of one dialog count once.
        return (int) queryLong("SELECT COUNT(DISTINCT DialogNumber) FROM SpeakingSession WHERE UnitId = ? AND DialogNumber > 0",
                0, unit.id);
    }

    @Override
    public synchronized double getStarRating(long unitId, int maxLevel) {
        // Guards the division below: with 1 or less there are no dialogs to average.
        if (maxLevel <= 1) {
            return 0;
        }
        // The best grade of each dialog numbered 1 to maxLevel - 1, summed.
        double best = queryDouble("SELECT SUM(Best) FROM (SELECT MAX(DialogGrade) AS Best FROM SpeakingSession "
                + "WHERE UnitId = ? AND DialogNumber > 0 AND DialogNumber < ? GROUP BY DialogNumber)", unitId, maxLevel);
        // Divides by every dialog, so dialogs never spoken lower the rating. With maxLevel 4 and
        // only dialog 1 spoken at 3, the rating is 3 / 3 = 1.
        return best / (maxLevel - 1);
    }

    @Override
    public synchronized QuizResult getQuizResult(Unit unit) {
        Cursor cursor = openReadableDatabase().rawQuery("SELECT Questions, Answers, SessionTime FROM ListeningSession "
                + "WHERE UnitId = ? ORDER BY SessionTime DESC LIMIT 1", new String[]{String.valueOf(unit.id)});
        try {
            // Only the newest quiz of the unit, or null when it has none.
            return cursor.moveToFirst() ? new QuizResult(unit.id, cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Collection<Long> getDownloadedUnitIds() {
        // Reads the unit catalogue only, not the database, which is why this method needs no lock.
        List<Long> ids = new ArrayList<>();
        for (Category category : UnitManager.getInstance().getCategories()) {
            for (Unit unit : category.getUnits()) {
                if (unit.isDownloaded()) {
                    ids.add(unit.id);
                }
            }
        }
        return ids;
    }

    // The results screens and the profile.

    /** A grade of 0 to 3 as a percentage. */
    public static int toPercent(float grade) {
        // 2 gives 66.67, which rounds to 67; 3 gives 100.
        return Math.round(grade * 100 / 3);
    }

    @Override
    public synchronized Metrics getSpeakingMetrics() {
        Metrics metrics = new Metrics();
        Cursor cursor = openReadableDatabase().rawQuery("SELECT AVG(DialogGrade), COUNT(*) FROM SpeakingSession", null);
        try {
            // With no rows, AVG is NULL and the returned Metrics keeps its defaults.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                metrics.score = cursor.getFloat(0);
                metrics.count = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        return metrics;
    }

    @Override
    public synchronized double getQuizAverage() {
        // The cast avoids integer division, which would turn 7 of 10 into 0. Rows with no
        // questions are left out, so none divides by zero.
        return queryDouble("SELECT AVG(CAST(Answers AS REAL) / Questions) FROM ListeningSession WHERE Questions > 0");
    }

    @Override
    public synchronized void saveQuizResult(Unit unit, QuizResult result) {
        ContentValues values = new ContentValues();
        values.put("UnitId", unit.id);
        values.put("Questions", result.totalCount);
        values.put("Answers", result.correctCount);
        values.put("SessionTime", result.timeMillis);
        openWritableDatabase().insert("ListeningSession", null, values);
    }

    // The spoken dialogs (SpeakingSession) and their sentences (SessionSentence).

    private final Map<PlaybackHolder, Long> savedDialogs = new WeakHashMap<>();

    @Override
    public synchronized void saveScores(PlaybackHolder dialog, int dialogNumber) {
        SQLiteDatabase db = openWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // savedDialogs has weak keys, so once a dialog object is collected its entry goes, and
            // a later save of a new dialog object makes a new session.
            Long sessionId = savedDialogs.get(dialog);
            if (sessionId != null) {
                String[] id = {String.valueOf(sessionId)};
                db.delete("SessionSentence", "SessionId = ?", id);
                db.delete("SpeakingSession", "SessionId = ?", id);
                // Keeps the earlier SessionId, so the id the dialog was first saved under stays
                // valid.
                values.put("SessionId", sessionId);
            }
            values.put("UnitId", dialog.unit.unit.id);
            values.put("UnitLevel", dialog.unit.unit.level);
            // A re-save moves the session to the time of this save.
            values.put("SessionTime", System.currentTimeMillis());
            values.put("DialogNumber", dialogNumber);
            values.put("DialogGrade", dialog.getAverageGrade());
            values.put("NumOfSentences", dialog.getSentences().size());
            sessionId = db.insert("SpeakingSession", null, values);
            // RankLevel is the 1-based position of the sentence in the dialog's list.
            int rank = 1;
            for (ScoredSentence sentence : dialog.getSentences()) {
                ContentValues row = new ContentValues();
                row.put("SessionId", sessionId);
                row.put("NodeId", sentence.userNode.nodeId);
                row.put("Grade", sentence.score);
                row.put("RankLevel", rank++);
                db.insert("SessionSentence", null, row);
            }
            savedDialogs.put(dialog, sessionId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A sentence the user said as HTML for the script (sentence_web_view.css styles it): each word
     * in the class of how it was said, "right" or "wrong"; a skipped sentence has no such marks.
     */
    public static String buildHtml(ScoredSentence sentence, LessonUnit lesson) {
        // Words are marked only when details holds one flag per word. For "Hi , Tom" with flags
        // {true, false}, "Hi" is right, "," is plain and "Tom" is wrong.
        boolean[] said = sentence.details instanceof boolean[] ? (boolean[]) sentence.details : null;
        StringBuilder body = new StringBuilder();
        int word = 0;
        for (String token : text(lesson, sentence.userNode.stringId).split(" ")) {
            // Only tokens with a letter or digit use up a flag, so punctuation never shifts the
            // marks. Words past the end of the flags stay plain.
            boolean isWord = token.matches(".*[\\p{L}\\p{N}].*");
            if (said != null && isWord && word < said.length) {
                body.append("<span class=\"").append(said[word] ? "right" : "wrong").append("\">")
                        .append(escape(token)).append("</span> ");
            } else {
                body.append(escape(token)).append(' ');
            }
            if (isWord) {
                word++;
            }
        }
        // trim removes the space that follows the last token.
        return page("user", body.toString().trim());
    }

    /** A sentence of the unit as HTML for the script, highlighted or plain. */
    public static String buildHtml(int stringId, LessonUnit lesson, boolean highlighted) {
        // The body class picks the stylesheet's look for the sentence.
        return page(highlighted ? "highlighted" : "plain", escape(text(lesson, stringId)));
    }

    private static String text(LessonUnit lesson, int stringId) {
        UnitStrings strings = UnitStrings.getCurrent();
        String text = strings == null ? null : strings.getString(lesson.unit.id, stringId);
        // With no current strings, or no text for the id, the sentence is empty rather than null.
        return text == null ? "" : text;
    }

    private static String page(String bodyClass, String body) {
        return "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"sentence_web_view.css\"/></head>"
                + "<body class=\"" + bodyClass + "\">" + body + "</body></html>";
    }

    private static String escape(String text) {
        // & is replaced first, so the &lt; made next is not turned into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
