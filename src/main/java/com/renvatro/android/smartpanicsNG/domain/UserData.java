package com.renvatro.android.smartpanicsNG.domain;

/**
 * The user's data held by the application (the field that holds it is never filled).
 */
public class UserData {
}
