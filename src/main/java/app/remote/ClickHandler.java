package app.remote;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.daldalia.airmirror.MainActivity;

import org.json.JSONObject;

/**
 * Main-screen taps by mode: 0 fills the access-code field from a history row, 1 connects to a
 * tapped device row, 2 shows or hides the login password.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object value;

    public ClickHandler(ImageView toggle, EditText passwordField) {
        this.mode = 2;
        this.target = toggle;
        this.value = passwordField;
    }

    public ClickHandler(EditText input, String code, int mode) {
        this.mode = mode;
        this.target = input;
        this.value = code;
    }

    public ClickHandler(MainActivity activity, JSONObject device, int mode) {
        this.mode = mode;
        this.target = activity;
        this.value = device;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                EditText input = (EditText) target;
                String code = (String) value;
                input.setText(code);
                input.setSelection(code.length());
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                JSONObject device = (JSONObject) value;
                // Offline rows and this device's own row are not connectable, and a running
                // connect is not started twice.
                if (activity.connecting || !device.optBoolean("online") || activity.isSelfDevice(device)
                        || !activity.ensureNetwork())
                    return;
                activity.connecting = true;
                activity.pendingDevice = device;
                activity.getDialogHelper().show("等待对方同意中", new MainActivityTask(activity, 3));
                activity.startDeviceConnect(device, activity.connectSeq, "");
                return;
            }
            default: {
                ImageView toggle = (ImageView) target;
                EditText field = (EditText) value;
                boolean hidden = (field.getInputType() & InputType.TYPE_MASK_VARIATION)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                field.setInputType(InputType.TYPE_CLASS_TEXT | (hidden
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Changing the input type moves the cursor to the start; it is put back at the end.
                field.setSelection(field.length());
                toggle.setContentDescription(hidden ? "隐藏密码" : "显示密码");
            }
        }
    }
}
