/*
 * Shows two reading options and writes each change straight to the ReadSetting singleton: a
 * checkbox for using the volume keys and a radio group for the screen-off time, which only takes
 * the values 0, 1 and 5. Each control is set from the stored value before its listener is
 * attached, so restoring the saved state never writes it back.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.zalratec.R;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.SystemBarTintManager;

public class ReadSettingActivity extends Activity {

  private CheckBox mCheckBoxUseVolumnKey = null;
  private RadioGroup mRadioGroupSleepTime = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_read_settting);
    SystemBarTintManager.useSystemBar(this, R.color.orange);

    mCheckBoxUseVolumnKey = (CheckBox) findViewById(R.id.checkbox_use_volume_key);
    mRadioGroupSleepTime = (RadioGroup) findViewById(R.id.radio_group_reader_sleep_time);

    // Set before the listener is attached, so this setChecked call does not trigger
    // setUseVolumeKeys.
    mCheckBoxUseVolumnKey.setChecked(ReadSetting.getInstance().isUseVolumeKeys());
    mCheckBoxUseVolumnKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ReadSetting.getInstance().setUseVolumeKeys(isChecked);
      }
    });

    // A stored value other than 0, 1 or 5 leaves no radio button checked.
    switch (ReadSetting.getInstance().getScreenOffTime()) {
      case 0:
        mRadioGroupSleepTime.check(R.id.reader_sleep_no);
        break;
      case 1:
        mRadioGroupSleepTime.check(R.id.reader_sleep_1);
        break;
      case 5:
        mRadioGroupSleepTime.check(R.id.reader_sleep_5);
        break;
      default:
        break;
    }

    mRadioGroupSleepTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unknown ids fall through to default and leave the stored time unchanged.
        switch (checkedId) {
          case R.id.reader_sleep_no:
            ReadSetting.getInstance().setScreenOffTime(0);
            break;
          case R.id.reader_sleep_1:
            ReadSetting.getInstance().setScreenOffTime(1);
            break;
          case R.id.reader_sleep_5:
            ReadSetting.getInstance().setScreenOffTime(5);
            break;
          default:
            break;
        }
      }
    });
  }
}
