/*
 * Declares a one-method callback that hands a Bundle to its implementer.
 */
package com.views;

import android.os.Bundle;

public interface CallbackBundle
{

    void callback(Bundle bundle);

}
