/*
 * Shows a list of image paths or web URLs in a swipeable pager and lets the user mark images as
 * selected, up to a maximum count, then returns the selection to the calling screen. The images
 * and selectedImages lists are shared: the pager adapter reads the first, and the page listener,
 * the select box and the submit step read or change the second. Back returns the raw selection
 * with backFlag "0". Done formats each selected image on a worker thread, checks that every result
 * decodes to real dimensions, and only then returns with backFlag "1". In mode 0, selecting an
 * image submits at once.
 */
package com.fenvolin.jalbelor.album.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvolin.android.lib.wdutils.WDToastUtils;
import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.base.ui.activity.BaseActivity;
import com.fenvolin.jalbelor.base.util.WDBusinessUtils;
import com.fenvolin.jalbelor.base.util.WDImageUtils;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.fenvolin.jalbelor.network.WDHttpUtils;
import com.qualator.framework.Framework;
import com.qualator.lib.imagehunter.Format;

import java.util.ArrayList;

/**
 * 图片浏览界面
 */
public class BrowseImageActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
    // 图片列表
    private ArrayList<String> images;
    private ViewPager pager;
    private GalleryAdapter adapter;
    private TextView doneText;
    //模式，为0时选中后直接提交
    private int mode = 1;
    //选择按钮
    private View selectView = null;
    //限制的宽度
    private int limitWidth = 0;
    //最多选中数量
    private int maxCount;
    //已选中的图片列表
    private final ArrayList<String> selectedImages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_image);

        // 获取传递过来的数据
        images = getIntent().getStringArrayListExtra("showImgs");
        // A missing extra becomes an empty list, so the adapter's getCount and the later size
        // checks can run without null tests.
        if(images == null){
            images = new ArrayList<String>();
        }

        ArrayList<String> imgs = getIntent().getStringArrayListExtra("imgs");
        if(imgs != null){
            selectedImages.addAll(imgs);
        }
        // With the default of 0, the size check in toggleSelect never lets an image be added and
        // shows the limit toast instead.
        maxCount = getIntent().getIntExtra("max", 0);
        // limitWidth is later passed as both the width and height bound to createFormatBmp.
        // Without the extra, it falls back to the image service's upload maximum width.
        limitWidth = getIntent().getIntExtra("limitWidth", ((IImageService)Framework.service("image_service")).getUploadImageMaxWidth());
        mode = getIntent().getIntExtra("mode", 1);
        // 当前预览序号
        int showPosition = getIntent().getIntExtra("preViewPos", 0);
        int count = images.size();
        // The index is clamped into range, and the lower bound is checked second. With 5 images
        // and preViewPos 9 the index becomes 4. With 0 images it becomes -1 and then 0.
        if (showPosition >= count) {
            showPosition = count - 1;
        }
        if (showPosition < 0) {
            showPosition = 0;
        }

        pager = (ViewPager) findViewById(R.id.gallery);
        // 设置适配器
        adapter = new GalleryAdapter(this, getLayoutInflater());
        pager.setAdapter(adapter);
        // 设置当前显示图片
        pager.setCurrentItem(showPosition);
        // The listener is registered after setCurrentItem, so the initial page gets no callback
        // from here. The explicit onPageSelected call at the end of onCreate covers it.
        pager.setOnPageChangeListener(this);

        setCustomTitle(getString(R.string.WDSTR_MYSHOP_BROWSE_IMAGE_TITLE, showPosition + 1, count));
        doneText = (TextView)findViewById(R.id.complete_view);
        getDecorViewDelegate().setLeftImage(R.drawable.ic_kdwd_preview_back);
        // The select box's selected state mirrors whether the current page's image is in
        // selectedImages. onPageSelected and toggleSelect keep the two in sync.
        selectView = getDecorViewDelegate().addRightImageView(R.drawable.ic_kdwd_select_box_bg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelect();
            }
        });
        getDecorViewDelegate().setBackgroundColor(R.color.white);

        // The count is shown against the limit only when something is already preselected. For
        // example, 2 of 9 gives the done text plus "(2/9)".
        int selectCount = selectedImages.size();
        if(selectCount > 0){
            doneText.setText(getString(R.string.WDSTR_COM_DONE) + "(" + selectCount + "/" + maxCount + ")");
        }else {
            doneText.setText(getString(R.string.WDSTR_COM_DONE));
        }

        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });
        // Sets the title and the select-box state for the starting page, because no page-change
        // event fires for it.
        onPageSelected(showPosition);
    }

    /**
     * 选中或取消选中
     */
    private void toggleSelect(){
        try{
            // An empty image list makes images.get throw here. The outer catch then hands the
            // exception on to dealWithException.
            int position = pager.getCurrentItem();
            String selectedImg = images.get(position);
            // Deselecting removes only the first matching entry and then stops scanning.
            if(selectView.isSelected()){
                selectView.setSelected(false);
                int i = 0;
                for (; i < selectedImages.size(); i++){
                    String img = selectedImages.get(i);
                    if(img.equals(selectedImg)){
                        selectedImages.remove(i);
                        break;
                    }
                }
            }else{
                // A new selection is accepted only while fewer than maxCount images are selected.
                // The existence scan below keeps the same path from being stored twice.
                if(selectedImages.size() < maxCount){
                    selectView.setSelected(true);
                    boolean isExist = false;
                    int i = 0;
                    for (; i < selectedImages.size(); i++){
                        String img = selectedImages.get(i);
                        if(img.equals(selectedImg)){
                            isExist = true;
                            break;
                        }
                    }
                    if(!isExist){
                        selectedImages.add(selectedImg);
                    }

                    // In mode 0 one tap both selects and finishes. submitSelection then formats
                    // and returns the selection.
                    if(mode == 0){
                        submitSelection();
                    }
                }else{
                    WDToastUtils.show(Framework.appContext(), getString(R.string.WDSTR_WARN_SELECT_PHOTO_NUM, maxCount));
                }
            }

            // Refreshes the done label after every toggle, including when the limit toast was
            // shown and nothing changed.
            int selectCount = selectedImages.size();
            if(selectCount > 0){
                doneText.setText(getString(R.string.WDSTR_COM_DONE) + "(" + selectCount + "/" + maxCount + ")");
            }else {
                doneText.setText(getString(R.string.WDSTR_COM_DONE));
            }
        }catch(Exception e){
            WDBusinessUtils.dealWithException(e);
        }

    }

    @Override
    protected void onBackClick() {
        finishWithResult();
    }

    @Override
    protected boolean isNeedTitleBar() {
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** 滑动监听 */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /*** 当前选择界面位置*/
    @Override
    public void onPageSelected(int position) {
        // Guards against positions outside the list before reading the image at that position.
        if(images != null && position < images.size()){
            setCustomTitle(getString(R.string.WDSTR_MYSHOP_BROWSE_IMAGE_TITLE, position + 1, images.size()));
            boolean isSelected = false;

            String selectedImg = images.get(position);
            for (int i = 0; i < selectedImages.size(); i++){
                String img = selectedImages.get(i);
                if(img.equals(selectedImg)){
                    isSelected = true;
                    break;
                }
            }
            if(isSelected){
                selectView.setSelected(true);
            }else{
                selectView.setSelected(false);
            }
        }
    }

    /*** 画廊适配器 */
    class GalleryAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public GalleryAdapter(final Context context, LayoutInflater inflater) {
            this.context = context;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // The page count follows images directly, so the adapter holds no copy of the list.
            return images.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // 加载视图
            final View imageLayout = inflater.inflate(R.layout.gallery_item, null);
            try{
                ImageView picView = (ImageView) imageLayout.findViewById(R.id.pic);
                String url = images.get(position);
                if(!TextUtils.isEmpty(url)){
                    // Web URLs are loaded asynchronously by the image service using the 16-bit
                    // RGB_565 format. Local paths are decoded synchronously in the branch below.
                    if(WDHttpUtils.isNetUrl(url)){
                        ((IImageService)Framework.service("image_service")).with(context).decodeFormat(Format.RGB_565).load(url).into(picView);
                    }else {
                        int degree = WDImageUtils.readPictureDegree(url);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the bounds into options, so the sample size
                        // can be computed without allocating the full bitmap.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(url, options);

                        Matrix matrix = new Matrix();
                        matrix.postRotate(degree);
                        // The sample size is computed against the upload maximum width, not
                        // against limitWidth.
                        options.inSampleSize = WDImageUtils.calculateInSampleSize(options, ((IImageService)Framework.service("image_service")).getUploadImageMaxWidth());
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(url, options);
                        // After the real decode, outWidth and outHeight hold the sampled bitmap's
                        // size. The copy therefore covers the whole bitmap, rotated by the degree
                        // read from the file.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                        picView.setImageBitmap(bitmap);
                    }
                }

                // 添加视图
                container.addView(imageLayout);
            }catch(Exception e){
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            }catch (Error e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            }

            return imageLayout;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough to
            // match a view to its page.
            return view == object;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the first back key event (repeat count 0) returns the selection. Repeated events go
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0){
            finishWithResult();
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**将选中的数据返回
     */
    private void finishWithResult(){
        Intent intent = new Intent();
        // Returns the unformatted selection. backFlag "0" tells it apart from the formatted result
        // that submitSelection returns with "1".
        intent.putStringArrayListExtra("imgs", selectedImages);
        intent.putExtra("backFlag", "0");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 完成选择，转码并返回
     */
    private void submitSelection() {
        // With nothing selected, Done first tries to select the current page's image. This is
        // still subject to the maxCount check.
        if(selectedImages.isEmpty()){
            toggleSelect();
        }
        try{
            getDecorViewDelegate().showLoadingDialog(getString(R.string.WDSTR_COM_PLEASE_WAITING));
            // Formatting runs on a worker thread behind a loading dialog. The thread reads
            // selectedImages, and it finishes the activity directly when the check passes.
            Thread thread = new Thread("kdwd_thread_format_map"){
                @Override
                public void run() {
                    try{//防止异常导致崩溃
                        ArrayList<String> formatUrlList = new ArrayList<String>();
                        for(int j= 0; j< selectedImages.size(); j++){
                            try{
                                // limitWidth is passed as both the width and height bound.
                                String temp = WDImageUtils.createFormatBmp(selectedImages.get(j),
                                        limitWidth, limitWidth);
                                if(!TextUtils.isEmpty(temp)){
                                    formatUrlList.add(temp);
                                }else{
                                    // An empty formatted path, like a failed format below, falls
                                    // back to the original path rather than dropping the image.
                                    formatUrlList.add(selectedImages.get(j));
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                WDBusinessUtils.dealWithException(e);
                                // A thrown formatting error keeps the image with its original
                                // path, the same way an empty result does.
                                formatUrlList.add(selectedImages.get(j));
                            }
                        }
                        if(checkPictures(formatUrlList)){
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("imgs", formatUrlList);
                            intent.putExtra("backFlag", "1");
                            setResult(RESULT_OK, intent);
                            finish();
                        }else{
                            // The dialog is dismissed only when the check fails. On success,
                            // finishing the activity ends the screen instead.
                            getDecorViewDelegate().dismissLoadingDialog();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        WDBusinessUtils.dealWithException(e);
                    }catch(Error e){
                        e.printStackTrace();
                        WDBusinessUtils.dealWithException(e);
                    }
                }
            };
            thread.start();
        }catch(Throwable e){
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        }
    }

    private boolean checkPictures(ArrayList<String> pictures) {
        // An empty or null list counts as valid, so an empty selection still returns a result.
        if(pictures == null || pictures.isEmpty()){
            return true;
        }
        boolean result = true;
        try {
            for (int i = 0; i < pictures.size(); i++){
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // A bounds-only decode is used as a cheap test that each file is a readable image.
                BitmapFactory.decodeFile(pictures.get(i), opts);

                // A non-positive width or height means the file could not be decoded. The toast
                // goes through runOnUiThread because this method runs on the worker thread, and
                // the loop stops at the first bad file.
                if(opts.outWidth <= 0 || opts.outHeight <= 0){
                    result = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_HAVE_ERROR_PIC);
                        }
                    });
                    return false;
                }
            }
            result = true;
        }catch(Exception e){
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        }
        // result starts as true, so an exception caught above still lets the check pass.
        return result;
    }

}
