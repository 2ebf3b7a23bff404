/*
 * Declares the one callback that reports a device-bind result as a Bundle.
 */
package com.rendara.prilalix.smartlink;

import android.os.Bundle;

public interface IsdkCallback {

	public void OnRequestToBindDevice(Bundle bundle);

}
