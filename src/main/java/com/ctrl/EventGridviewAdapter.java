package com.ctrl;

import android.widget.BaseAdapter;

/**
 * Adapter of the event category grid. Fun_Event only declares a field of this type.
 */
public abstract class EventGridviewAdapter extends BaseAdapter {
}
