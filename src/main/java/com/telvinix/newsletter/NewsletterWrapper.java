/*
 * Declares no members of its own, so behaves exactly as TelvinixWrapper.
 */
package com.telvinix.newsletter;

import com.telvinix.tools.TelvinixWrapper;

public class NewsletterWrapper extends TelvinixWrapper {
}
