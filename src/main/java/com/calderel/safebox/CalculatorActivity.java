/*
 * Keypad screen that guards the app with a four-digit code. onCreate starts the ads SDK, wires the
 * keys and asks for storage access. Only once access is granted does initMe migrate the old hidden
 * folder and load the stored code, choosing mode 1 (choose a code) or mode 3 (verify). onClick
 * fills four slots one digit at a time; the fourth digit triggers storing, reset or checking,
 * after which a delayed task empties the slots. putPassword keeps the code both in UserInfo and as
 * a directory name, and getPassword reads the directory as a fallback.
 */
package com.calderel.safebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.calderel.util.CommonUtil;
import com.calderel.util.MLog;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;

public class CalculatorActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CalculatorActivity";

    /**
     * The saved code; null until initMe runs, and set from the entry itself in mode 1.
     */
    private String mPassword;
    /**
     * One digit per slot, as a string; null or "" both mean empty, as TextUtils.isEmpty checks.
     */
    private String mPasswordPos1;
    private String mPasswordPos2;
    private String mPasswordPos3;
    private String mPasswordPos4;
    private ImageView mImagePos1;
    private ImageView mImagePos2;
    private ImageView mImagePos3;
    private ImageView mImagePos4;
    private TextView mForgetPasswordText;
    /**
     * Wrong entries in mode 3 since onCreate; from the second one on, the forgot-code link is
     * shown.
     */
    private int mPasswordErrorCount = 0;
    private Context mContext;

    private AlertDialog mPermissionDialog = null;

    private UserInfo mUserInfo;

    /** 当前输密码步骤 */
    private int mCurrentMode = 0;
    /**
     * Step init->first input password->input password again->verify password->check is ok then
     * goto main page
     */
    private TextView tv_setPassword_guide;
    public static final int PERMISSION_STORAGE_REQUEST_CODE = 535785;
    /**
     * Created during construction on the main thread, so the slot-clearing task posted to it runs
     * there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // The init listener is empty, so nothing waits for the ads SDK before the keypad is wired.
        MainApplication.getInstance().requestAdmobPageAd();

        // Verify mode is the default until initMe has read the stored code.
        mCurrentMode = 3;
        mContext = this;
        tv_setPassword_guide = findViewById(R.id.tv_set_password_guide);
        tv_setPassword_guide.setText("");
        mImagePos1 = findViewById(R.id.password_pos1);
        mImagePos2 = findViewById(R.id.password_pos2);
        mImagePos3 = findViewById(R.id.password_pos3);
        mImagePos4 = findViewById(R.id.password_pos4);
        mImagePos1.setImageResource(R.drawable.password_blank);
        mImagePos2.setImageResource(R.drawable.password_blank);
        mImagePos3.setImageResource(R.drawable.password_blank);
        mImagePos4.setImageResource(R.drawable.password_blank);

        // 7 8 9
        // 4 5 6
        // 1 2 3 - 0
        findViewById(R.id.btn_seven).setOnClickListener(this);
        findViewById(R.id.btn_eight).setOnClickListener(this);
        findViewById(R.id.btn_nine).setOnClickListener(this);
        findViewById(R.id.btn_four).setOnClickListener(this);
        findViewById(R.id.btn_five).setOnClickListener(this);
        findViewById(R.id.btn_six).setOnClickListener(this);
        findViewById(R.id.btn_one).setOnClickListener(this);
        findViewById(R.id.btn_two).setOnClickListener(this);
        findViewById(R.id.btn_three).setOnClickListener(this);
        findViewById(R.id.btn_zero).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        mPasswordErrorCount = 0;

        mForgetPasswordText = findViewById(R.id.forget_password_text);
        mForgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mForgetPasswordText.getPaint().setAntiAlias(true);

        // Hidden until two wrong entries in mode 3.
        mForgetPasswordText.setVisibility(View.GONE);
        mForgetPasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalculatorActivity.this, ForgetPasswordActivity.class);
                mContext.startActivity(intent);
            }
        });

        // Must exist before checkAndRequestPermissions, because on API 29+ that call reaches
        // getPassword right away.
        mUserInfo = new UserInfo(this);

        // On API 29 and above, or with both permissions already granted, initMe runs synchronously
        // here; otherwise it waits for the permission result.
        checkAndRequestPermissions();
    }

    private void initMe() {
        // Runs on every start, before the code is read; once the old folder is gone it returns
        // early.
        getOldVersionPhotoVideo();

        mPassword = getPassword(); 
        // E.g. a stored "1234" gives mode 3 and a blank guide; nothing stored gives mode 1 and the
        // first setup prompt.
        if (mPassword != null && !TextUtils.isEmpty(mPassword)) {
            mCurrentMode = 3;
            tv_setPassword_guide.setText("");
        } else {
            mCurrentMode = 1;
            tv_setPassword_guide.setText(R.string.set_password_guide_1);
        }

        Intent intent = getIntent();
        // A "reset_password" extra of true forces setup mode even when a code is stored.
        boolean resetPassword = intent.getBooleanExtra("reset_password", false);
        if (resetPassword) {
            mCurrentMode = 1;
            tv_setPassword_guide.setText(R.string.set_password_guide_1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps an open dialog from outliving the activity it belongs to.
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        String click;
        switch (v.getId()) {
            case R.id.btn_one:
                click = "1";
                break;
            case R.id.btn_two:
                click = "2";
                break;
            case R.id.btn_three:
                click = "3";
                break;
            case R.id.btn_four:
                click = "4";
                break;
            case R.id.btn_five:
                click = "5";
                break;
            case R.id.btn_six:
                click = "6";
                break;
            case R.id.btn_seven:
                click = "7";
                break;
            case R.id.btn_eight:
                click = "8";
                break;
            case R.id.btn_nine:
                click = "9";
                break;
            case R.id.btn_zero:
                click = "0";
                break;
            // Clears the last filled slot, checking slot 4 down to slot 1, and returns before the
            // digit logic so nothing is added; with all slots empty it does nothing.
            case R.id.btn_delete:
                if (!TextUtils.isEmpty(mPasswordPos4)) {
                    mPasswordPos4 = "";
                    mImagePos4.setImageResource(R.drawable.password_blank);
                } else if (!TextUtils.isEmpty(mPasswordPos3)) {
                    mPasswordPos3 = "";
                    mImagePos3.setImageResource(R.drawable.password_blank);
                } else if (!TextUtils.isEmpty(mPasswordPos2)) {
                    mPasswordPos2 = "";
                    mImagePos2.setImageResource(R.drawable.password_blank);
                } else if (!TextUtils.isEmpty(mPasswordPos1)) {
                    mPasswordPos1 = "";
                    mImagePos1.setImageResource(R.drawable.password_blank);
                }
                return;

            default:
                click = "";
                break;
        }

        // Each digit goes into the first empty slot. While all four are full and the delayed reset
        // has not yet run, no branch matches and taps are ignored.
        if (TextUtils.isEmpty(mPasswordPos1)) {
            mPasswordPos1 = click;
            mImagePos1.setImageResource(R.drawable.password_point);
        } else if (TextUtils.isEmpty(mPasswordPos2)) {
            mPasswordPos2 = click;
            mImagePos2.setImageResource(R.drawable.password_point);
        } else if (TextUtils.isEmpty(mPasswordPos3)) {
            mPasswordPos3 = click;
            mImagePos3.setImageResource(R.drawable.password_point);
        } else if (TextUtils.isEmpty(mPasswordPos4)) {
            mPasswordPos4 = click;
            mImagePos4.setImageResource(R.drawable.password_point);

            // Mode 1: the first full entry is saved as the code at once, the guide shows it for
            // confirmation, and the mode moves to 2.
            if (mCurrentMode == 1) {
                mCurrentMode = 2;
                mPassword = mPasswordPos1 + mPasswordPos2 + mPasswordPos3 + mPasswordPos4;
                putPassword(mPassword);
                tv_setPassword_guide.setText(getString(R.string.set_password_guide_2, mPassword, mPassword));
            } else {
                // E.g. slots "1","2","3","4" give "1234", which opens MainActivity if it equals
                // mPassword, ignoring case.
                String checker = mPasswordPos1 + mPasswordPos2 + mPasswordPos3 + mPasswordPos4;
                // A default code entered in any mode but 1 wipes the saved code and returns to
                // setup.
                if (Constants.isDefaultPassword(checker)) {
                    mCurrentMode = 1;
                    tv_setPassword_guide.setText(R.string.set_password_guide_1);
                    mForgetPasswordText.setVisibility(View.GONE);
                    putPassword("");
                } else if (mPassword.equalsIgnoreCase(checker)) {
                    openMainActivity();
                } else if (mCurrentMode == 3) {
                    // Only mode 3 counts misses; in mode 2 a wrong confirmation just clears the
                    // slots and the mode stays 2.
                    tv_setPassword_guide.setText(R.string.set_password_error);
                    mPasswordErrorCount++;
                    if (mPasswordErrorCount >= 2) {
                        mForgetPasswordText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Every full entry, including a successful one, ends here: after 111 ms the slots and
            // dots are cleared, so the fourth dot shows briefly and the next entry starts empty.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPasswordPos1 = "";
                    mPasswordPos2 = "";
                    mPasswordPos3 = "";
                    mPasswordPos4 = "";
                    mImagePos1.setImageResource(R.drawable.password_blank);
                    mImagePos2.setImageResource(R.drawable.password_blank);
                    mImagePos3.setImageResource(R.drawable.password_blank);
                    mImagePos4.setImageResource(R.drawable.password_blank);

                }
            }, 111);
        }

    }

    private void openMainActivity() {
        // This activity is not finished, so Back returns to the keypad.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private String getPassword() {
        // UserInfo is read first; the directory fallback runs only when it holds nothing.
        String password = mUserInfo.getPassword();
        if (password != null && !TextUtils.isEmpty(password)) {
            return password;
        }
        File password_parent_directory = new File(FolderInfo.PasswordParentDirectory(getApplicationContext()));
        if (!password_parent_directory.exists()) {
            return null;
        }
        // Returns the name of the first subdirectory in listFiles order; listFiles gives null on
        // an I/O error, which falls through to null.
        File[] password_directory = password_parent_directory.listFiles();
        if (password_directory != null) {
            for (int i = 0; i < password_directory.length; i++) {
                if (password_directory[i].isDirectory()) {
                    return password_directory[i].getName();
                }
            }
        }
        return null;
    }

    private void putPassword(String password) {
        // The code is written twice: to UserInfo, and as the name of the single subdirectory under
        // the password parent directory.
        mUserInfo.putPassword(password);
        File file = new File(FolderInfo.PasswordParentDirectory(getApplicationContext()));
        // The whole tree is deleted first so any older code directory disappears; the parent is
        // then recreated empty.
        CommonUtil.deleteDirWithFile(file);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Plain concatenation, e.g. parent + "1234"; with "" it names the parent itself, which
        // already exists, so no code directory remains and getPassword's fallback finds none.
        String key = FolderInfo.PasswordParentDirectory(getApplicationContext()) + password;
        file = new File(key);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void checkAndRequestPermissions() {
        // From API 29 (Q) on, no storage permission is requested and initMe runs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
             permissionGranted();
        } else {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)) {
                permissionGranted();
            } else {
                // The answer arrives in onRequestPermissionsResult under
                // PERMISSION_STORAGE_REQUEST_CODE.
                ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, PERMISSION_STORAGE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_STORAGE_REQUEST_CODE:
                // Only the first result, for READ_EXTERNAL_STORAGE, is checked; a denial opens the
                // settings dialog instead of loading the code.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted();
                } else {
                    showPermissionSettingDialog();
                }
                break;

            default:
                break;
        }
    }

    private void permissionGranted() {
        initMe();
    }

    // Moves the photo folder of older versions from external storage into the data storage dir.
    private void getOldVersionPhotoVideo() {
        // When external storage is not mounted, the old path falls back to a fixed primary-storage
        // path.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        String oldPath;
        String path;

        if (sdCardExist) {
            oldPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zzGhvdG9oaWRlCg/";
        } else {
            oldPath = "/storage/emulated/0/.zzGhvdG9oaWRlCg/";
        }

        // getDataStorageDir's result is concatenated directly, so the folder keeps its name under
        // the new root.
        path = FolderInfo.getDataStorageDir(mContext) + ".zzGhvdG9oaWRlCg/";
        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            MLog.d("Photo old version folders not exist:" + oldPath);
            return;
        }
        if (!oldFile.isDirectory()) {
            MLog.d("Not a folder:" + oldPath);
            return;
        }

        File newFile = new File(path);
        // renameTo only reports success as a boolean; on false the result is logged and the folder
        // stays put, so the next start tries again.
        MLog.d("rename folder:" + path + "--status:" + oldFile.renameTo(newFile));
    }

    // Asks the user to grant the storage permission from the app's settings page.
    private void showPermissionSettingDialog() {
        // Any earlier dialog is dismissed, so at most one is shown.
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
        mPermissionDialog = new AlertDialog.Builder(this).create();
        mPermissionDialog.setCanceledOnTouchOutside(false);
        // Only OK or cancel close it: both finish this screen, whose password was never read.
        mPermissionDialog.setCancelable(false);
        mPermissionDialog.show();

        // The window is styled and given its layout after show(), replacing the dialog's default
        // content with the custom permission layout.
        Window window = mPermissionDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.45f;
        window.setAttributes(params);
        window.setContentView(R.layout.common_permissions_dialog);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView mTextDialogTip = window.findViewById(R.id.text_body);
        mTextDialogTip.setText(R.string.common_permissions_go_setting);
        Button mBtnOk = window.findViewById(R.id.btn_permission_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPermissionDialog.dismiss();
                mPermissionDialog = null;

                // Opens this app's system details page, where storage access can be granted, then
                // finishes, so the user must relaunch to reach the keypad again.
                Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                it.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(it);

                CalculatorActivity.this.finish();
            }
        });
        Button mBtnCancel = window.findViewById(R.id.btn_permission_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPermissionDialog.dismiss();
                mPermissionDialog = null;
                CalculatorActivity.this.finish();
            }
        });
    }
}
