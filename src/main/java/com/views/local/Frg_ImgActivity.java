/*
 * Lists locally saved snapshots grouped by date. Each outer ListView row is a date string with a
 * GridView of that date's images, taken from the shared AlbumHelper. When isChoiced is true, image
 * taps and per-date checkboxes add or remove file paths in positionList, and checkIsAllselect
 * keeps the date checkbox in step. Delete asks for confirmation, then a worker thread removes the
 * chosen files and reloads the helper. The Handler then refreshes the list. Outside selection
 * mode, a tapped image opens BrowseAlbumActivity at its index in helper.imglistPath.
 */
package com.views.local;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.basic.APP;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.FileUtil;
import com.utils.LogUtil;
import com.views.local.localsnap.AlbumHelper;
import com.views.local.localsnap.ImageGridAdapter;
import com.views.local.localsnap.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Frg_ImgActivity extends Fragment implements View.OnClickListener {

    private View _view;
    AlbumHelper helper;
    private String TAG = "Frg_ImgActivity";
    ListView listViewImg = null;
    ImgListViewAdapter _imgListViewAdapter = null;
    public LinearLayout il_delete;
    private ImageView _delImg;
    /**
     * Runs on the looper of the thread that created the fragment. onDestroy nulls the adapter and
     * the helper together, so the adapter check also covers the helper read here.
     */
    private Handler finshedLoadingLocalAlbum = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // the page may have gone (onDestroy) while the delete ran
            if (_imgListViewAdapter != null)
                _imgListViewAdapter.updateList(helper.imgDateList);
        }
    };
    /**
     * Path of the most recently tapped grid image, set by OnGridItemListener.
     */
    String selevtItemPath = null;
    /**
     * Selection mode flag read by getView and the grid listener; nothing in this class changes it.
     */
    public boolean isChoiced = false;
    /**
     * Holds image file paths, not positions; the add sites check contains first, so entries stay
     * unique.
     */
    public List<String> positionList = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.media_tab_img, null);
        // The helper must be initialised and loaded before intView, because intView reads
        // helper.imgDateList at once.
        helper = AlbumHelper.getHelper();
        helper.init(getActivity().getApplicationContext());
        initData();
        intView();
        return _view;
    }

    public void initData() {
        helper.getImgList(Constants.ImagePath);
    }

    public void intView() {
        listViewImg = (ListView) _view.findViewById(R.id.local_listView_img);
        _imgListViewAdapter = new ImgListViewAdapter(getActivity());
        _imgListViewAdapter.addItem(helper.imgDateList);
        // Every date starts unchecked. In selection mode getView unboxes this entry, so each
        // listed date needs one.
        for (int i = 0; i < helper.imgDateList.size(); i++) {
            _imgListViewAdapter._dateAndBoxMap.put(helper.imgDateList.get(i), false);
        }
        listViewImg.setAdapter(_imgListViewAdapter);
        // Shown in place of the list when there are no dates.
        listViewImg.setEmptyView(_view.findViewById(R.id.local_img_nofile));
        il_delete = (LinearLayout) _view.findViewById(R.id.localalbum_delete);
        _delImg = (ImageView) _view.findViewById(R.id.local_delete_iv);
        _delImg.setOnClickListener(this);
    }

    public void deleteImgs() {
        // Any exception while building or showing the dialog is dropped.
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.tip_title))
                    .setMessage(getString(R.string.local_del_chose_ask))
                    .setIcon(R.drawable.help)
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 确定按钮事件
                                    // the worker keeps the helper: leaving the page drops the field
                                    final AlbumHelper helper = Frg_ImgActivity.this.helper;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // File deletion runs off the UI thread, reading
                                            // positionList there.
                                            for (int i = 0; i < positionList.size(); i++) {
                                                FileUtil.deleteSelected(positionList.get(i));
                                            }
                                            // Clearing and then reloading makes the helper's lists
                                            // reflect the deleted files; the selection is emptied
                                            // afterwards.
                                            helper.clear();
                                            helper.getImgList(Constants.ImagePath);
                                            positionList.clear();
                                            // Hands the list refresh to the Handler so the adapter
                                            // is updated on its own thread.
                                            APP.safeSendEmptyMessage(finshedLoadingLocalAlbum, 0);
                                        }
                                    }).start();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null).show();// 显示
        } catch (Exception e) {
        }
    }

    /**
     * Counts images in one date group whose path is selected. Because positionList has no
     * duplicates, the count equals the number of selected images in the group. With 3 of 3
     * selected the date box is checked; with 2 of 3 a checked box is cleared. An empty group
     * counts as fully selected.
     */
    public void checkIsAllselect(List<ImageItem> imgList, String strDate) {
        try {
            int count = 0;
            for (int i = 0; i < imgList.size(); i++) {
                for (int j = 0; j < positionList.size(); j++) {
                    if (imgList.get(i).imagePath.equals(positionList.get(j))) {
                        count++;
                    }
                }
            }
            // Refreshes the cached row view for this date; any exception, such as a date with no
            // cached view, is dropped.
            if (count == imgList.size()) {
                _imgListViewAdapter._dateAndBoxMap.put(strDate, true);
                _imgListViewAdapter._htViewList.get(strDate).refreshDrawableState();
                _imgListViewAdapter.notifyDataSetChanged();
            } else {
                if (_imgListViewAdapter._dateAndBoxMap.get(strDate)) {
                    _imgListViewAdapter._dateAndBoxMap.put(strDate, false);
                    _imgListViewAdapter._htViewList.get(strDate).refreshDrawableState();
                    _imgListViewAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the index of the path in helper.imglistPath, or -1 if it is absent; the browser
     * activity receives this as "position".
     */
    public int getImagePosition(String strPath) {
        int nRet = -1;
        if (helper.imglistPath.contains(strPath)) {
            nRet = helper.imglistPath.indexOf(strPath);
        }
        return nRet;
    }

    /**
     * The helper is shared, so it is cleared here. A running delete thread keeps its own reference
     * to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listViewImg = null;
        _imgListViewAdapter = null;
        helper.clear();
        helper = null;
    }

    @Override
    public void onClick(View v) {
        //删除图片
        switch (v.getId()) {
            case R.id.local_delete_iv:
                // Delete is offered only when at least one image is selected.
                if (positionList.size() > 0)
                    deleteImgs();
                break;
        }
    }

    /**
     * Rows are date strings. _htViewList keeps the last row view bound for each date.
     * _dateAndBoxMap keeps each date checkbox state. imgListGridView keeps one ImageGridAdapter
     * per date, so image selection survives row recycling.
     */
    class ImgListViewAdapter extends BaseAdapter {
        HashMap<String, View> _htViewList = new HashMap<String, View>();
        HashMap<String, Boolean> _dateAndBoxMap = new HashMap<String, Boolean>();
        public List<String> _data = new ArrayList<String>();
        Context context;

        ImgListViewAdapter(Context context) {
            this.context = context;
        }

        public void clear() {
            _data.clear();
        }

        public void addItem(List<String> data) {
            _data.addAll(data);
        }

        /**
         * Drops the cached grid adapters first, so grids are rebuilt from the reloaded helper
         * data; returns the new row count.
         */
        public int updateList(List<String> data) {
            imgListGridView.clear();
            _data.clear();
            _data.addAll(data);
            notifyDataSetChanged();
            return _data.size();
        }

        /**
         * Reloads the helper map, resets every date checkbox to unchecked and drops the cached
         * grid adapters.
         */
        public void close() {
            helper.reloadImgMap();
            _dateAndBoxMap.clear();
            for (int i = 0; i < helper.imgDateList.size(); i++) {
                _dateAndBoxMap.put(helper.imgDateList.get(i), false);
            }
            imgListGridView.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public Object getItem(int position) {
            return _data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String GetPositionDate(int nPosition) {
            String strDate = _data.get(nPosition);
            return strDate;
        }

        /**
         * Takes the group from helper.dataImgMap, leaving it null if the date is absent. A cached
         * adapter for the date is reused instead of building a new one.
         */
        public void ShowDetailGridView(View convertView, String strDate, TextView txt) {
            try {
                GridView gridView = (GridView) convertView.findViewById(R.id.img_gridview);
                List<ImageItem> imgList = null;
                if (helper.dataImgMap.containsKey(strDate))
                    imgList = helper.dataImgMap.get(strDate);
                ImageGridAdapter gridViewAdapter = null;
                if (imgListGridView.containsKey(strDate)) {
                    gridViewAdapter = imgListGridView.get(strDate);
                } else {
                    gridViewAdapter = new ImageGridAdapter(getActivity(), imgList, 0);
                    imgListGridView.put(strDate, gridViewAdapter);
                }
                gridView.setAdapter(gridViewAdapter);
                gridView.setOnItemClickListener(new OnGridItemListener(strDate, imgList));
            } catch (Exception e) {
                LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
            }
        }

        HashMap<String, ImageGridAdapter> imgListGridView = new HashMap<String, ImageGridAdapter>();
        private StringBuilder sb = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is keyed by its date string, which also keys all three maps.
            final String strDate = _data.get(position);
            VideoHolder holder = null;
            if (convertView == null) {
                holder = new VideoHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.media_tab_img_layout_item, null);
            } else {
                holder = (VideoHolder) convertView.getTag();
            }
            try {
                final TextView txt = (TextView) convertView.findViewById(R.id.img_listite_title);
                sb = null;
                sb = new StringBuilder(strDate);
                // Turns "yyyyMMdd" into "yyyy-MM-dd": the first insert gives "yyyy-MMdd" and the
                // second, at index 7, gives "yyyy-MM-dd". A string shorter than 6 characters
                // throws here, and the catch below logs it.
                sb.insert(4, "-");
                sb.insert(7, "-");
                txt.setText(sb.toString());
                final CheckBox chBox = (CheckBox) convertView.findViewById(R.id.img_listite_checkbox);

                //控制第一个界面全选按钮显示
                if (isChoiced) {
                    // The checkbox mirrors the stored state for this date.
                    if (!_dateAndBoxMap.get(strDate)) {
                        chBox.setChecked(false);
                    } else {
                        chBox.setChecked(true);
                    }
                    chBox.setVisibility(View.VISIBLE);
                } else {
                    chBox.setVisibility(View.GONE);
                }
                // Checking a date selects every image in its cached grid and adds each path once;
                // unchecking deselects them all and removes their paths.
                chBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageGridAdapter gridViewAdapter = null;
                        if (imgListGridView.containsKey(strDate)) {
                            gridViewAdapter = imgListGridView.get(strDate);
                        }
                        if (chBox.isChecked()) {
                            _dateAndBoxMap.put(strDate, true);
                        } else {
                            _dateAndBoxMap.put(strDate, false);
                        }
                        List<ImageItem> list = gridViewAdapter.dataList;
                        for (int i = 0; i < list.size(); i++) {
                            ImageItem item = list.get(i);
                            if (chBox.isChecked()) {
                                item.isSelected = true;
                                if (!positionList.contains(item.imagePath)) {
                                    positionList.add(item.imagePath);
                                }
                            } else {
                                item.isSelected = false;
                                positionList.remove(item.imagePath);
                            }
                        }
                        gridViewAdapter.notifyDataSetChanged();
                    }
                });
                // Binds the grid after the checkbox so the cached grid adapter exists before the
                // checkbox can be clicked.
                ShowDetailGridView(convertView, strDate, txt);
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // checkIsAllselect later refreshes the view stored here.
                _htViewList.put(strDate, convertView);
            } catch (Exception e) {
                LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
            }
            return convertView;
        }

        public class VideoHolder {
            TextView title;
            CheckBox chBox;
        }
    }

    /**
     * Built per date grid and keeps the image list it was created with, so positions map into that
     * list.
     */
    class OnGridItemListener implements AdapterView.OnItemClickListener {
        private String date = "";

        OnGridItemListener(String strDate, List<ImageItem> strimgList) {
            date = strDate;
            imgList = strimgList;
        }

        private List<ImageItem> imgList;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            selevtItemPath = imgList.get(position).imagePath;
            if (!isChoiced) {
                parent.getItemAtPosition(position).toString();
                File getfile = new File(selevtItemPath);
                // Opens the browser only if the file still exists on disk.
                if (getfile.exists()) {
                    int num = getImagePosition(selevtItemPath);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.putExtra("position", num);
                    intent.setClassName(getActivity(),
                            "com.views.local.localsnap.BrowseAlbumActivity");
                    getActivity().startActivity(intent);
                }
            } else {
                // Selection mode toggles the path. A selected image is removed from positionList,
                // marked unselected and has its overlay cleared with resource 0. An unselected one
                // is added and marked with the select icon. Either way the date checkbox is
                // re-checked.
                ImageGridAdapter.Holder vh = (ImageGridAdapter.Holder) view.getTag();
                if (positionList.contains(selevtItemPath)) {
                    positionList.remove(selevtItemPath);
                    imgList.get(position).isSelected = false;
                    vh.selected.setImageResource(0);
                    checkIsAllselect(imgList, date);
                } else {
                    positionList.add(selevtItemPath);
                    imgList.get(position).isSelected = true;
                    vh.selected.setImageResource(R.drawable.icon_data_select);
                    checkIsAllselect(imgList, date);
                }
                view.refreshDrawableState();
            }
        }
    }
}
