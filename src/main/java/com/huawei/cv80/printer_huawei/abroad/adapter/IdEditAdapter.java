/*
 * Lists eight selectable items, each a title and an icon, and tints the chosen one in the accent
 * color while the rest are dark gray. titleResIds and iconResIds are parallel lists filled in the
 * constructor, so index n pairs the nth title with the nth icon. A tap calls the
 * OnItemClickListener with the row position, stores it as selectedPosition and redraws the whole
 * list so the highlight moves. selectedPosition starts at 0, so the first row is highlighted
 * before any tap.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;

import java.util.ArrayList;

/**
 * 证件照编辑
 * 品种选择的recycleview
 */
public class IdEditAdapter extends RecyclerView.Adapter{

    //选择的位置
    private int selectedPosition = 0;
    //标题实例
    private ArrayList<Integer> titleResIds = new ArrayList<>();
    //标题图标实例
    private ArrayList<Integer> iconResIds = new ArrayList<>();
    //上下文
    private Context context;
    //rv
    private RecyclerView recyclerView;

    //回调的监听器
    private OnItemClickListener listener;
    /**
     * Receives the adapter position of the tapped row and the row's view, before selectedPosition
     * is updated.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    //设置回调的监听器
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((IdItemViewHolder) holder, position);
    }

    /**
     * Titles and icons are appended in the same order; the title ids run 01, 02, 03, 04, 07, 05,
     * 08, 06, and only the fifth and eighth rows use the second icon.
     */
    public IdEditAdapter(Context context, RecyclerView recyclerView) {
        //添加标题
        titleResIds.add(R.string.I05001_01);
        titleResIds.add(R.string.I05001_02);
        titleResIds.add(R.string.I05001_03);
        titleResIds.add(R.string.I05001_04);
        titleResIds.add(R.string.I05001_07);
        titleResIds.add(R.string.I05001_05);
        titleResIds.add(R.string.I05001_08);
        titleResIds.add(R.string.I05001_06);
        //添加图标
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_2_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_1_gray);
        iconResIds.add(R.drawable.gallery_passport_2_gray);
        //计录rv
        this.recyclerView = recyclerView;
        this.context = context;
    }

    //创建ViewHolder
    public IdItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.id_edit_item, parent, false);
        return new IdItemViewHolder(v);
    }

    //绑定
    public void bindViewHolder(IdItemViewHolder holder, int position) {
        //设置名称和图标
        holder.nameView.setText(titleResIds.get(position));
        // Both lists are read at the same position, so adding an item means adding a title and an
        // icon together.
        holder.iconView.setImageResource(iconResIds.get(position));

        //如果是选中项则设置为强调色
        if (selectedPosition == position) {
            // Selection is matched by position only; context.getColor needs API level 23 or newer.
            holder.nameView.setTextColor(context.getColor(R.color.colorAccent));
            holder.iconView.setColorFilter(context.getColor(R.color.colorAccent));
        }else{
            holder.nameView.setTextColor(context.getColor(R.color.darkGray));
            holder.iconView.setColorFilter(context.getColor(R.color.darkGray));
        }
    }

    @Override
    public int getItemCount() {
        return titleResIds.size();
    }

    //获取选择的项目位置
    public int getSelectedPosition() {
        // Returns 0 until a row is tapped, then the position of the last tapped row.
        return selectedPosition;
    }

    /**
     * 内部类
     */
    public class IdItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public ImageView iconView;

        IdItemViewHolder(View itemView) {
            super(itemView);
            //取得视图
            nameView = itemView.findViewById(R.id.idEditItem);
            //设置大小
            nameView.setTextSize(DensityUtils.pxToSp(itemView.getContext(),
                    itemView.getResources().getDisplayMetrics().widthPixels/25));
            // The name text size follows the screen width: 1080 pixels gives 1080/25 = 43 pixels,
            // converted to sp.
            iconView = itemView.findViewById(R.id.idEditItemIcon);
            //添加监听器
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are handled only when a RecyclerView was passed to the constructor; the
            // listener is invoked directly, so setOnItemClickListener must be called before the
            // first tap.
            if (recyclerView != null) {
                //调用接口方法
                listener.onItemClick(getAdapterPosition(), v);
                //保存位置
                selectedPosition = getAdapterPosition();
                //刷新显示
                IdEditAdapter.this.notifyDataSetChanged();
            }
        }
    }

}
