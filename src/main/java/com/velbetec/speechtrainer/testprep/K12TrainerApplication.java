package com.velbetec.speechtrainer.testprep;

import android.text.TextUtils;

import com.velbetec.speechtrainer.IntentFactory;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.helper.ApplicationHelper;
import com.velbetec.speechtrainer.testprep.app.UnitRegistrationHelper;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.testprep.entities.enums.StageType;
import com.velbetec.speechtrainer.testprep.entities.enums.UnitType;
import com.velbetec.speechtrainer.testprep.ui.K12CompleteLettersUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12CompleteWordsQuizUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12ListenQuizUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12ListenUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12ReadingQuizUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12ResourceUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12SpeakQuizUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12WriteQuizUiActivity;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteLetters;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteWords;
import com.velbetec.speechtrainer.unit.v4.pojos.Element;
import com.velbetec.speechtrainer.unit.v4.pojos.ListenElement;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import com.velbetec.speechtrainer.unit.v4.pojos.ResourceElement;
import com.velbetec.speechtrainer.unit.v4.pojos.UnitTasks;

import app.flow.FlowEngine;

import java.util.HashMap;

/**
 * This class extends the {@link TrainerApplication} and contains some k12 application code.
 *
 */
public class K12TrainerApplication extends TrainerApplication {
	/**
	 * Filled once in the static block. Unit types not listed there map to null.
	 */
	private static HashMap<UnitType, ActivityType> skillByUnitType = new HashMap<UnitType, ActivityType>();
	/**
	 * Static, so the value is shared by the whole process rather than one application instance.
	 */
	private static UnitTasks unitTasks;
	
	private ProgressDatabase store;

    /**
     * static block , put all the {@link UnitType} with their {@link ActivityType}
     */
	static {
		skillByUnitType.put(UnitType.ListenV4, ActivityType.listen);
		skillByUnitType.put(UnitType.ReadV4, ActivityType.read);
		skillByUnitType.put(UnitType.WriteV4, ActivityType.write);
		skillByUnitType.put(UnitType.SpeakV4, ActivityType.speak);
	}

    /**
     * this method return the {@link StageType} for specific {@link Element}
     * @param pojo
     *                  The presented element
     * @return
     *                  A {@link StageType}
     */
	public static StageType getStageType(Element pojo) {
		// Uses exact class equality, so a subclass of any of these element types falls through to
		// None.
		final Class<? extends Element> klass = pojo.getClass();
		StageType stage = StageType.None;
		if (klass.equals(ResourceElement.class))
			stage = StageType.Resource;
		else if (klass.equals(ListenElement.class))
			stage = StageType.Listen;
		else if (klass.equals(QuizElement.class)){
			QuizElement quiz = (QuizElement) pojo;
			// The emptiness check runs before equals. A quiz with no type, or any type other than
			// speak, is treated as a plain Quiz.
			if (! TextUtils.isEmpty(quiz.getQuizType()) && quiz.getQuizType().equals(QuizElement.QuizType.SPEAK.getName())){
				stage = StageType.SpeakQuiz;
			}
			else {
				stage = StageType.Quiz;
			}
		}
		else if (klass.equals(CompleteLetters.class))
			stage = StageType.Letters;
		else if (klass.equals(CompleteWords.class))
			stage = StageType.Words;
		return stage;
	}

    /**
     * Return the {@link ActivityType} for specific {@link UnitType}
     * @param unitType
     *                      the presented unit type, our application has four types:
     *                      Listen , read , write , speak
     * @return
     *                      The suitable {@link ActivityType}
     */
	public static ActivityType getSkillType(UnitType unitType) {
		// Returns null for any unit type missing from the map.
		return skillByUnitType.get(unitType);
	}

    /**
     * Get an appropriate activity class according to {@link UnitType} and {@link Element}
     * @param unitType
     *                  Unit type.
     * @param pojo
     *                  {@link Element } represents a unit activity.
     * @return
     *                  an activity class
     */
	public static Class<?> getActivityClass(UnitType unitType, Element pojo) {
        StageType stage = getStageType(pojo);
        // A null unitType makes this switch throw NullPointerException. Each inner switch returns
        // only for the stages it lists, and any other stage breaks out to null. For example,
        // ListenV4 with a Letters element gives null. SpeakV4 returns the speak quiz activity for
        // every element.
        switch (unitType) {
            case ListenV4:
                switch (stage) {
                    case Resource:
                        return K12ResourceUiActivity.class;
                    case Listen:
                        return K12ListenUiActivity.class;
                    case Quiz:
                        return K12ListenQuizUiActivity.class;
                }
                break;
            case ReadV4:
                switch (stage) {
                    case Resource:
                        return K12ResourceUiActivity.class;
                    case Quiz:
                        return K12ReadingQuizUiActivity.class;
                    case Letters:
                        return K12CompleteLettersUiActivity.class;
                }
                break;

            case WriteV4:
                switch (stage) {
                    case Resource:
                        return K12ResourceUiActivity.class;
                    case Quiz:
                        return K12WriteQuizUiActivity.class;
                    case Letters:
                        return K12CompleteLettersUiActivity.class;
                    case Words:
                        return K12CompleteWordsQuizUiActivity.class;
                }
                break;
            case SpeakV4:
                return K12SpeakQuizUiActivity.class;
        }

        return null;
    }

	/**
	 * Readies an element that a task starts with: a quiz starts with no answers, the templates of
	 * a completion exercise are read.
	 */
	public static void prepareElement(Element element) {
		if (element instanceof QuizElement) {
			((QuizElement) element).init();
		} else if (element instanceof CompleteWords) {
			((CompleteWords) element).init();
		}
	}

    /**
     * Set the base model the user is working with.
     * @param unitTasks
     *                  A {@link UnitTasks} element
     */
	public static void setUnitTasks(UnitTasks unitTasks) {
		K12TrainerApplication.unitTasks = unitTasks;
	}

    /**
     * Get The base model the user is working with
     * @return
     *              a {@link UnitTasks} unit with all its properties
     */
	public static UnitTasks getUnitTasks() {
		return unitTasks;
	}

	/** The name the screens call getUnitTasks by. */
	public static UnitTasks createAppSettings() {
		return getUnitTasks();
	}

    /**
     * Get an application helper for setting up the environment.
     * @return
     *          a {@link UnitRegistrationHelper}
     */
	@Override
	protected ApplicationHelper createApplicationHelper() {
		return new UnitRegistrationHelper(this);
	}

	/**
	 * K12's own Login, Main and shop flows, in place of SP's.
	 */
	@Override
	protected void loadFlows() {
		FlowEngine.getInstance().loadFlows(this, R.raw.example_ettr_unit_flow_definitions);
	}

    /**
     * Create a {@link IntentFactory} object associated to k12
     * @return
     *          a {@link K12IntentFactory} object
     */
	 @Override
	protected IntentFactory createIntentsProvider() {
		return new K12IntentFactory(this);
	}

    /**
     * this method return a {@link ProgressDatabase} , if it doesn't exist then
     * it create a new one.
     * @return
     *          a progress database
     */
    public ProgressDatabase getProgressDatabase() {
        // Built on first call with the application context, then reused for later calls.
        if (store == null) {
            store = new ProgressDatabase(this
                    .getApplicationContext());
        }
        return store;
    }

    /** The name the screens call getProgressDatabase by. */
    public ProgressDatabase checkVersionUpgrade() {
        return getProgressDatabase();
    }
}
