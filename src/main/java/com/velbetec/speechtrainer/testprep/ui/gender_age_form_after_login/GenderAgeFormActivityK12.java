package com.velbetec.speechtrainer.testprep.ui.gender_age_form_after_login;

import com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login.GenderAgeFormAfterLoginActivity;

/**
 * K12's form of gender, age group and native language after login (K12IntentFactory's
 * createGenderAgeIntent): the same form as SP's.
 */
public class GenderAgeFormActivityK12 extends GenderAgeFormAfterLoginActivity {
}
