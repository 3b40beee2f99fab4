package app.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One reusable dialog for a request that waits on the other side. While pending it shows a
 * spinner and a cancel button that runs onCancel (ActionClickListener mode 2, or the back key
 * through JsDialogCancelListener mode 1). showMessage and showResult turn it into a plain notice.
 */
public final class RequestProgressDialog {
    public final Activity activity;
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public TextView messageView;
    public Button actionButton;
    public boolean pending;
    public Runnable onCancel;

    public RequestProgressDialog(Activity activity) {
        this.activity = activity;
    }

    public final void show(String message, Runnable onCancel) {
        open(message, onCancel);
    }

    public final void showMessage(String message, Runnable onCancel) {
        open(message, onCancel);
    }

    public final void showMessage(String message) {
        open(message, null);
    }

    public final void showResult(String message) {
        open(message, null);
    }

    public final void dismiss() {
        pending = false;
        onCancel = null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * A non-null onCancel makes the dialog pending; the same dialog is updated in place when it
     * is already showing.
     */
    public final void open(String message, Runnable onCancel) {
        this.pending = onCancel != null;
        this.onCancel = onCancel;
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        if (dialog == null) {
            LinearLayout content = UiHelper.createColumn(activity, 22);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            progressBar = new ProgressBar(activity);
            content.addView(progressBar);
            messageView = UiHelper.createTextView(activity, "", 16, -14536633);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(0, UiHelper.dpToPx(activity, 14), 0, UiHelper.dpToPx(activity, 18));
            content.addView(messageView, new LinearLayout.LayoutParams(-1, -2));
            actionButton = UiHelper.createButton(activity, "", false);
            actionButton.setOnClickListener(new ActionClickListener(this, 2));
            content.addView(actionButton, new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(activity, 48)));
            dialog = new DialogBuilder(activity).setView(content)
                    .setOnCancelListener(new JsDialogCancelListener(this, 1)).create();
        }
        progressBar.setVisibility(pending ? View.VISIBLE : View.GONE);
        messageView.setText(message);
        actionButton.setText(pending ? "取消" : "知道了");
        if (!dialog.isShowing())
            dialog.show();
    }
}
