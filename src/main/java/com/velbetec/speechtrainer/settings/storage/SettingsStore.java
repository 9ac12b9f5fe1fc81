package com.velbetec.speechtrainer.settings.storage;

import com.velbetec.speechtrainer.session.progress.LessonProgressStore;

/**
 * A settings store kept in the user's database; it serves as the lesson-progress store.
 */
public interface SettingsStore extends LessonProgressStore {
}
