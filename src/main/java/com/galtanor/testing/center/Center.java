/*
 * Defines a MIDlet whose constructor and lifecycle callbacks are all empty, so starting, pausing
 * or destroying it has no effect.
 */
package com.galtanor.testing.center;

import javax.microedition.midlet.MIDlet;

public class Center extends MIDlet{

	/**
	 * Constructor.
	 *****************************************************************************/

	public Center() {
	}

	/**
	 * Standard interface of MIDlets.
	 ******************************************************************************/

	public void startApp() {
	}
	
	public void pauseApp() {
	}
	
	/**
	 * The unconditional flag is ignored, and returning without throwing lets the platform always
	 * complete destruction.
	 */
	public void destroyApp(boolean unconditional) {
	}

}
