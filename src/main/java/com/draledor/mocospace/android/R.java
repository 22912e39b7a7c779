package com.draledor.mocospace.android;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int textBackgroundColor=0x7f010002;
        public static final int textBorderColor=0x7f010003;
        public static final int textFontColor=0x7f010001;
    }
    public static final class color {
        public static final int NotificationText=0x7f080011;
        public static final int ReturnMessageBackground=0x7f080014;
        public static final int ReturnMessageShadow=0x7f080013;
        public static final int black=0x7f080004;
        public static final int blue=0x7f080001;
        public static final int chat_bg=0x7f080010;
        public static final int chat_pm_bg=0x7f08000f;
        public static final int enabled_yellow=0x7f080006;
        public static final int gray_bg=0x7f080007;
        public static final int green=0x7f080002;
        public static final int light_gray=0x7f08000e;
        public static final int red=0x7f080000;
        public static final int screen_background_black=0x7f080008;
        public static final int solid_blue=0x7f08000b;
        public static final int solid_green=0x7f08000c;
        public static final int solid_red=0x7f08000a;
        public static final int solid_yellow=0x7f08000d;
        public static final int tab_button_color=0x7f080015;
        public static final int translucent_background=0x7f080009;
        public static final int white=0x7f080005;
        public static final int widget_online_count=0x7f080012;
        public static final int yellow=0x7f080003;
    }
    public static final class anim {
        public static final int smooth_appear=0x7f040000;
        public static final int smooth_disappear=0x7f040001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int cust_icon=0x7f020001;
        public static final int ic_menu_home=0x7f020002;
        public static final int lt_arrow_active=0x7f020003;
        public static final int lt_arrow_click=0x7f020004;
        public static final int lt_arrow_disabled=0x7f020005;
        public static final int m=0x7f020006;
        public static final int m_button_style=0x7f020007;
        public static final int m_click=0x7f020008;
        public static final int m_on=0x7f020009;
        public static final int m_status_icon=0x7f02000a;
        public static final int navbar=0x7f02000b;
        public static final int no_photo=0x7f02000c;
        public static final int orangebg=0x7f02000d;
        public static final int profile_pic_background=0x7f02000e;
        public static final int rt_arrow_active=0x7f02000f;
        public static final int rt_arrow_click=0x7f020010;
        public static final int rt_arrow_disabled=0x7f020011;
        public static final int splash=0x7f020012;
        public static final int web_back_button_image=0x7f020013;
        public static final int web_forward_button_image=0x7f020014;
        public static final int widget_bg=0x7f020015;
        public static final int widget_bg2=0x7f020016;
        public static final int yellowbg=0x7f020017;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f09002d;
        public static final int MainWebView=0x7f090007;
        public static final int Progress=0x7f09000a;
        public static final int ProgressContainer=0x7f090008;
        public static final int ProgressText=0x7f090009;
        public static final int RelativeLayout01=0x7f09002e;
        public static final int RootLayout=0x7f090000;
        public static final int WebViewContainer=0x7f090006;
        public static final int adWhirlAd=0x7f090001;
        public static final int admarvel_ad=0x7f090002;
        public static final int buddyRequestOfflineMessageId=0x7f090028;
        public static final int launch_moco_button=0x7f09000e;
        public static final int notificationIcon=0x7f090029;
        public static final int notificationProgressBar=0x7f09002b;
        public static final int notificationTitle=0x7f09002a;
        public static final int onlineUserAboutInfo=0x7f090026;
        public static final int onlineUserIMStatus=0x7f090025;
        public static final int onlineUserId=0x7f090027;
        public static final int onlineUserInfo=0x7f090024;
        public static final int onlineUserName=0x7f090023;
        public static final int online_friends_widget_back_button=0x7f090011;
        public static final int online_friends_widget_counts=0x7f09000d;
        public static final int online_friends_widget_find_friends_button=0x7f090021;
        public static final int online_friends_widget_forward_button=0x7f09001e;
        public static final int online_friends_widget_friend1=0x7f090012;
        public static final int online_friends_widget_friend2=0x7f090015;
        public static final int online_friends_widget_friend3=0x7f090018;
        public static final int online_friends_widget_friend4=0x7f09001b;
        public static final int online_friends_widget_friends_count=0x7f09000f;
        public static final int online_friends_widget_image1=0x7f090013;
        public static final int online_friends_widget_image2=0x7f090016;
        public static final int online_friends_widget_image3=0x7f090019;
        public static final int online_friends_widget_image4=0x7f09001c;
        public static final int online_friends_widget_login_button=0x7f090020;
        public static final int online_friends_widget_text1=0x7f090014;
        public static final int online_friends_widget_text2=0x7f090017;
        public static final int online_friends_widget_text3=0x7f09001a;
        public static final int online_friends_widget_text4=0x7f09001d;
        public static final int online_friends_widget_users_count=0x7f090010;
        public static final int online_loading_message=0x7f09001f;
        public static final int remoteImage=0x7f090022;
        public static final int return_text=0x7f090005;
        public static final int splashImage=0x7f09000b;
        public static final int system_msg_dialog_msg=0x7f09002c;
        public static final int webView=0x7f09002f;
        public static final int webview_activity_controls=0x7f090003;
        public static final int webview_close_button=0x7f090004;
        public static final int widget_label=0x7f09000c;
    }
    public static final class layout {
        public static final int admarvel_panel=0x7f030000;
        public static final int main_web_view=0x7f030001;
        public static final int online_friends_widget=0x7f030002;
        public static final int online_friends_widget_loading=0x7f030003;
        public static final int online_friends_widget_login=0x7f030004;
        public static final int online_friends_widget_no_friends=0x7f030005;
        public static final int online_user_row=0x7f030006;
        public static final int photo_upload_notification=0x7f030007;
        public static final int system_msg_dialog=0x7f030008;
        public static final int tapjoy_ads_web_view=0x7f030009;
    }
    public static final class raw {
        public static final int error=0x7f060000;
    }
    public static final class string {
        public static final int CrashDialog_message=0x7f07003e;
        public static final int CrashDialog_title=0x7f07003d;
        public static final int CrashReport_EmailAddress=0x7f07003c;
        public static final int CrashReport_MailBody=0x7f07003b;
        public static final int CrashReport_MailSubject=0x7f07003a;
        public static final int FB_API_Key=0x7f07002a;
        public static final int QuitMessage=0x7f07002b;
        public static final int ReturnMessage=0x7f07002c;
        public static final int allNotificationCheckbox=0x7f070046;
        public static final int allNotificationsPrefKey=0x7f07000d;
        public static final int allNotificationsSummaryOff=0x7f07004c;
        public static final int allNotificationsSummaryOn=0x7f07004b;
        public static final int app_name=0x7f070000;
        public static final int chatIndexUrl=0x7f07001a;
        public static final int chatStartUrl=0x7f070019;
        public static final int common_prop_preferences_name=0x7f070002;
        public static final int contactUrl=0x7f07001d;
        public static final int currentApiLevel=0x7f070004;
        public static final int ecardsUrl=0x7f070022;
        public static final int editProfileUrl=0x7f070017;
        public static final int emoticons=0x7f070005;
        public static final int error_dialog_message=0x7f070041;
        public static final int error_dialog_title=0x7f070040;
        public static final int findFriendsUrl=0x7f070013;
        public static final int findUserUrl=0x7f070014;
        public static final int forgotPasswordUrl=0x7f070028;
        public static final int forgotUsernameUrl=0x7f070029;
        public static final int form_resend_dialog_message=0x7f070060;
        public static final int form_resend_dialog_title=0x7f07005f;
        public static final int forumsUrl=0x7f070024;
        public static final int friends=0x7f07002d;
        public static final int gamesUrl=0x7f070023;
        public static final int googleAnalyticsTrackingCode=0x7f070003;
        public static final int greystripe_app_id=0x7f070006;
        public static final int helpUrl=0x7f07001c;
        public static final int home=0x7f070043;
        public static final int imNotificationCheckbox=0x7f070047;
        public static final int imNotificationsSummaryOff=0x7f07004e;
        public static final int imNotificationsSummaryOn=0x7f07004d;
        public static final int imStartUrl=0x7f07001b;
        public static final int inboxMsgNotificationCheckbox=0x7f070048;
        public static final int inboxMsgsNotificationsSummaryOff=0x7f070050;
        public static final int inboxMsgsNotificationsSummaryOn=0x7f07004f;
        public static final int inmobi_app_id=0x7f070007;
        public static final int jumptap_publisher_id=0x7f070008;
        public static final int jumptap_site_id=0x7f070009;
        public static final int jumptap_spot_id_banner=0x7f07000a;
        public static final int jumptap_spot_id_interstitial=0x7f07000b;
        public static final int loading=0x7f07003f;
        public static final int login=0x7f070030;
        public static final int millenial_interstitial_app_id=0x7f07000c;
        public static final int musicUrl=0x7f070021;
        public static final int myHomeUrl=0x7f070015;
        public static final int no_friends_button=0x7f07005d;
        public static final int no_friends_message=0x7f07005c;
        public static final int not_logged_in=0x7f07005b;
        public static final int notification_alerts_title=0x7f070055;
        public static final int notificationsChimePrefKey=0x7f07000f;
        public static final int notificationsIMEnabledPrefKey=0x7f070010;
        public static final int notificationsMsgEnabledPrefKey=0x7f070011;
        public static final int notificationsTitle=0x7f070045;
        public static final int notificationsVibratePrefKey=0x7f07000e;
        public static final int notify_IM_content=0x7f070039;
        public static final int notify_new_IM=0x7f070035;
        public static final int notify_new_IM_text=0x7f070036;
        public static final int notify_new_inbox_message=0x7f070037;
        public static final int notify_new_inbox_message_text=0x7f070038;
        public static final int notify_photo_upload_complete=0x7f070032;
        public static final int notify_photo_upload_failed=0x7f070034;
        public static final int notify_photo_upload_progress=0x7f070033;
        public static final int notify_photo_upload_started=0x7f070031;
        public static final int offlineMsgUrl=0x7f070012;
        public static final int online=0x7f07002e;
        public static final int online_friends=0x7f07002f;
        public static final int photosUrl=0x7f070026;
        public static final int preferences_name=0x7f070001;
        public static final int privacyPolicyUrl=0x7f07001f;
        public static final int profileImagesUrl=0x7f070018;
        public static final int profileUrl=0x7f070016;
        public static final int safetyTipsUrl=0x7f070020;
        public static final int settings=0x7f070044;
        public static final int song_buffering_message=0x7f070059;
        public static final int soundNotificationCheckbox=0x7f07004a;
        public static final int soundNotificationsSummaryOff=0x7f070054;
        public static final int soundNotificationsSummaryOn=0x7f070053;
        public static final int stop_song_menu_item=0x7f07005a;
        public static final int tosUrl=0x7f07001e;
        public static final int update=0x7f070058;
        public static final int update_available_dialog_default_message=0x7f070057;
        public static final int update_available_dialog_title=0x7f070056;
        public static final int upload_photo_dialog_title=0x7f070042;
        public static final int vibrateNotificationCheckbox=0x7f070049;
        public static final int vibrateNotificationsSummaryOff=0x7f070052;
        public static final int vibrateNotificationsSummaryOn=0x7f070051;
        public static final int videosUrl=0x7f070025;
        public static final int viewPhotoUrl=0x7f070027;
        public static final int widget_connect_error=0x7f07005e;
    }
    public static final class styleable {
        public static final int[] com_admarvel_androidhelloworld={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003};
        public static final int com_admarvel_androidhelloworld_backgroundColor=0;
        public static final int com_admarvel_androidhelloworld_textBackgroundColor=2;
        public static final int com_admarvel_androidhelloworld_textBorderColor=3;
        public static final int com_admarvel_androidhelloworld_textFontColor=1;
    }
    public static final class xml {
        public static final int online_friends_widget_provider=0x7f050000;
        public static final int user_preferences=0x7f050001;
    }
}
