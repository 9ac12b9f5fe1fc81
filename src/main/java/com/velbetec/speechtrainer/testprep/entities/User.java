/*
 * Holds a user's profile and serializes it to JSON with Gson. Each exposed field maps to a
 * snake_case key, and text fields start as empty strings while age starts at -1. isOk re-runs
 * validate, which checks the first name, email and phone number on each call. The mandatory array
 * and the ok flag carry no @Expose and so stay out of the JSON.
 */
package com.velbetec.speechtrainer.testprep.entities;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velbetec.speechtrainer.testprep.entities.enums.Role;

public class User {

    @Expose
    @SerializedName("first_name")
    private String mFirstName = "";

    @Expose
    @SerializedName("last_name")
    private String mLastName = "";

    @Expose
    @SerializedName("email")
    private String mEmail = "";

    @Expose
    @SerializedName("role")
    private Role mRole = Role.EMPTY;

    /**
     * Boxed Integer with -1 as the unset value; getAge unboxes it, so a null set through Gson
     * deserialization would throw there.
     */
    @Expose
    @SerializedName("age")
    private Integer mAge = -1;

    @Expose
    @SerializedName("phone_number")
    private String mPhoneNumber = "";

    @Expose
    @SerializedName("country")
    private String mCountry = "";

    @Expose
    @SerializedName("city_province")
    private String mCityProvince = "";

    @Expose
    @SerializedName("primary_school_name")
    private String mPrimarySchoolName = "";

    @Expose
    @SerializedName("lower_secondary_school_name")
    private String mLowerSecondarySchoolName = "";

    @Expose
    @SerializedName("upper_secondary_school_name")
    private String mUpperSecondarySchoolName = "";

    @Expose
    @SerializedName("college")
    private String mCollege = "";

    @Expose
    @SerializedName("university_name")
    private String mUniversityName = "";

    @Expose
    @SerializedName("vocational_school")
    private String mVocationalSchool = "";

    /**
     * The mandatory values. validate() refreshes them from the current fields on every check, so
     * isOk() sees values changed by setters.
     */
    private Object[] mMandatoryFields;

    /**
     * Result of the last validate() run; read it only through isOk(), which refreshes it first.
     */
    private boolean mIsOk;

    /**
     * This constructor leaves mMandatoryFields null until validate() fills it from the current
     * fields.
     */
    public User() {
    }

    /**
     * The array built here is replaced by the next validate(), so it is only a snapshot of the
     * three values passed in.
     */
    public User(String firstName, String email, String phoneNumber) {
        mFirstName = firstName;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mMandatoryFields = new Object[] {mFirstName, mEmail, mPhoneNumber};
    }

    /**
     * A value fails if it is null, if its text is empty, or if its text is "-1"; the first failure
     * sets the flag false and returns. For example, first name "Ann", email "a@b" and phone ""
     * gives false, because the empty phone fails. Last name, age and school fields are never
     * checked.
     */
    private void validate() {
        mMandatoryFields = new Object[] {mFirstName, mEmail, mPhoneNumber};
        if (mMandatoryFields != null) {
            for (Object object : mMandatoryFields) {
                if (object == null ||
                        object.toString() == null ||
                        object.toString().equals("") ||
                        object.toString().equals("-1")) {
                    mIsOk = false;
                    return;
                }
            }
            mIsOk = true;
        }
    }

    public int getAge() {
        return mAge;
    }

    // Serializes only the fields marked with @Expose.
    public String getAsJSON() {
        // A new builder and Gson instance are created per call. Keys come from @SerializedName, so
        // mFirstName is written as "first_name". Gson leaves out null fields by default.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder.create().toJson(this);
    }

    public String getCityProvince() {
        return mCityProvince;
    }

    public String getColleage() {
        return mCollege;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getLowerSecondarySchoolName() {
        return mLowerSecondarySchoolName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getPrimarySchoolName() {
        return mPrimarySchoolName;
    }

    public Role getRole() {
        return mRole;
    }

    public String getUniversityName() {
        return mUniversityName;
    }

    public String getUpperSecondarySchoolName() {
        return mUpperSecondarySchoolName;
    }

    public String getVocationalSchoolName() {
        return mVocationalSchool;
    }

    public boolean isOk() {
        // Validation runs on every call, so the result reflects any setter called since the last
        // check.
        validate();
        return mIsOk;
    }

    public void seRole(Role role) {
        mRole = role;
    }

    /**
     * Stores the int boxed, so setting -1 restores the unset value.
     */
    public void setAge(int age) {
        mAge = age;
    }

    public void setCityProvince(String cityProvince) {
        mCityProvince = cityProvince;
    }

    public void setColleage(String college) {
        mCollege = college;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setLowerSecondarySchoolName(String lowerSecondarySchoolName) {
        mLowerSecondarySchoolName = lowerSecondarySchoolName;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setPrimarySchoolName(String primarySchoolName) {
        mPrimarySchoolName = primarySchoolName;
    }

    public void setUniversityName(String universityName) {
        mUniversityName = universityName;
    }

    public void setUpperSecondarySchoolName(String UpperSecondarySchoolName) {
        mUpperSecondarySchoolName = UpperSecondarySchoolName;
    }

    public void setVocationalSchoolName(String vocationalSchoolName) {
        mVocationalSchool = vocationalSchoolName;
    }
}
