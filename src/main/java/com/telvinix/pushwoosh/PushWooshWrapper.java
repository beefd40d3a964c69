/*
 * Declares no members of its own, so behaves exactly as TelvinixWrapper.
 */
package com.telvinix.pushwoosh;

import com.telvinix.tools.TelvinixWrapper;

public class PushWooshWrapper extends TelvinixWrapper {
}
