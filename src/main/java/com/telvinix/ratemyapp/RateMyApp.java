/*
 * Declares no members of its own, so behaves exactly as TelvinixWrapper.
 */
package com.telvinix.ratemyapp;

import com.telvinix.tools.TelvinixWrapper;

public class RateMyApp extends TelvinixWrapper {
}
