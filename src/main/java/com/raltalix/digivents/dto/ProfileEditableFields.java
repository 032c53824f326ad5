/*
 * Records which profile fields a user may edit. Every flag starts from the build-wide
 * ConfigConstants.PROFILE_EDITABLE value, read once per instance when the field initializers run.
 * Each setter then overrides one flag and returns this, so calls chain, e.g. new
 * ProfileEditableFields().setEmailEditable(false).setPasswordEditable(false).
 */
package com.raltalix.digivents.dto;

import com.raltalix.digivents.ConfigConstants;

public class ProfileEditableFields {

    /**
     * Field initializers run in declaration order during construction and call the instance method
     * below; it only reads a constant, so no other field needs to be set yet.
     */
    private boolean IsPasswordEditable = isProfileEditable();
    private boolean IsNameEditable = isProfileEditable();
    private boolean IsSurnameEditable = isProfileEditable();
    private boolean IsCompanyEditable = isProfileEditable();
    private boolean IsRoleEditable = isProfileEditable();
    private boolean IsEmailEditable = isProfileEditable();
    private boolean IsUsernameEditable = isProfileEditable();

    public boolean isUsernameEditable() {
        return IsUsernameEditable;
    }

    public ProfileEditableFields setUsernameEditable(boolean usernameEditable) {
        IsUsernameEditable = usernameEditable;
        return this;
    }

    public boolean isPasswordEditable() {
        return IsPasswordEditable;
    }

    public ProfileEditableFields setPasswordEditable(boolean passwordEditable) {
        IsPasswordEditable = passwordEditable;
        return  this;
    }

    public boolean isNameEditable() {
        return IsNameEditable;
    }

    public ProfileEditableFields setNameEditable(boolean nameEditable) {
        IsNameEditable = nameEditable;
        return  this;
    }

    public boolean isSurnameEditable() {
        return IsSurnameEditable;
    }

    public ProfileEditableFields setSurnameEditable(boolean surnameEditable) {
        IsSurnameEditable = surnameEditable;
        return this;
    }

    public boolean isCompanyEditable() {
        return IsCompanyEditable;
    }

    public ProfileEditableFields setCompanyEditable(boolean companyEditable) {
        IsCompanyEditable = companyEditable;
        return  this;
    }

    public boolean isRoleEditable() {
        return IsRoleEditable;
    }

    public ProfileEditableFields setRoleEditable(boolean roleEditable) {
        IsRoleEditable = roleEditable;
        return  this;
    }

    public boolean isEmailEditable() {
        return IsEmailEditable;
    }

    public ProfileEditableFields setEmailEditable(boolean emailEditable) {
        IsEmailEditable = emailEditable;
        return  this;
    }

    /**
     * Returns the global setting, not whether any single field is editable; changing a flag
     * through a setter does not affect this result.
     */
    public boolean isProfileEditable() {
        return ConfigConstants.PROFILE_EDITABLE;
    }

}
