package com.telvinix.purchase;

/** An entity class that holds the resource IDs used by the purchase library. */
public final class R {
   
	public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }	
	
	public static final class string {
        public static final int tstore_error=0x7f05006d;
        public static final int tstore_success=0x7f05006c;
        public static final int samsung_dlg_msg_payment_cancelled = 0x7f05007e;
        public static final int samsung_dlg_msg_payment_success = 0x7f050078;
        public static final int samsung_dlg_title_payment_cancelled = 0x7f05007d;
        public static final int samsung_dlg_title_payment_error = 0x7f050077;
        public static final int samsung_dlg_title_payment_success = 0x7f050079;
        public static final int samsung_dlg_title_samsungaccount_authentication = 0x7f050080;
        public static final int samsung_in_app_purchase = 0x7f050070;
        public static final int samsung_invalid_iap_package = 0x7f05007b;
        public static final int samsung_msg_authentication_has_been_cancelled = 0x7f05007f;
        public static final int samsung_msg_failed_to_initialize_iap = 0x7f050074;
        public static final int samsung_msg_failed_to_load_list_of_product = 0x7f050075;
        public static final int samsung_msg_failed_to_load_list_of_purchase = 0x7f050076;
        public static final int samsung_msg_iap_is_not_installed = 0x7f050071;
        public static final int samsung_msg_iap_service_bind_failed = 0x7f050081;
        public static final int samsung_msg_iap_upgrade_is_requred = 0x7f050073;
        public static final int samsung_msg_invalid_purchase = 0x7f05007a;
        public static final int samsung_msg_payment_was_not_processed_successfully = 0x7f05007c;
        public static final int samsung_purchase_is_not_bought = 0x7f050082;
        public static final int samsung_waiting_ing = 0x7f050072;
        public static final int tstore_dialog_cancel = 0x7f05006f;
        public static final int tstore_dialog_ok = 0x7f05006e;
    }	
	
	public static final class drawable {
		public static final int ic_launcher = 0x7f020051;		
	}    
}
