package android.support.a;

public final class R
{
    public static final class id
    {
        public static final int action_container = 2131165239;
        public static final int action_divider = 2131165241;
        public static final int action_image = 2131165242;
        public static final int action_text = 2131165248;
        public static final int actions = 2131165249;
        public static final int async = 2131165264;
        public static final int blocking = 2131165270;
        public static final int chronometer = 2131165314;
        public static final int forever = 2131165411;
        public static final int icon = 2131165426;
        public static final int icon_group = 2131165427;
        public static final int info= 2131165442;
        public static final int italic = 2131165444;
        public static final int line1 = 2131165467;
        public static final int line3 = 2131165468;
        public static final int normal = 2131165496;
        public static final int notification_background = 2131165497;
        public static final int notification_main_column = 2131165498;
        public static final int notification_main_column_container = 2131165499;
        public static final int right_icon = 2131165527;
        public static final int right_side = 2131165529;
        public static final int tag_transition_group = 2131165583;
        public static final int text = 2131165584;
        public static final int text2 = 2131165585;
        public static final int time = 2131165597;
        public static final int title = 2131165599;
    }
    
    public static final class styleable
    {
        public static final int[] FontFamily = new int[] { 2130837680, 2130837681, 2130837682, 2130837683, 2130837684, 2130837685 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 2130837678, 2130837686, 2130837687 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
