package com.telvinix.purchase;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f0700a5;
    }

    public static final class string {
        private string() {}

        public static final int samsung_dlg_msg_payment_cancelled = 0x7f0d00a0;
        public static final int samsung_dlg_msg_payment_success = 0x7f0d00a1;
        public static final int samsung_dlg_title_payment_cancelled = 0x7f0d00a2;
        public static final int samsung_dlg_title_payment_error = 0x7f0d00a3;
        public static final int samsung_dlg_title_payment_success = 0x7f0d00a4;
        public static final int samsung_dlg_title_samsungaccount_authentication = 0x7f0d00a5;
        public static final int samsung_in_app_purchase = 0x7f0d00a6;
        public static final int samsung_invalid_iap_package = 0x7f0d00a7;
        public static final int samsung_msg_authentication_has_been_cancelled = 0x7f0d00a8;
        public static final int samsung_msg_failed_to_initialize_iap = 0x7f0d00a9;
        public static final int samsung_msg_failed_to_load_list_of_product = 0x7f0d00aa;
        public static final int samsung_msg_failed_to_load_list_of_purchase = 0x7f0d00ab;
        public static final int samsung_msg_iap_is_not_installed = 0x7f0d00ac;
        public static final int samsung_msg_iap_service_bind_failed = 0x7f0d00ad;
        public static final int samsung_msg_iap_upgrade_is_requred = 0x7f0d00ae;
        public static final int samsung_msg_invalid_purchase = 0x7f0d00af;
        public static final int samsung_msg_payment_was_not_processed_successfully = 0x7f0d00b0;
        public static final int samsung_purchase_is_not_bought = 0x7f0d00b1;
        public static final int samsung_waiting_ing = 0x7f0d00b2;

        public static final int tstore_dialog_cancel = 0x7f0d00b8;
        public static final int tstore_dialog_ok = 0x7f0d00b9;
        public static final int tstore_error = 0x7f0d00ba;
        public static final int tstore_success = 0x7f0d00bb;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0e0006;

        public static final int AppTheme = 0x7f0e0007;
    }
}
