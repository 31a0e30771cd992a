/*
 * Fills a fixed six-row printer info list, reading current values from the PrinterConfig singleton
 * each time a row is bound: product name, total prints, a battery icon, temperature, software
 * version and a row whose hint depends on the hardware and protocol versions. bindItem is called
 * per position and sets that row's title plus its detail, icon or hint through the
 * SettingListAdapter setters. getItemCount fixes the count at six, so positions 0 to 5 are the
 * only ones that reach a case.
 */
package com.huawei.cv80.printer_huawei.abroad.adapter;

import android.content.Context;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.base.SettingListAdapter;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;

/**
 * 打印机详细信息的列表适配器
 */
public class DeviceInfoList extends SettingListAdapter {

    private Context context;

    public DeviceInfoList(Context context) {
        super();
        this.context = context;
    }

    //绑定
    @Override
    public void bindItem(int position) {
        //根据位置设置图标标题
        switch (position){
            case 0:
                setTitle(R.string.M01003_01);
                setDetail(PrinterConfig.getInstance().getProductName());
                break;
            case 1:
                setTitle(R.string.M01003_02);
                // String concatenation turns the numeric print count into text before setDetail
                // shows it.
                setDetail(PrinterConfig.getInstance().getTotalPrinted()+"");
                break;
            case 2:
                setTitle(R.string.M01003_04);
                // A charging printer always shows the charging icon, whatever battery level it
                // reports.
                if (PrinterConfig.getInstance().isCharging()){
                    setIcon(R.drawable.battery_charging, false);
                }else{
                    // When not charging, the icon follows getBatteryLevel: 0 or below and 1 give
                    // battery_0 with true, 2 gives battery_1, 3 gives battery_2, 4 gives battery_3
                    // and 5 gives battery_4. Above 5, no icon is set.
                    if (PrinterConfig.getInstance().getBatteryLevel() <= 0){
                        setIcon(R.drawable.battery_0, true);
                    }else if (PrinterConfig.getInstance().getBatteryLevel() <= 1){
                        setIcon(R.drawable.battery_0, true);
                    }else if (PrinterConfig.getInstance().getBatteryLevel() <= 2){
                        setIcon(R.drawable.battery_1, false);
                    }else if (PrinterConfig.getInstance().getBatteryLevel() <= 3){
                        setIcon(R.drawable.battery_2, false);
                    }else if (PrinterConfig.getInstance().getBatteryLevel() <= 4){
                        setIcon(R.drawable.battery_3, false);
                    }else if (PrinterConfig.getInstance().getBatteryLevel() <= 5){
                        setIcon(R.drawable.battery_4, false);
                    }
                }
                break;
            case 3:
                setTitle(R.string.M01003_05);
                // The value is shown as read, with a degree Celsius suffix added.
                setDetail(PrinterConfig.getInstance().getTemperature()+" °C");
                break;
            case 4:
                setTitle(R.string.M01003_08);
                // In debug mode the detail also carries the hardware and protocol versions:
                // software v1.2 with hardware 00.7900 and protocol 00.7300 shows
                // V1.2(00.7900+00.7300), every part upper-cased.
                if (ImageUtils.debugMode){
                    setDetail(PrinterConfig.getInstance().getSoftwareVersion().toUpperCase()+"("+PrinterConfig.getInstance().getHardwareVersion().toUpperCase()+"+"+PrinterConfig.getInstance().getProtocolVersion().toUpperCase()+")");
                }else {
                    setDetail(PrinterConfig.getInstance().getSoftwareVersion().toUpperCase());
                }
                break;
            case 5:
                setTitle(R.string.M01003_09);
                // Versions are compared as strings, character by character, after upper-casing:
                // hardware 00.8000 passes because '8' is greater than '7' at the fourth character.
                // The hint is hidden only when the hardware is at least 00.7900 and the protocol
                // at least 00.7300 in this ordering; otherwise it shows.
                if (PrinterConfig.getInstance().getHardwareVersion().toUpperCase().compareTo("00.7900".toUpperCase())>=0
                        && PrinterConfig.getInstance().getProtocolVersion().toUpperCase().compareTo("00.7300".toUpperCase())>=0)
                {
                    setHintVisible(false);
                } else {
                        setHintVisible(true);
                    }

                // The arrow is shown on this row whichever hint branch ran.
                showArrow();
                break;
            default:break;
        }
    }

    @Override
    public int getItemCount() {
        // Must match the cases in bindItem; a position past 5 would reach the default case and set
        // nothing.
        return 6;
    }
}
