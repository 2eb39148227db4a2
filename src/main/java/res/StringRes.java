package res;

import com.feelmatic.trial.R;

public abstract class StringRes {
    public static final int transfer_notification_title = R.string.transfer_notification_title;
    public static final int transfer_notification_text = R.string.transfer_notification_text;
    public static final int transfer_type_upload = R.string.transfer_type_upload;
    public static final int transfer_type_download = R.string.transfer_type_download;
    public static final int transfer_state_idle = R.string.transfer_state_idle;
    public static final int transfer_state_running = R.string.transfer_state_running;
    public static final int transfer_state_processing = R.string.transfer_state_processing;
    public static final int transfer_state_running_other = R.string.transfer_state_running_other;
    public static final int transfer_state_paused = R.string.transfer_state_paused;
    public static final int transfer_state_paused_message = R.string.transfer_state_paused_message;
    public static final int transfer_state_paused_connection = R.string.transfer_state_paused_connection;
    public static final int transfer_state_paused_unauthorized = R.string.transfer_state_paused_unauthorized;
    public static final int transfer_state_paused_user = R.string.transfer_state_paused_user;
    public static final int transfer_state_paused_server = R.string.transfer_state_paused_server;
    public static final int transfer_state_paused_other = R.string.transfer_state_paused_other;
    public static final int transfer_state_finished = R.string.transfer_state_finished;
    public static final int transfer_error_unexpected = R.string.transfer_error_unexpected;
    public static final int transfer_error_server = R.string.transfer_error_server;
    public static final int transfer_error_reset_args = R.string.transfer_error_reset_args;
    public static final int transfer_error_file = R.string.transfer_error_file;
    public static final int transfer_error_code = R.string.transfer_error_code;
}
