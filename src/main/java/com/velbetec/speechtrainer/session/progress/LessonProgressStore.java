package com.velbetec.speechtrainer.session.progress;

/**
 * The store of lesson progress kept beside the user's data (data.sqlite.SqliteDataStore).
 */
public interface LessonProgressStore {
}
