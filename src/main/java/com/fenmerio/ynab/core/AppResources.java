/*
 * Re-exports Android resource ids from this package's generated R class as static int fields,
 * grouped into nested holder classes that follow R's own grouping by resource type: color,
 * drawable, id, layout and string. Code elsewhere refers to resources through these holders;
 * UnsyncedNotifier, for example, takes its notification icon from DrawableRes.logo_notification.
 * Each field is read from R when its holder class is initialized and keeps that value for the life
 * of the process.
 */
package com.fenmerio.ynab.core;

/**
 * Only a namespace for the nested holders; it declares no fields or methods of its own.
 */
public final class AppResources {

    /**
     * Color resource ids. The int here is an id, not an ARGB value, so it must go through
     * Resources (for example getColor, as AmountStyler does) before it can be used as a color.
     */
    public static final class ColorRes {
        public static final int sync_status_text_green = R.color.sync_status_text_green;
        public static final int sync_status_text_red = R.color.sync_status_text_red;
    }

    /**
     * Drawable ids; logo_notification is passed to NotificationCompat.Builder.setSmallIcon by
     * UnsyncedNotifier.
     */
    public static final class DrawableRes {
        public static final int logo_notification = R.drawable.logo_notification;
    }

    /**
     * View ids, looked up with findViewById on an inflated layout. Renaming or removing the id in
     * XML removes the R field, so the matching line here then fails to compile.
     */
    public static final class IdRes {
        public static final int button_allow = R.id.button_allow;
        public static final int button_deny = R.id.button_deny;
        public static final int message = R.id.message;
    }

    /**
     * Layout ids, for setContentView or a LayoutInflater.
     */
    public static final class LayoutRes {
        public static final int activity_fake_auth = R.layout.activity_fake_auth;
    }

    /**
     * String ids; pass them to Context.getString or Resources.getString to get the text. A string
     * added to the resources is not exposed here until a field is added by hand.
     */
    public static final class StringRes {
        public static final int app_name = R.string.app_name;
        public static final int cloud_diff_sync_broken_chain_error_msg = R.string.cloud_diff_sync_broken_chain_error_msg;
        public static final int cloud_diff_sync_dropbox_error = R.string.cloud_diff_sync_dropbox_error;
        public static final int cloud_diff_sync_dropbox_io_exception = R.string.cloud_diff_sync_dropbox_io_exception;
        /**
         * The cloud_diff_sync group has separate ids for server exceptions 401, 403 and 404 plus a
         * general one. The woops group further down has only 404 and general variants.
         */
        public static final int cloud_diff_sync_dropbox_server_exception_401 = R.string.cloud_diff_sync_dropbox_server_exception_401;
        public static final int cloud_diff_sync_dropbox_server_exception_403 = R.string.cloud_diff_sync_dropbox_server_exception_403;
        public static final int cloud_diff_sync_dropbox_server_exception_404 = R.string.cloud_diff_sync_dropbox_server_exception_404;
        public static final int cloud_diff_sync_dropbox_server_exception_gen = R.string.cloud_diff_sync_dropbox_server_exception_gen;
        public static final int cloud_diff_sync_dropbox_storage_full = R.string.cloud_diff_sync_dropbox_storage_full;
        public static final int cloud_diff_sync_dropbox_unlinked_exception = R.string.cloud_diff_sync_dropbox_unlinked_exception;
        public static final int cloud_diff_sync_email_support = R.string.cloud_diff_sync_email_support;
        public static final int cloud_diff_sync_email_support_creating = R.string.cloud_diff_sync_email_support_creating;
        public static final int cloud_diff_sync_error = R.string.cloud_diff_sync_error;
        public static final int cloud_diff_sync_last_sync = R.string.cloud_diff_sync_last_sync;
        public static final int cloud_diff_sync_notification_content = R.string.cloud_diff_sync_notification_content;
        public static final int cloud_diff_sync_notification_ticker = R.string.cloud_diff_sync_notification_ticker;
        public static final int cloud_diff_sync_notification_title = R.string.cloud_diff_sync_notification_title;
        public static final int cloud_diff_sync_sync_failure = R.string.cloud_diff_sync_sync_failure;
        public static final int cloud_diff_sync_sync_in_progress = R.string.cloud_diff_sync_sync_in_progress;
        public static final int cloud_diff_sync_sync_success = R.string.cloud_diff_sync_sync_success;
        public static final int cloud_diff_sync_sync_success_w_skipped_diffs = R.string.cloud_diff_sync_sync_success_w_skipped_diffs;
        public static final int dropbox_auth_failure = R.string.dropbox_auth_failure;
        public static final int dropbox_auth_success = R.string.dropbox_auth_success;
        /**
         * Like every other field, these hold resource ids; the text they refer to lives in the
         * string resources, not in this class.
         */
        public static final int dropbox_key = R.string.dropbox_key;
        public static final int dropbox_login = R.string.dropbox_login;
        public static final int dropbox_logout = R.string.dropbox_logout;
        public static final int dropbox_secret = R.string.dropbox_secret;
        public static final int help_uri = R.string.help_uri;
        public static final int transfer_to_self = R.string.transfer_to_self;
        public static final int woops_cant_save_debug_info = R.string.woops_cant_save_debug_info;
        public static final int woops_contact_support = R.string.woops_contact_support;
        public static final int woops_dropbox_error = R.string.woops_dropbox_error;
        public static final int woops_dropbox_full = R.string.woops_dropbox_full;
        public static final int woops_dropbox_io_exception = R.string.woops_dropbox_io_exception;
        public static final int woops_dropbox_server_exception_404 = R.string.woops_dropbox_server_exception_404;
        public static final int woops_dropbox_server_exception_general = R.string.woops_dropbox_server_exception_general;
        public static final int woops_dropbox_unlinked_exception = R.string.woops_dropbox_unlinked_exception;
        /**
         * Three email-body ids that differ only by suffix: plain, with stack, and with stack and
         * log.
         */
        public static final int woops_email_contents = R.string.woops_email_contents;
        public static final int woops_email_contents_with_stack = R.string.woops_email_contents_with_stack;
        public static final int woops_email_contents_with_stack_and_log = R.string.woops_email_contents_with_stack_and_log;
        public static final int woops_email_dialog_title = R.string.woops_email_dialog_title;
        public static final int woops_email_subject = R.string.woops_email_subject;
        public static final int woops_error_downloading_budgets = R.string.woops_error_downloading_budgets;
        public static final int woops_error_generic = R.string.woops_error_generic;
        public static final int woops_no_budgets = R.string.woops_no_budgets;
        public static final int woops_title = R.string.woops_title;
        public static final int woops_try_again = R.string.woops_try_again;
    }
}
