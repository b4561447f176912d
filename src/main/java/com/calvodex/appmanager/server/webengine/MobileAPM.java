/*
 * Declares a web engine whose initialization step does nothing.
 */
package com.calvodex.appmanager.server.webengine;

import com.zoho.wms.asyncweb.server.AbstractWebEngine;

public class MobileAPM extends AbstractWebEngine {

	@Override
	public void initializeEngine() {
	}
	
}
