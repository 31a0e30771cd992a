/*
 * Feeds a ViewPager one ImageView per drawable id given to the constructor, all built up front and
 * reused as pages. instantiateItem adds the prebuilt view for a position to the container and
 * returns that same view as the page key, which isViewFromObject checks by identity; destroyItem
 * removes it again. clearImages drops each drawable and empties the list, after which getCount is
 * 0.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页viewpager的数据适配器
 */
public class ImagePagerAdapter extends PagerAdapter{

    //滑动的ImageView实例
    private List<ImageView> imageViews = new ArrayList<>();

    public ImagePagerAdapter(Context context, int[] res) {
        int limit = res.length;
        for (int i = 0 ; i < limit ; i++){
           // Pages keep the order of the res array, one view per id.
           imageViews.add(createImageView(res[i], context));
        }
    }

    //创建ImageView
    private ImageView createImageView(int res, Context context){
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(res);
        return imageView;
    }

    //实例化
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = imageViews.get(position);
        container.addView(view);
        return view;
    }

    //移除页面
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the ImageView that instantiateItem returned, so it can be removed from the
        // container directly.
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return imageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    //清除方法
    public void clearImages(){
        //清除数组
        for (ImageView imageView : imageViews){
            // Resource 0 clears each view's drawable before the list is emptied.
            imageView.setImageResource(0);
        }
        imageViews.clear();
    }
}
