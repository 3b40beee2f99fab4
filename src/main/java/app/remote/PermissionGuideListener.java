package app.remote;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

/**
 * Fills the remote-control guide with the steps of the brand picked in the spinner. Positions
 * follow the spinner's list: 0 Xiaomi/Redmi, 1 Honor, 2 vivo/oppo, 3 other. Each step is a line of
 * text and its picture, with a red box around the place to tap.
 */
public final class PermissionGuideListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final LinearLayout container;

    public PermissionGuideListener(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String[] steps;
        int[] pictures;
        switch (position) {
            case 0:
                steps = new String[]{"打开「设置」→「更多设置」→「无障碍」，点击「已下载的应用」",
                        "选择「遥应」，打开开关并确认"};
                pictures = new int[]{R.drawable.guide_xiaomi_1, R.drawable.guide_xiaomi_2};
                break;
            case 1:
                steps = new String[]{"打开「设置」→「辅助功能」→「无障碍」",
                        "在「已安装的服务」中选择「遥应」，打开开关并确认"};
                pictures = new int[]{R.drawable.guide_honor_1, R.drawable.guide_honor_2};
                break;
            case 2:
                steps = new String[]{"打开「设置」→「快捷与辅助」或「其他设置」→「无障碍」",
                        "在「已下载的服务」中选择「遥应」，打开开关并确认"};
                pictures = new int[]{R.drawable.guide_vivo_1, R.drawable.guide_vivo_2};
                break;
            default:
                steps = new String[]{"打开「设置」→「无障碍」（或「辅助功能」）",
                        "在「已安装的服务」中选择「遥应」，打开开关并确认"};
                pictures = new int[]{R.drawable.guide_other_1, R.drawable.guide_other_2};
        }
        container.removeAllViews();
        for (int index = 0; index < steps.length; index++) {
            TextView stepText = UiHelper.createTextView(activity, (index + 1) + ". " + steps[index], 15,
                    -14536633);
            stepText.setPadding(0, UiHelper.dpToPx(activity, 16), 0, UiHelper.dpToPx(activity, 8));
            container.addView(stepText);
            // The box marks the row to tap: a band across the middle of the 180 x 320 picture.
            container.addView(new FrameOverlayView(activity, pictures[index],
                            new int[][]{{12, index == 0 ? 112 : 148, 168, index == 0 ? 152 : 188}}, steps[index]),
                    new LinearLayout.LayoutParams(-1, UiHelper.dpToPx(activity, 320)));
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
