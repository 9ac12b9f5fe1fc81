/*
 * Collects gender, age group and native language after login. UserDetailsPresenter decides each
 * step and this activity carries out its view calls. Taps on the gender, age and save buttons go
 * through onClick to the presenter, while the language spinner reports straight to the presenter.
 * Picking a gender reveals the age group section, picking an age group reveals the language picker
 * or the save button, and saving starts the main flow and closes this screen.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login;

import com.velbetec.speechtrainer.R;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.velbetec.speechtrainer.AgeGroup;
import com.velbetec.speechtrainer.Gender;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import app.flow.FlowEngine;

public class GenderAgeFormAfterLoginActivity extends SpUiActivityBase implements UserDetailsView, View.OnClickListener  {
  private ScrollView formScroll;
  private View headerView;
  private View saveButton;
  private Spinner languageSpinner;
  private View languageSection;
  private View ageGroupSection;
  private View adultButton;
  private ImageView adultIcon;
  private View teenButton;
  private ImageView teenIcon;
  private View kidButton;
  private ImageView kidIcon;
  private View femaleButton;
  private View maleButton;
  private View genderSection;
  private UserDetailsPresenter presenter;

  /**
   * Runs only from the runnable posted in onCreate; by then the header has been measured and
   * genderSection assigned.
   */
  private void resizeGenderSection() {
    final ViewGroup.LayoutParams params = genderSection.getLayoutParams();
    params.height = computeGenderSectionHeight();
    genderSection.setLayoutParams(params);
  }

  /**
   * Gives the gender section 30% of the screen height left below the header, with integer
   * division: a 1920 px display and a 320 px header give 1600 * 3 / 10 = 480 px.
   */
  private int computeGenderSectionHeight() {
      final DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int maxGenderHeight = dm.heightPixels - headerView.getMeasuredHeight();
      return maxGenderHeight * 3 / 10;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.user_details_input_after_login;
  }

  @Override
  protected String getLogTag(){
    return "UserDetailsInputAfterLoginActivity";
  }

  @Override
  protected int getRequestCode() {
    return 0;
  }

  /**
   * Called once in onCreate; being protected and non-final, a subclass can override it to supply
   * another presenter.
   */
  protected UserDetailsPresenter createPresenter() {
    return new UserDetailsPresenter(this);
  }

  @Override
  public void selectAgeGroup(AgeGroup ageGroup) {
    kidButton.setSelected(false);
    teenButton.setSelected(false);
    adultButton.setSelected(false);
    View selectedButton;
    switch (ageGroup) {
      case KID:
        selectedButton = kidButton;
        break;
      case TEEN:
        selectedButton = teenButton;
        break;
      case ADULT:
        selectedButton = adultButton;
        break;
      default:
        return;
    }
    selectedButton.setSelected(true);
  }

  @Override
  public void showGenderImages(Gender gender) {
    switch (gender) {
      case MALE:
        kidIcon.setImageResource(R.drawable.age_group_m1);
        teenIcon.setImageResource(R.drawable.age_group_m2);
        adultIcon.setImageResource(R.drawable.age_group_m3);
        break;
      case FEMALE:
        kidIcon.setImageResource(R.drawable.age_group_f1);
        teenIcon.setImageResource(R.drawable.age_group_f2);
        adultIcon.setImageResource(R.drawable.age_group_f3);
        break;
      default:
        return;
    }
  }

  @Override
  public void selectGender(Gender gender) {
    // Clears both gender buttons first, so at most one is selected; other values leave both
    // cleared.
    maleButton.setSelected(false);
    femaleButton.setSelected(false);
    View selectedGenderView;
    switch (gender) {
      case MALE:
        selectedGenderView = maleButton;
        break;
      case FEMALE:
        selectedGenderView = femaleButton;
        break;
      default:
        return;
    }
    selectedGenderView.setSelected(true);
  }

  @Override
  public void showSaveButton(boolean visible) {
    ConnectionUtils.setVisible(saveButton, visible);
  }

  @Override
  public void showLanguageSection(boolean visible) {
    ConnectionUtils.setVisible(languageSection, visible);
  }

  @Override
  public void showAgeGroupSection(boolean visible) {
    ConnectionUtils.setVisible(ageGroupSection, visible);
  }

  @Override
  public void scrollToAgeGroup() {
   ConnectionUtils.scrollTo(formScroll, ageGroupSection);
  }

  @Override
  public void onClick(View v) {
    int i = v.getId();
    if (i == R.id.male_icon) {
      presenter.onGenderSelected(Gender.MALE);

    } else if (i == R.id.female_icon) {
      presenter.onGenderSelected(Gender.FEMALE);

    } else if (i == R.id.kidAgeGroup) {
      presenter.onAgeGroupSelected(AgeGroup.KID);

    } else if (i == R.id.teenAgeGroup) {
      presenter.onAgeGroupSelected(AgeGroup.TEEN);

    } else if (i == R.id.adultAgeGroup) {
      presenter.onAgeGroupSelected(AgeGroup.ADULT);

    } else if (i == R.id.saveButton) {
        presenter.onSaveClicked();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before the spinner takes it as item listener and before any tap can reach onClick.
    presenter=createPresenter();
    headerView = findViewById(R.id.header);
    // Posted so the resize runs after layout, when the header's measured height is known; read
    // directly in onCreate it would still be 0.
    headerView.post(new Runnable() {
      @Override
      public void run() {
        resizeGenderSection();
      }
    });
    formScroll = (ScrollView) findViewById(R.id.scrollView);
    genderSection = findViewById(R.id.genderSection);
    ageGroupSection = findViewById(R.id.ageGroupFormSection);
    // The age and language sections start hidden; the presenter reveals them after a gender and
    // then an age group are picked.
    showAgeGroupSection(false);
    languageSection = findViewById(R.id.nativeLanguageSection);
    showLanguageSection(false);
    maleButton = findViewById(R.id.male_icon);
    maleButton.setOnClickListener(this);
    femaleButton = findViewById(R.id.female_icon);
    femaleButton.setOnClickListener(this);
    kidButton = findViewById(R.id.kidAgeGroup);
    kidButton.setOnClickListener(this);
    kidIcon = (ImageView) findViewById(R.id.kidAgeGroupIcon);
    teenButton = findViewById(R.id.teenAgeGroup);
    teenButton.setOnClickListener(this);
    teenIcon = (ImageView) findViewById(R.id.teenAgeGroupIcon);
    adultButton = findViewById(R.id.adultAgeGroup);
    adultButton.setOnClickListener(this);
    adultIcon = (ImageView) findViewById(R.id.adultAgeGroupIcon);
    languageSpinner = (Spinner) findViewById(R.id.languagePickerButton);
    // The adapter and presenter share one list, so a spinner position indexes the same option in
    // both.
    languageSpinner.setAdapter(new LanguageAdapter(this, UserDetailsPresenter.languages));
    languageSpinner.setOnItemSelectedListener(presenter);
    saveButton = findViewById(R.id.saveButton);
    saveButton.setOnClickListener(this);
  }

  @Override
  public void navigateToMain() {
    TrainerApplication.configureAds();
    FlowEngine.getInstance().initiateFlow("Main").start(this);
    finish();
  }

  @Override
  public void scrollToLanguage() {
    ConnectionUtils.scrollTo(formScroll, languageSection);
  }

}
