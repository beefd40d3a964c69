/*
 * Declares no members of its own, so behaves exactly as TelvinixWrapper.
 */
package com.telvinix.support;

import com.telvinix.tools.TelvinixWrapper;

public class SupportWrapper extends TelvinixWrapper {
}
