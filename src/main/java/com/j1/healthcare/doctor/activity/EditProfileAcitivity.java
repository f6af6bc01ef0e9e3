package com.j1.healthcare.doctor.activity;

/**
 * Empty subclass; it adds nothing to BaseActivity.
 */
public class EditProfileAcitivity extends BaseActivity {

}
