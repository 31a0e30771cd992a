/*
 * Shows fifteen help questions as an accordion list where tapping a row expands or collapses its
 * answer, with an image on some answers and a second answer paragraph on row 5. Title and content
 * string ids sit in two parallel lists indexed by position, and expandedStates holds each row's
 * open flag so that binding a row again restores it. Every holder is marked non-recyclable, and
 * the ExpandableLinearLayout listener in each holder writes back to expandedStates and rotates the
 * arrow whenever its row opens or closes. getItemViewType picks the holder class: row 5 gets
 * ExtraContentViewHolder, every other row the plain ExpandableViewHolder.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.Utils;
import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;

import java.util.ArrayList;

/**
 * 帮助指南列表的适配器
 */
public class HelpGuideAdapter extends RecyclerView.Adapter{

    //记录标题的实例
    private ArrayList<Integer> titleResIds = new ArrayList<>();
    //记录内容的实例
    private ArrayList<Integer> contentResIds = new ArrayList<>();
    //记录是否展开的实例
    private ArrayList<Boolean> expandedStates = new ArrayList<>();

    /**
     * The view type comes from getItemViewType and decides which layout and holder class
     * createExpandableViewHolder builds.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createExpandableViewHolder(parent, viewType);
    }

    /**
     * 绑定
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createExpandableViewHolder only returns ExpandableViewHolder or
        // its subclass ExtraContentViewHolder.
        bindViewHolder((ExpandableViewHolder) holder, position);
    }



    /**
     * Titles and contents are added at matching indices 0 to 14, so position n shows title n with
     * content n; a new question needs an entry in both lists at the same index.
     */
    public HelpGuideAdapter() {
        //添加标题，即问题
        titleResIds.add(0, R.string.help_guide_title_0);
        titleResIds.add(1, R.string.help_guide_title_1);
        titleResIds.add(2, R.string.help_guide_title_2);
        titleResIds.add(3, R.string.help_guide_title_3);
        titleResIds.add(4, R.string.help_guide_title_4);
        titleResIds.add(5, R.string.help_guide_title_5);
        titleResIds.add(6, R.string.help_guide_title_6);
        titleResIds.add(7, R.string.help_guide_title_7);
        titleResIds.add(8, R.string.help_guide_title_8);
        titleResIds.add(9, R.string.help_guide_title_9);
        titleResIds.add(10, R.string.help_guide_title_10);
        titleResIds.add(11, R.string.help_guide_title_11);
        titleResIds.add(12, R.string.help_guide_title_12);
        titleResIds.add(13, R.string.help_guide_title_13);
        titleResIds.add(14, R.string.help_guide_title_14);
        //添加内容
        contentResIds.add(0, R.string.help_guide_content_0);
        contentResIds.add(1, R.string.help_guide_content_1);
        contentResIds.add(2, R.string.help_guide_content_2);
        contentResIds.add(3, R.string.help_guide_content_3);
        contentResIds.add(4, R.string.help_guide_content_4);
        contentResIds.add(5, R.string.help_guide_content_5);
        contentResIds.add(6, R.string.help_guide_content_6);
        contentResIds.add(7, R.string.help_guide_content_7);
        contentResIds.add(8, R.string.help_guide_content_8);
        contentResIds.add(9, R.string.help_guide_content_9);
        contentResIds.add(10, R.string.help_guide_content_10);
        contentResIds.add(11, R.string.help_guide_content_11);
        contentResIds.add(12, R.string.help_guide_content_12);
        contentResIds.add(13, R.string.help_guide_content_13);
        contentResIds.add(14, R.string.help_guide_content_14);
        //添加到列表，默认全部收起
        for (int i = 0 ; i < getItemCount() ; i++){
            // getItemCount returns titleResIds.size(), so this loop has to run after the titles
            // are added; it yields 15 collapsed flags, keeping expandedStates the same length as
            // the title list.
            expandedStates.add(false);
        }
    }

    /**
     * 创建ExpandableViewHolder
     */
    public ExpandableViewHolder createExpandableViewHolder(ViewGroup parent, int viewType) {
        ExpandableViewHolder holder;
        // Type 1 uses the plain layout; any other type, which getItemViewType only returns for row
        // 5, inflates the layout that has the extra content view.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_expandable_item, parent, false);
            holder = new ExpandableViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_expandable_item2, parent, false);
            holder = new ExtraContentViewHolder(v);
        }
        return holder;
    }

    /**
     * 绑定标题和内容
     */
    public void bindViewHolder(final ExpandableViewHolder holder, int position) {
        //设置该ViewHolder不可回收
        holder.setIsRecyclable(false);
        //设置各部分内容
        holder.contentView.setText(contentResIds.get(position));
        // Title, content and expanded flag are all read at the same position, so the three lists
        // must stay the same length.
        holder.titleView.setText(titleResIds.get(position));
        // setExpandedState acts only when the saved flag is true; it then opens the layout and
        // turns the arrow to 180 degrees.
        holder.setExpandedState(expandedStates.get(position));
        //设置额外的内容部分
        if (holder instanceof ExtraContentViewHolder && position == 5) {
            ((ExtraContentViewHolder) holder).extraContent.setText(R.string.help_guide_content_5_1);
        }
        //为部分项目设置图片，其余项目清除图片
        if (position == 1){
            // Rows 1, 5 and 13 show an image; every other row gets resource 0, which clears any
            // image on the view.
            holder.contentImage.setImageResource(R.drawable.p1);
        }else if(position == 5){
            holder.contentImage.setImageResource(R.drawable.p2);
        }else if(position == 13){
            holder.contentImage.setImageResource(R.drawable.p3);
        }else {
            holder.contentImage.setImageResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return titleResIds.size();
    }

    /**
     * 设置子项类型
     */
    @Override
    public int getItemViewType(int position) {
        // Only row 5 returns type 2, which gives ExtraContentViewHolder and its content2 text;
        // createExpandableViewHolder treats every type other than 1 that way.
        int viewType = 1;
        if (position == 5) {
            viewType = 2;
        }
        return viewType;
    }

    /**
     * Builds a 200 ms rotation of the target between the given angles, using the interpolator that
     * the library's Utils.createInterpolator returns for 8; the caller must start it.
     */
    private ObjectAnimator createRotationAnimator(View target, float start, float end) {
        //设置动画效果
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", start, end);
        //设置动画时长
        animator.setDuration(200);
        //设置动画插值函数
        animator.setInterpolator(Utils.createInterpolator(8));
        return animator;
    }

    //显示标题和内容
    class ExpandableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //标题和内容的表示
        TextView titleView;
        TextView contentView;
        ImageView contentImage;
        //展开的箭头
        ImageView expandArrow;
        //可展开的布局
        ExpandableLinearLayout expandableLayout;

        /**
         * The holder marks itself non-recyclable as soon as it is made, before its first bind, and
         * registers itself as the row's click handler.
         */
        ExpandableViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.title);
            contentView = itemView.findViewById(R.id.content);
            contentImage = itemView.findViewById(R.id.content_img);

            //按屏幕宽度设置文字字号
            titleView.setTextSize(DensityUtils.pxToSp(itemView.getContext(),
                    itemView.getResources().getDisplayMetrics().widthPixels/22));
            // Integer division drops the remainder: on a 1080-pixel-wide screen the title passes
            // 1080/22 = 49 and the content passes 1080/25 = 43 to pxToSp.
            contentView.setTextSize(DensityUtils.pxToSp(itemView.getContext(),
                    itemView.getResources().getDisplayMetrics().widthPixels/25));

            expandArrow = itemView.findViewById(R.id.expand_more_arrow);
            // Both views must exist in each inflated layout, since the listener and rotation code
            // below use them without checks.
            expandableLayout = itemView.findViewById(R.id.expandableLayout);
            //标记该布局位于RecyclerView中
            expandableLayout.setInRecyclerView(true);
            //设置展开监听器
            expandableLayout
                    .setListener(new ExpandableLayoutListenerAdapter() {
                        // Runs before the layout opens: the flag at this holder's layout position
                        // is set so a later bind reopens the row, and the arrow turns from 0 to
                        // 180 degrees.
                        @Override
                        public void onPreOpen() {
                            //记录为展开并旋转箭头
                            expandedStates.set(ExpandableViewHolder.this.getLayoutPosition(), true);
                            createRotationAnimator(expandArrow, 0f, 180f).start();
                        }

                        // The reverse of onPreOpen: clears the row's flag and turns the arrow from
                        // 180 back to 0 degrees.
                        @Override
                        public void onPreClose() {
                            //记录为收起并将箭头转回
                            expandedStates.set(ExpandableViewHolder.this.getLayoutPosition(), false);
                            createRotationAnimator(expandArrow, 180f, 0f).start();
                        }
                    });
        }

        //设置展开状态的函数
        void setExpandedState(boolean isExpanded){
            // A false state does nothing here, so binding never collapses a layout or resets the
            // arrow.
            if (isExpanded){
                //展开布局
                expandableLayout.setExpanded(isExpanded);
                //旋转动画
                createRotationAnimator(expandArrow, 0f, 180f).start();
            }
        }

        @Override
        public void onClick(View view) {
            // Toggling fires onPreOpen or onPreClose, which keep expandedStates and the arrow in
            // step with the layout.
            expandableLayout.toggle();
        }
    }

    //显示标题和内容以及额外的内容
    class ExtraContentViewHolder extends ExpandableViewHolder {

        //额外的内容
        TextView extraContent;

        /**
         * The extra paragraph is sized like the main content, from the screen width divided by 25
         * and converted to sp.
         */
        ExtraContentViewHolder(View itemView) {
            super(itemView);
            extraContent = itemView.findViewById(R.id.content2);
            //同样先设置大小
            extraContent.setTextSize(DensityUtils.pxToSp(itemView.getContext(),
                    itemView.getResources().getDisplayMetrics().widthPixels/25));
        }
    }
}
