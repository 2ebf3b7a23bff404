/*
 * A full-screen pager over the image paths held in AlbumHelper's imglistPath, opened at the index
 * passed as the "position" extra. onCreate stores the display size in public static fields that
 * BroGallery reads for its zoom and pan bounds. It sets them before the gallery gets its adapter,
 * so they are in place before the gallery takes touch input.
 */
package com.views.local.localsnap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.prilalix.prilalix.R;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;

/* 
 * 功能描述：预览图片，多张图片的来回滑动显示
 *
 */
public class BrowseAlbumActivity extends Activity {

    /**
     * These static fields are shared with BroGallery and overwritten each time this activity is
     * created.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    private Button _btnBack;
    public static String _path = "";
    private BroGallery gallery;
    BrowseAlbumAdapter _gadAdapter;
    private AlbumHelper helper;

    private FrameLayout tops;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bro_imgview);
        BaseApplication.getInstance().addActivity(this);

        tops = (FrameLayout) findViewById(R.id.topsalbum);
        helper = AlbumHelper.getHelper();

        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tops);

        screenWidth = getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay()
                .getHeight();

        gallery = (BroGallery) findViewById(R.id.bro_gallery);
        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);

        _gadAdapter = new BrowseAlbumAdapter(this);
        // The adapter is filled from the shared helper before it is attached to the gallery.
        _gadAdapter.updateDate(helper.imglistPath);
        gallery.setAdapter(_gadAdapter);

        //获得位置
        final int position = getIntent().getIntExtra("position", 0);
        gallery.setSelection(position);

        _btnBack = (Button) findViewById(R.id.bro_local_back);
        _btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        helper = null;
        _gadAdapter = null;
        gallery = null;
    }
}
