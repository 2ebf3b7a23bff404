/*
 * Callback that receives the clicked VideoSurfaceView, the leftBnt flag and an integer tag.
 */
package com.views.analog.camera.encode;

interface OnClickWnd {
    public void OnClickWnd(VideoSurfaceView v, boolean leftBnt, int tag);
}
