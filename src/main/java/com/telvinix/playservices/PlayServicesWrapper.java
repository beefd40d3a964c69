/*
 * Declares no members of its own, so behaves exactly as TelvinixWrapper.
 */
package com.telvinix.playservices;

import com.telvinix.tools.TelvinixWrapper;

public class PlayServicesWrapper extends TelvinixWrapper {
}
